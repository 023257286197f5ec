/*
 * Function object with two behaviours chosen by kind. Kind 0 is the tunnel service's connection
 * startup. It loads the stored request for a connection id, validates it, copies profile, counters
 * and quota into the service, and then either starts the tunnel or disconnects. Any other kind is
 * a predicate that matches the first element equal to owner once.
 */
package unnamed

import android.util.Log
import com.solvazo.solvazo.tunnel.SolvaZoService
import com.solvazo.solvazo.tunnel.DailyDuration
import java.io.Serializable
import java.time.OffsetDateTime
import kotlin.jvm.internal.Ref
import kotlin.text.Regex

class ConnectionStartAction(
    @JvmField val captured: Serializable?,
    @JvmField val owner: Any?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? {
        when (kind) {
            0 -> {
                val connectionId = captured as String
                val vpnService = owner as SolvaZoService
                val service = argument as SolvaZoService
                // A stale connection id disconnects with an empty message; a service that already
                // holds a profile is left alone.
                if (SolvaZoService.activeMeterId != connectionId) { service.disconnectWithError(""); }
                else if (service.profile != null) { return Unit }
                else {
                    try {
                        val journal = vpnService.journal
                        // Every validation failure below throws and lands in the catch, so bad
                        // requests all end in the same disconnect.
                        val request = journal.read(connectionId) ?: throw IllegalStateException("Missing connection request")
                        val userId = request.getLong("user_id")
                        val length = request.getString("auth_token").length
                        // Token length must lie in 16..4096 inclusive, for example 15 fails and 16
                        // passes.
                        require(length >= 16 && length <= 4096)
                        require(request.getJSONObject("quota").getBoolean("active"))
                        require(request.getJSONObject("quota").getLong("remaining_bytes") > 0)
                        vpnService.profile = request
                        vpnService.meterId = connectionId
                        vpnService.userId = userId
                        vpnService.uploadBytes = request.optLong("upload")
                        val download = request.optLong("download").also { vpnService.downloadBytes = it }
                        // Baselines start equal to the stored counters, so traffic is measured
                        // from this start.
                        vpnService.uploadBaseline = vpnService.uploadBytes
                        vpnService.downloadBaseline = download
                        vpnService.dailyDuration = DailyDuration(vpnService, userId)
                        vpnService.quotaJson = request.getJSONObject("quota")
                        val currentTimeMillis = System.currentTimeMillis()
                        // Either expiry at or before the current time ends the session instead of
                        // starting the tunnel.
                        if (OffsetDateTime.parse(request.getString("valid_until")).toInstant().toEpochMilli() <= currentTimeMillis || OffsetDateTime.parse(request.getString("auth_expires_at")).toInstant().toEpochMilli() <= currentTimeMillis) {
                            vpnService.disconnectWithError("登录或流量周期已到期，请重新连接")
                        } else vpnService.startTunnel()
                    } catch (e: Exception) {
                        val message = e.message
                        // A null message falls back to the exception's class name.
                        val reason = message ?: e.javaClass.simpleName
                        // Long token-like runs are masked before logging
                        Log.w("AstraTunnel", "Connection startup failed: " + Regex("[A-Za-z0-9_+/=-]{24,}").replace(reason, "[redacted]").take(400))
                        vpnService.disconnectWithError("连接启动失败，请重试或更换节点")
                    }
                }
                return Unit
            }
            else -> return (captured as Ref.BooleanRef).let { removed -> if (!removed.element && argument == owner) { removed.element = true; false } else true }
        }
    }
}
