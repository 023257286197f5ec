package unnamed

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.solvazo.solvazo.MainActivity
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The update side of MainActivity: downloads a package on its own executor (UpdateDownloader),
 * keeps the verified one as targetFile and hands it to the system installer. status is what the
 * update channel reports.
 */
class ActivityTrigger(private val activity: MainActivity) {
    @JvmField val context: Context = activity
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val cacheDir: File = activity.cacheDir
    @JvmField val targetFile: File = File(cacheDir, "update.apk")
    @JvmField @Volatile var status: Map<String, *> = mapOf("state" to "idle")
    @JvmField @Volatile var connection: HttpURLConnection? = null
    @JvmField @Volatile var downloading = false
    @JvmField @Volatile var cancelled = false
    @JvmField @Volatile var awaitingInstallPermission = false

    // The version download was told, which the downloaded package must carry.
    @Volatile private var version: String? = null

    @Synchronized
    fun download(url: String, sha256: String, size: Long, version: String) {
        validateUpdateInfo(url, sha256, size, version)
        check(!downloading) { "正在下载更新，请稍候" }
        this.version = version
        status = mapOf("state" to "downloading", "progress" to 0.0)
        // Set before the task runs, since the task clears it when it ends.
        downloading = true
        executor.execute(UpdateDownloader(this, size, url, sha256))
    }

    /** Throws when the verified package at file does not carry the version download was told. */
    fun onDownloaded(file: File) {
        val found = context.packageManager.getPackageArchiveInfo(file.path, 0)?.versionName
        if (found != version) {
            throw IllegalStateException("安装包版本不匹配，请重新检查更新")
        }
    }

    /** Installs the kept package, first asking for the install permission (request 812) if missing. */
    fun install() {
        check(targetFile.isFile) { "安装包不存在，请重新下载" }
        if (!context.packageManager.canRequestPackageInstalls()) {
            awaitingInstallPermission = true
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName)),
                812,
            )
            return
        }
        continueInstall()
    }

    /** Writes the kept package into a PackageInstaller session and commits it. */
    fun continueInstall() {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, targetFile.length()).use { output ->
                targetFile.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            // The installer answers on this broadcast; an app installer's session waits for the
            // user, whose confirmation screen comes as the answer's EXTRA_INTENT.
            val action = context.packageName + ".INSTALL_STATUS"
            val app = context.applicationContext
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    app.unregisterReceiver(this)
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            ?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, IntentFilter(action))
            }
            val answer = Intent(action).setPackage(context.packageName)
            session.commit(
                PendingIntent.getBroadcast(context, sessionId, answer, PendingIntent.FLAG_MUTABLE).intentSender
            )
        }
        status = mapOf("state" to "installing")
    }
}
