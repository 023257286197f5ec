package unnamed

import com.solvazo.solvazo.MainActivity
import com.solvazo.solvazo.tunnel.SecretJournal
import com.solvazo.solvazo.tunnel.SolvaZoService

/**
 * Runs on the activity's executor with a user's fresh token. The user's kept meters take the new
 * token; the running one is also updated in the service, and every other one reports its totals
 * with it and leaves the journal once reported. The call is answered on the UI thread.
 */
class AuthenticationTask(
    @JvmField val activity: MainActivity,
    @JvmField val userId: Long,
    @JvmField val token: String,
    @JvmField val expiresAt: String,
    @JvmField val result: MethodResult,
) : Runnable {
    override fun run() {
        try {
            val journal = SecretJournal(activity)
            for (meter in journal.pending(userId)) {
                meter.put("auth_token", token).put("auth_expires_at", expiresAt)
                val id = meter.getString("meter_id")
                if (id == SolvaZoService.activeMeterId) {
                    journal.save(meter)
                    activity.runOnUiThread {
                        SolvaZoService.current?.profile?.takeIf { it.optString("meter_id") == id }
                            ?.put("auth_token", token)?.put("auth_expires_at", expiresAt)
                    }
                    continue
                }
                try {
                    AccountApi(meter, activity).reportUsage(meter.optLong("upload"), meter.optLong("download"))
                    journal.remove(id)
                } catch (e: Exception) {
                    // still unreported: kept with the fresh token
                    journal.save(meter)
                }
            }
            RunOnUiThread(activity, result).invoke()
        } catch (e: Exception) {
            activity.runOnUiThread { result.error(null, "tunnel_error", "无法更新登录信息，请重试") }
        }
    }
}
