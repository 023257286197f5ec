/*
 * Callback run on the tunnel service when an asynchronous request ends: kind 0 handles a quota
 * answer and any other kind a connection result carrying the exit address. Both drop stale results
 * by comparing the captured request id with the service's connectAttempts and checking that a
 * profile is still set. A failed connection raises a retry count on the service, restarts the
 * tunnel every third time and gives up at six.
 */
package unnamed;

import com.solvazo.solvazo.tunnel.SolvaZoService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class VpnServiceCallback implements Function1 {
    public final int kind;
    public final int requestId;
    public final Object argument;

    /**
     * Arguments come as requestId, kind, argument, which is not the order of the fields.
     */
    public VpnServiceCallback(int requestId, int kind, Object argument) {
        this.kind = kind;
        this.requestId = requestId;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            default: {
                int expectedId = this.requestId;
                String exitAddress = (String)this.argument;
                SolvaZoService service = (SolvaZoService)object;
                // If connectAttempts has moved past the id captured at creation, or the profile
                // was cleared, the result belongs to an older attempt and nothing changes.
                if (service.connectAttempts != expectedId || service.profile == null) {
                    return Unit.INSTANCE;
                }
                service.cancelPending();
                if (exitAddress == null) {
                    int n = service.reconnectCount + 1;
                    service.reconnectCount = n;
                    service.state = "reconnecting";
                    service.exitIp = "\u2014";
                    JSONObject profile = service.profile;
                    // "reconnect" defaults to true when absent. Trace: failures 1 and 2 only
                    // refresh the notification, 3 also restarts the tunnel, 4 and 5 refresh, and 6
                    // disconnects with a fixed message and returns before updateNotification.
                    if (!profile.optBoolean("reconnect", true) || n >= 6) {
                        service.disconnectWithError("\u8282\u70b9\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u91cd\u8bd5\u6216\u66f4\u6362\u8282\u70b9");
                        return Unit.INSTANCE;
                    } else if (n % 3 == 0) {
                        service.restartTunnel();
                    }
                } else {
                    service.state = "connected";
                    service.exitIp = exitAddress;
                    // Resetting the count means the next outage starts again from failure 1.
                    service.reconnectCount = 0;
                    service.message = "";
                    service.persistState(false);
                }
                service.updateNotification();
                return Unit.INSTANCE;
            }
            case 0: {
                int expectedId = this.requestId;
                JSONObject quota = (JSONObject)this.argument;
                SolvaZoService service = (SolvaZoService)object;
                if (service.connectAttempts == expectedId && service.profile != null) {
                    service.quotaJson = quota;
                    // optBoolean defaults to false and optLong to 0, so a quota object missing
                    // either key also leads to a disconnect.
                    if (!quota.optBoolean("active") || quota.optLong("remaining_bytes") <= 0L) {
                        service.disconnectWithError("\u5f53\u524d\u5957\u9910\u6216\u6d41\u91cf\u5df2\u4e0d\u53ef\u7528");
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
