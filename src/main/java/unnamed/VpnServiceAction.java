/*
 * A single Function1 whose behaviour is picked by an action code fixed at construction. Codes 0,
 * 13 and any unlisted code turn a Byte into two hex digits. Codes 1 to 6 act on the tunnel service
 * passed in, and codes 7 to 12 test a Character and return a Boolean. A wrong argument type fails
 * with ClassCastException.
 */
package unnamed;

import com.solvazo.solvazo.tunnel.SolvaZoService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.CharRange;

public final class VpnServiceAction implements Function1 {
    public final int action;

    public VpnServiceAction(int action) {
        this.action = action;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.action) {
            default: {
                byte value = ((Byte)object).byteValue();
                // Formatter treats a negative Byte as unsigned, so (byte) 10 gives "0a" and (byte)
                // -1 gives "ff".
                return String.format("%02x", value);
            }
            case 0: {
                byte value = ((Byte)object).byteValue();
                return String.format("%02x", value);
            }
            case 1: {
                // Codes 1, 4 and 6 all disconnect with an empty message, code 2 with a fixed
                // message, code 3 calls reportUsage(false) and code 5 restarts the tunnel; each
                // returns Unit.
                SolvaZoService service = (SolvaZoService)object;
                service.disconnectWithError("");
                return Unit.INSTANCE;
            }
            case 2: {
                SolvaZoService service = (SolvaZoService)object;
                service.disconnectWithError("VPN \u6388\u6743\u5df2\u64a4\u9500");
                return Unit.INSTANCE;
            }
            case 3: {
                SolvaZoService service = (SolvaZoService)object;
                service.reportUsage(false);
                return Unit.INSTANCE;
            }
            case 4: {
                ((SolvaZoService)object).disconnectWithError("");
                return Unit.INSTANCE;
            }
            case 5: {
                ((SolvaZoService)object).restartTunnel();
                return Unit.INSTANCE;
            }
            case 6: {
                ((SolvaZoService)object).disconnectWithError("");
                return Unit.INSTANCE;
            }
            case 7: {
                // Cases 7 to 12 expect a Character and tell whether it is what the ISO instant
                // parser expects at its place: '-', '-', 'T' or 't', ':', ':', an ASCII digit.
                return (Character)object == '-';
            }
            case 8: {
                return (Character)object == '-';
            }
            case 9: {
                return (Character)object == 'T' || (Character)object == 't';
            }
            case 10: {
                return (Character)object == ':';
            }
            case 11: {
                return (Character)object == ':';
            }
            case 12: {
                // The range is inclusive and ASCII only, and a null Character fails on unboxing.
                return new CharRange('0', '9').contains((char)(Character)object);
            }
            case 13: {
                byte value = ((Byte)object).byteValue();
                return String.format("%02x", value);
            }
        }
    }
}
