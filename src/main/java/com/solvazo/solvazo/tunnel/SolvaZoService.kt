package com.solvazo.solvazo.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONObject
import unnamed.AccountApi
import unnamed.ConnectionStartAction
import unnamed.DispatchLambda
import unnamed.DispatchProvider
import unnamed.ApiHelpers
import unnamed.MeterAccountException
import unnamed.ReconnectAction
import unnamed.VpnServiceAction
import unnamed.VpnServiceCallback
import unnamed.buildSingBoxConfig

/**
 * The tunnel: runs the sing-box core for one journaled profile at a time. Its state changes on the
 * main thread; network work (exit checks, reading the core's counters, account calls) runs on one
 * worker thread and posts its answers back.
 */
class SolvaZoService : VpnService(), PlatformInterface {
    @JvmField var profile: JSONObject? = null
    @JvmField var meterId: String? = null
    @JvmField var userId = 0L
    @JvmField var uploadBytes = 0L
    @JvmField var downloadBytes = 0L
    // The meter's totals when the running core started; the core counts from zero.
    @JvmField var uploadBaseline = 0L
    @JvmField var downloadBaseline = 0L
    @JvmField var dailyDuration: DailyDuration? = null
    @JvmField var quotaJson: JSONObject? = null
    lateinit var journal: SecretJournal
    // Numbers each core start; answers for an older start are ignored.
    @JvmField var connectAttempts = 0
    @JvmField var reconnectCount = 0
    @JvmField var state = "connecting"
    @JvmField var exitIp = "—"
    @JvmField var message = ""
    @JvmField var commandServer: CommandServer? = null

    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private var boxService: BoxService? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var api: AccountApi? = null
    private var verifyPort = 0
    private var controllerPort = 0
    private var secret = ""
    private var connectedAt = 0L
    private var lastStartId = 0
    private var checkTimeout: Runnable? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // Every TICK_MS while a core runs: connected time and meters kept, usage reported, exit re-checked.
    private val tick = object : Runnable {
        override fun run() {
            persistState(false)
            VpnServiceAction(3).invoke(this@SolvaZoService)
            refreshStatus(false)
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        journal = SecretJournal(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        current = this
        lastStartId = startId
        if (profile == null) {
            state = "connecting"
            message = ""
        }
        updateNotification()
        // Without a meter id (an always-on start by the system) there is nothing to connect.
        val meter = intent?.getStringExtra(EXTRA_METER_ID)
        val action: (SolvaZoService) -> Any? =
            if (meter == null) VpnServiceAction(1) else ConnectionStartAction(meter, this, 0)
        handler.post { action(this) }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        VpnServiceAction(2).invoke(this)
    }

    override fun onDestroy() {
        if (profile != null) VpnServiceAction(6).invoke(this)
        if (current === this) current = null
        worker.shutdown()
        super.onDestroy()
    }

    override fun openTun(addresses: Array<String>, mtu: Int): Int {
        val builder = Builder().setSession("SolvaZo").setMtu(mtu)
        for (address in addresses) {
            builder.addAddress(InetAddress.getByName(address.substringBefore('/')), address.substringAfter('/').toInt())
        }
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0).addRoute(InetAddress.getByName("::"), 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ApiHelpers.disableMetered(builder)
        // establish() gives null when the app is not prepared (or the host has no VPN interface);
        // the core then gets -1 and decides.
        tunInterface = builder.establish()
        return tunInterface?.fd ?: -1
    }

    fun startTunnel() {
        val profile = profile ?: return
        val attempt = ++connectAttempts
        try {
            // The clash API secret: 16 random bytes in hex.
            secret = ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { VpnServiceAction(0).invoke(it) as String }
            verifyPort = freePort()
            controllerPort = freePort()
            api = AccountApi(profile, this)
            Libbox.setup((DispatchProvider(1, this).invoke() as File).path)
            val box = Libbox.newService(buildSingBoxConfig(profile, verifyPort, controllerPort, secret), this)
            boxService = box
            box.start()
            commandServer = CommandServer(box)
        } catch (e: Exception) {
            disconnectWithError("连接启动失败，请重试或更换节点")
            return
        }
        if (networkCallback == null) {
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { handler.post { ReconnectAction(this@SolvaZoService, true).invoke(this@SolvaZoService) } }
                override fun onLost(network: Network) { handler.post { ReconnectAction(this@SolvaZoService, false).invoke(this@SolvaZoService) } }
            }.also {
                getSystemService(ConnectivityManager::class.java)?.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
                    it,
                )
            }
        }
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
        val api = api!!
        worker.execute { account(attempt) { api.setPresence(true) } }
        refreshStatus(false)
        updateNotification()
    }

    // A new core: the meters carry on from the old core's last counts.
    fun restartTunnel() {
        val port = controllerPort
        val secret = secret
        worker.execute { readTraffic(port, secret) }
        closeCore {
            uploadBaseline = uploadBytes
            downloadBaseline = downloadBytes
            startTunnel()
        }
    }

    // The exit check: asks through the core's "verify" inbound which address traffic leaves from.
    // reset starts the failure count afresh (a regained network).
    fun refreshStatus(reset: Boolean) {
        if (profile == null) return
        if (reset) reconnectCount = 0
        val attempt = connectAttempts
        val port = verifyPort
        cancelPending()
        val timeout = Runnable { VpnServiceCallback(attempt, 1, null).invoke(this) }
        checkTimeout = timeout
        handler.postDelayed(timeout, CHECK_TIMEOUT_MS)
        worker.execute {
            val address = loopbackGet(port, "GET http://$EXIT_HOST/ HTTP/1.1\r\nHost: $EXIT_HOST\r\n")?.trim()
                ?.takeIf { Regex("^[0-9A-Fa-f:.]{2,45}$").matches(it) }
            handler.post { if (checkTimeout === timeout) VpnServiceCallback(attempt, 1, address).invoke(this) }
        }
    }

    // Drops the timeout of the exit check in flight, so a check is answered once.
    fun cancelPending() {
        checkTimeout?.let(handler::removeCallbacks)
        checkTimeout = null
    }

    // Reads the core's counters and reports the meter's totals; the quota comes back as
    // VpnServiceCallback kind 0. The final report (the session ending) also reports presence off and
    // keeps the meter in the journal only while its usage is unreported.
    fun reportUsage(final: Boolean) {
        val profile = profile ?: return
        val api = api ?: return
        val attempt = connectAttempts
        val port = controllerPort
        val secret = secret
        worker.execute {
            readTraffic(port, secret)
            var reported = false
            account(attempt) {
                val quota = api.reportUsage(uploadBytes, downloadBytes)
                reported = true
                handler.post { VpnServiceCallback(attempt, 0, quota).invoke(this) }
                if (final) api.setPresence(false)
            }
            if (final && reported) {
                journal.remove(profile.getString("meter_id"))
            } else if (final) {
                keepMeters(profile)
            }
        }
    }

    // Adds the connected time since the last call to today's duration and keeps the meters in the
    // journal. stopping ends the connected time.
    fun persistState(stopping: Boolean) {
        val profile = profile ?: return
        val now = SystemClock.elapsedRealtime()
        if (connectedAt != 0L) dailyDuration?.add(System.currentTimeMillis() - (now - connectedAt), now - connectedAt)
        connectedAt = if (!stopping && state == "connected") now else 0L
        keepMeters(profile)
    }

    fun disconnectWithError(error: String) {
        cancelPending()
        handler.removeCallbacks(tick)
        if (profile != null) {
            persistState(true)
            reportUsage(true)
        }
        profile = null
        api = null
        state = "disconnected"
        exitIp = "—"
        message = error
        lastMessage = error
        if (activeMeterId == meterId) activeMeterId = null
        meterId = null
        if (current === this) current = null
        networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        networkCallback = null
        val startId = lastStartId
        closeCore {
            // A start that came meanwhile keeps the service.
            if (profile == null) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf(startId)
            }
        }
    }

    fun updateNotification() {
        val text = when (state) {
            "connected" -> (if (english) "Connected · " else "已连接 · ") + exitIp
            "reconnecting" -> if (english) "Reconnecting…" else "正在重新连接…"
            else -> if (english) "Connecting…" else "正在连接…"
        }
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("SolvaZo")
            .setContentText(text)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    // Closes the running core, its command server and the tun device on the worker, then runs next
    // on the main thread.
    private fun closeCore(next: () -> Unit) {
        val box = boxService
        val server = commandServer
        val tun = tunInterface
        boxService = null
        commandServer = null
        tunInterface = null
        worker.execute {
            server?.close()
            box?.close()
            tun?.close()
            handler.post(next)
        }
    }

    private fun keepMeters(profile: JSONObject) = journal.save(profile.put("upload", uploadBytes).put("download", downloadBytes))

    // Worker thread: an ended account session disconnects, an unusable plan takes the quota rule,
    // and any other failure waits for the next report.
    private fun account(attempt: Int, call: () -> Unit) {
        try {
            call()
        } catch (e: MeterAccountException) {
            handler.post {
                if (!e.ended) {
                    VpnServiceCallback(attempt, 0, JSONObject().put("active", false)).invoke(this)
                } else if (connectAttempts == attempt && profile != null) {
                    disconnectWithError(e.message.orEmpty())
                }
            }
        } catch (e: Exception) {
            // kept for the next report
        }
    }

    // Worker thread: the meters are the baselines plus the running core's totals.
    private fun readTraffic(port: Int, secret: String) {
        val body = loopbackGet(port, "GET /connections HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer $secret\r\n")
            ?: return
        val totals = JSONObject(body)
        uploadBytes = uploadBaseline + totals.optLong("uploadTotal")
        downloadBytes = downloadBaseline + totals.optLong("downloadTotal")
    }

    // One HTTP request to the core on loopback; the body of a 200 answer, else null.
    private fun loopbackGet(port: Int, head: String): String? = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5_000)
            socket.soTimeout = 5_000
            socket.getOutputStream().write("${head}Connection: close\r\n\r\n".toByteArray())
            val reply = String(socket.getInputStream().readBytes())
            if (reply.startsWith("HTTP/1.1 200 ")) reply.substringAfter("\r\n\r\n") else null
        }
    } catch (e: IOException) {
        null
    }

    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    companion object {
        private const val EXTRA_METER_ID = "meter_id"
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 30_000L
        private const val CHECK_TIMEOUT_MS = 15_000L
        // Answers a plain-text GET with the caller's address; asked through the core, that is the exit.
        private const val EXIT_HOST = "api.ipify.org"

        @JvmField var current: SolvaZoService? = null
        @JvmField var activeMeterId: String? = null
        @JvmField var english = false
        private var lastMessage = ""

        fun start(context: Context, meterId: String) {
            activeMeterId = meterId
            context.startForegroundService(Intent(context, SolvaZoService::class.java).putExtra(EXTRA_METER_ID, meterId))
        }

        fun disconnectAll(activity: Context, callback: () -> Any?) {
            // A start still on its way finds its meter id stale and stops.
            activeMeterId = null
            val service = current
            if (service != null) {
                DispatchLambda(2, callback).invoke(service)
            } else {
                activity.stopService(Intent(activity, SolvaZoService::class.java))
                callback()
            }
        }

        fun status(context: Context, userId: Long): Map<String, Any?> {
            val service = current
            return mapOf(
                "state" to (service?.state ?: "disconnected"),
                "exit_ip" to (service?.exitIp ?: "—"),
                "message" to (service?.message ?: lastMessage),
                "upload_bytes" to (service?.uploadBytes ?: 0L),
                "download_bytes" to (service?.downloadBytes ?: 0L),
                "quota" to service?.quotaJson?.let {
                    mapOf("active" to it.optBoolean("active"), "remaining_bytes" to it.optLong("remaining_bytes"))
                },
                "today_seconds" to DailyDuration(context, userId).todaySeconds(),
            )
        }

        fun preferences(english: Boolean, reconnect: Boolean) {
            this.english = english
            current?.let { service ->
                service.profile?.put("reconnect", reconnect)
                service.updateNotification()
            }
        }
    }
}
