package unnamed;

import com.solvazo.solvazo.tunnel.SolvaZoService;

import io.nekohasekai.libbox.CommandServer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class ReconnectAction implements Function1 {
   public final boolean networkAvailable;

   /**
    * The service argument is not stored; the service is passed to invoke instead.
    */
   public ReconnectAction(SolvaZoService service, boolean networkAvailable) {
      this.networkAvailable = networkAvailable;
   }

   /**
    * Does nothing without a config or command server. When offline, "reconnect" defaults to true:
    * the status shows reconnecting; otherwise the service stops with an error. When online, the
    * network is reset and the status refreshed.
    */
   @Override
   public final Object invoke(Object argument) {
      SolvaZoService service = (SolvaZoService)argument;
      JSONObject config = service.profile;
      if (config != null) {
         CommandServer commandServer = service.commandServer;
         if (commandServer != null) {
            if (!this.networkAvailable) {
               if (config.optBoolean("reconnect", true)) {
                  service.state = "reconnecting";
                  service.exitIp = "\u2014";
                  service.updateNotification();
               } else {
                  service.disconnectWithError("\u7f51\u7edc\u8fde\u63a5\u5df2\u4e2d\u65ad");
               }
            } else {
               try {
                  commandServer.resetNetwork();
               } catch (Throwable e) {
                  // a failed reset is ignored; the status refresh below still runs
               }
               service.refreshStatus(true);
            }
            return Unit.INSTANCE;
         }
      }
      return Unit.INSTANCE;
   }
}
