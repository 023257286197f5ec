/*
 * Routes platform-channel calls to one of three groups of operations, chosen by the kind given at
 * construction: app update, VPN tunnel control, or local settings and external links. Each call
 * reads its arguments from the MethodCall and answers through the MethodResult with a success, an
 * error or not-implemented. Inside each group, any exception becomes a single error code for that
 * group. Tunnel calls share the activity's pendingResult and pendingProfile with the permission
 * flow, so a connect that is waiting for VPN permission blocks further connects until it is
 * answered or a disconnect clears it.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.util.Base64
import com.solvazo.solvazo.MainActivity
import com.solvazo.solvazo.tunnel.SolvaZoService
import com.solvazo.solvazo.tunnel.SecretJournal
import org.json.JSONObject
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * The kind value 0 selects the update calls and 1 selects the tunnel calls; any other value falls
 * through to the settings and link calls.
 */
class BridgeHandler(val activity: MainActivity, val kind: Int) : CallHandler {
    override fun handle(call: MethodCall, result: MethodResult) {
        when (kind) {
            0 -> {
                try {
                    when (call.method as String) {
                        "info" -> {
                            val context = activity.getCore().context
                            // A null versionName is reported as "0.0.0", so the caller always gets
                            // a version string.
                            val installedVersion = context.packageManager.getPackageInfo(context.packageName, 0)
                                .versionName ?: "0.0.0"
                            result.success(mapOf("version" to installedVersion, "directory" to context.filesDir.absolutePath))
                        }
                        "status" -> result.success(activity.getCore().status)
                        "download" -> {
                            // The size is read as any Number and converted with toLong, so both
                            // int and long values from the channel are accepted.
                            activity.getCore().download(
                                call.argument<String>("download_url"),
                                call.argument<String>("sha256"),
                                call.argument<Number>("size").toLong(),
                                call.argument<String>("version"),
                            )
                            result.success(null)
                        }
                        "install" -> {
                            activity.getCore().install()
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // The exception's own message is passed on when it has one; otherwise a fixed
                    // fallback text is used.
                    result.error(null, "update_error", e.message ?: "更新失败，请重试")
                }
            }
            1 -> {
                try {
                    when (call.method as String) {
                        "authenticate" -> activity.executor.execute(
                            AuthenticationTask(
                                activity,
                                call.argument<Number>("user_id").toLong(),
                                call.argument<String>("auth_token"),
                                call.argument<String>("auth_expires_at"),
                                result,
                            )
                        )
                        "connect" -> {
                            // A stored pendingResult means a permission prompt is still waiting,
                            // and a non-null current means a tunnel is running; either case
                            // rejects the call with "busy" and returns before any profile is
                            // saved.
                            if (activity.pendingResult != null || SolvaZoService.current != null) {
                                result.error(null, "busy", "请先断开当前连接")
                                return
                            }
                            // A missing meter_id makes getString throw, and a failed require
                            // throws as well; both are caught below and answered as tunnel_error.
                            val requested = call.arguments as Map<*, *>
                            val profile = JSONObject(requested)
                            val meterId = profile.getString("meter_id")
                            // The pattern accepts any 36 characters drawn from lowercase hex
                            // digits and hyphens. A lowercase UUID in 8-4-4-4-12 form passes, and
                            // uppercase text fails.
                            require(Regex("^[0-9a-f-]{36}$").matches(meterId))
                            // The profile is journaled before permission is asked, which is why
                            // disconnect removes the journal entry by the meter id kept in
                            // pendingProfile.
                            SecretJournal(activity).save(profile)
                            // The user has to grant VPN permission before the tunnel can start
                            val authorization = VpnService.prepare(activity)
                            // A null intent means permission is already granted, so the service
                            // starts at once; otherwise the result and meter id are kept on the
                            // activity and the system prompt is launched with request code 810.
                            if (authorization == null) {
                                activity.startVpnService(meterId)
                                result.success(null)
                            } else {
                                activity.pendingResult = result
                                activity.pendingProfile = meterId
                                activity.startActivityForResult(authorization, 810)
                            }
                        }
                        "disconnect" -> {
                            // A pending permission request is answered with cancelled and its
                            // journaled profile is removed before all tunnels are stopped.
                            // RunOnUiThread answers this call.
                            val connectionId = activity.pendingProfile
                            activity.pendingResult?.error(
                                null,
                                "cancelled",
                                "账号会话结束，VPN 授权已取消",
                            )
                            activity.pendingResult = null
                            activity.pendingProfile = null
                            connectionId?.let { SecretJournal(activity).remove(it) }
                            SolvaZoService.disconnectAll(activity, RunOnUiThread(activity, result))
                        }
                        "status" -> result.success(SolvaZoService.status(activity, (call.argument<Number?>("user_id") ?: 0).toLong()))
                        "preferences" -> {
                            // english is true only when it is explicitly true, while reconnect
                            // defaults to true unless it is explicitly false, so a missing
                            // reconnect argument enables it.
                            SolvaZoService.preferences(
                                call.argument<Boolean>("english") == true,
                                call.argument<Boolean>("reconnect") != false,
                            )
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (_: Exception) {
                    // Every failure in the tunnel group, including bad arguments, produces the
                    // same tunnel_error code and fixed message.
                    result.error(null, "tunnel_error", "无法启动安卓 VPN 服务，请重试")
                }
            }
            else -> {
                // Settings live in a private SharedPreferences file, which write fills in and read
                // reads back.
                val store = activity.getSharedPreferences("solvazo", Context.MODE_PRIVATE)
                try {
                when (call.method as String) {
                    "write" -> {
                        val values = call.arguments as Map<*, *>
                        store.edit().run {
                            for (key in listOf("english", "autoConnect", "reconnect", "remember")) {
                                // A flag is stored as true only when the incoming value is exactly
                                // Boolean true; null or non-Boolean values become false.
                                putBoolean(key, values[key] == true)
                            }
                            val remember = values["remember"] == true
                            // The account is stored only while remember is set. A non-string
                            // account, or remember being off, stores an empty string.
                            val account = if (remember) values["account"] as? String ?: "" else ""
                            putString("account", account)
                            val password = values["password"] as? String ?: ""
                            if (remember && password.isNotEmpty()) {
                                // The cipher is initialised for encryption without parameters, so
                                // the provider supplies a fresh IV. That IV is stored next to the
                                // ciphertext so read can rebuild the GCM spec.
                                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                                cipher.init(Cipher.ENCRYPT_MODE, activity.getOrCreateSecretKey())
                                putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                                putString(
                                    "credential",
                                    Base64.encodeToString(
                                        cipher.doFinal(password.toByteArray(Charsets.UTF_8)),
                                        Base64.NO_WRAP,
                                    ),
                                )
                            } else {
                                // Turning remember off or sending an empty password deletes any
                                // earlier credential and IV together.
                                remove("credential"); remove("iv")
                            }
                            // commit is synchronous, so a false return is turned into an exception
                            // and answered as storage_error.
                            if (!commit()) {
                                throw IllegalStateException("Settings write failed")
                            }
                        }
                        result.success(null)
                    }
                    "read" -> {
                        // The password is decrypted only when remember is on and both stored
                        // values are present; in every other case it comes back as an empty
                        // string.
                        val password = try {
                            val encrypted = store.getString("credential", null)
                            val iv = store.getString("iv", null)
                            if (store.getBoolean("remember", false) && encrypted != null && iv != null) {
                                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                                cipher.init(
                                    Cipher.DECRYPT_MODE,
                                    activity.getOrCreateSecretKey(),
                                    GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
                                )
                                String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
                            } else ""
                        } catch (_: Exception) {
                            // Any decryption failure wipes the stored credential and IV, so later
                            // reads return an empty password without retrying the bad data.
                            store.edit().remove("credential").remove("iv").commit()
                            ""
                        }
                        // The defaults mirror write: reconnect is true when it was never stored,
                        // and the other flags are false.
                        result.success(mapOf(
                            "english" to store.getBoolean("english", false),
                            "autoConnect" to store.getBoolean("autoConnect", false),
                            "reconnect" to store.getBoolean("reconnect", true),
                            "remember" to store.getBoolean("remember", false),
                            "account" to store.getString("account", ""),
                            "password" to password,
                        ))
                    }
                    "directory" -> result.success(activity.filesDir.absolutePath)
                    "openRegistration" -> {
                        // The intent is marked browsable so only activities that accept browsable
                        // links can handle it. If no activity can handle it, startActivity throws
                        // and the call is answered as storage_error.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/register.html")).addCategory(Intent.CATEGORY_BROWSABLE))
                        result.success(null)
                    }
                    "openTelegram" -> {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/+exampleinvite")).addCategory(Intent.CATEGORY_BROWSABLE))
                        result.success(null)
                    }
                    "contactEmail" -> {
                        val address = call.argument<String>("email")
                        // Only the two listed addresses are accepted; any other address fails
                        // require and is answered as storage_error.
                        require(address in listOf("contact_001@mail.example", "contact_002@mail.example"))
                        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
                } catch (_: Exception) {
                    result.error(null, "storage_error", "Unable to access local settings")
                }
            }
        }
    }
}
