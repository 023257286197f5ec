/*
 * Acts as a client for an account service in one role and as a styled-text builder in another,
 * reusing the four untyped fields for either role. The config constructor checks the base URL and
 * builds a TLS socket factory, which trusts only the supplied certificate if one is given and the
 * platform default anchors otherwise. setPresence and reportUsage build small JSON payloads and
 * send them through postJson. postJson turns 401 and 403 into MeterAccountException, reports every
 * failure with the step it reached, and then rethrows it. toSpannable reads the same fields as
 * text, span entries, link and locale tag.
 */
package unnamed

import android.content.Context
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.FlutterJNI
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

// The fields hold different values depending on which members are used.
internal class AccountApi {
    // account config, or the text of the spannable
    @JvmField var source: Any? = null
    // app context, locale tag, or library loader
    @JvmField var environment: Any? = null
    // service base URL, or link URL
    @JvmField var address: Any? = null
    // TLS socket factory, span entries, or log target
    @JvmField var attachment: Any? = null

    constructor()

    /**
     * Only api_url and certificate are read here, and getString throws JSONException if api_url is
     * missing; meter_id and auth_token are read from the stored config on each request.
     */
    constructor(config: JSONObject, context: Context) {
        source = config
        environment = context
        val url = URL(config.getString("api_url"))
        require(url.protocol == "https" && url.userInfo == null && url.query == null && url.ref == null && url.path in listOf("", "/"))
        address = url
        val ssl = SSLContext.getInstance("TLS")
        // org.json's isNull is true for both a missing key and an explicit null, so either case
        // leaves the PEM empty.
        val certificatePem = if (!config.isNull("certificate")) config.getString("certificate").trim() else ""
        require(certificatePem.isEmpty() || certificatePem.startsWith("-----BEGIN CERTIFICATE-----"))
        // A given PEM becomes the only entry of an in-memory keystore; an empty PEM yields a null
        // trust store.
        val trustStore = certificatePem.takeIf { it.isNotEmpty() }?.let {
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(it.toByteArray(Charsets.UTF_8)))
            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null)
                setCertificateEntry("account-server", certificate)
            }
        }
        val manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // With a null keystore the factory falls back to the platform's default trust anchors;
        // otherwise only the pinned certificate is trusted.
        manager.init(trustStore)
        ssl.init(null, manager.trustManagers, null)
        attachment = ssl.socketFactory
    }

    fun nativeLibraryFile(context: Context): File {
        // the library loader must be present
        environment as AccountFailureReporter
        // mapLibraryName adds the platform prefix and suffix, giving libflutter.so on Android,
        // inside the app-private lib directory that getDir creates if absent.
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), name)
    }

    @Throws(IOException::class, JSONException::class, MeterAccountException::class)
    fun setPresence(connected: Boolean): JSONObject {
        val payload = JSONObject()
            .put("meter_id", (source as JSONObject).getString("meter_id"))
            .put("connected", connected)
        return postJson("/api/account/presence", payload)
    }

    /**
     * Only the quota object of the response is returned, so a reply without it throws
     * JSONException after a successful request.
     */
    @Throws(IOException::class, JSONException::class, MeterAccountException::class)
    fun reportUsage(uploadBytes: Long, downloadBytes: Long): JSONObject {
        val payload = JSONObject()
            .put("meter_id", (source as JSONObject).getString("meter_id"))
            .put("upload_bytes", uploadBytes)
            .put("download_bytes", downloadBytes)
        return postJson("/api/account/usage", payload).getJSONObject("quota")
    }

    @Throws(IOException::class, JSONException::class, MeterAccountException::class)
    fun postJson(path: String, payload: JSONObject): JSONObject {
        // This check runs before the try block, so a rejected path throws IllegalArgumentException
        // without opening a connection or being reported.
        require(path == "/api/account/usage" || path == "/api/account/presence")
        // NO_PROXY bypasses any system proxy.
        val connection = URL(address as URL, path)
            .openConnection(java.net.Proxy.NO_PROXY) as HttpsURLConnection
        // stage records the step reached so that the failure report names it; statusCode stays
        // null until the headers have been read.
        var stage = "send_request"
        var statusCode: Int? = null
        try {
            connection.sslSocketFactory = attachment as SSLSocketFactory?
            connection.connectTimeout = 4_500
            connection.readTimeout = 4_500
            // With redirects off, a 3xx comes back as the status and then fails the 2xx check
            // below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${(source as JSONObject).getString("auth_token")}",
            )
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            stage = "response_headers"
            statusCode = connection.responseCode
            // Auth failures are raised as MeterAccountException rather than IOException, so
            // callers can tell them apart from transport errors.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                // A missing or unparsable error body becomes null through runCatching, which
                // leaves error as an empty string.
                val body = runCatching {
                    connection.errorStream?.use { JSONObject(AccountFailureReporter.readText(it)) }
                }.getOrNull()
                val error = body?.optString("error").orEmpty()
                // Every 401 counts as ended, but a 403 only with one of the three codes; for
                // example, a 403 with any other code gives ended false and the plan-unavailable
                // message.
                val ended = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || error in setOf(
                    "account_banned",
                    "account_deleted",
                    "session_revoked",
                )
                throw MeterAccountException(
                    when {
                        // The ban check comes first, so a banned account gets its own message even
                        // on a 401.
                        error == "account_banned" -> "账号已被封禁，请联系客服"
                        ended -> "账号已失效或被停用，连接已断开，请重新登录"
                        else -> "当前套餐或流量已不可用"
                    },
                    ended,
                )
            }
            if (statusCode !in 200..299) {
                throw IOException("Account service returned $statusCode")
            }
            stage = "decode_response"
            // An unknown length reads as -1 and passes, so only a declared length over 64 KiB is
            // rejected.
            if (connection.contentLengthLong > 65_536L) {
                throw IOException("Account response too large")
            }
            return JSONObject(connection.inputStream.use { AccountFailureReporter.readText(it) })
        } catch (error: Exception) {
            AccountFailureReporter.report(
                environment as Context?,
                path,
                statusCode,
                stage,
                error,
            )
            throw error
        } finally {
            // Runs on success and on failure, so the connection is released on every outcome.
            connection.disconnect()
        }
    }

    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps the formatting of numbers independent of the device locale.
        val message = String.format(Locale.US, format, *args)
        if ((attachment as LogTarget?) != null) {
            FlutterJNI.a(message)
        }
    }

    fun toSpannable(): SpannableString? {
        if ((source as String?) == null) {
            return null
        }
        val result = SpannableString(source as String)
        @Suppress("UNCHECKED_CAST")
        val spans = attachment as List<SpanEntry>?
        if (spans != null) {
            for (span in spans) {
                // Ordinal 0 adds a verbatim TTS span and ordinal 1 a locale span from the entry's
                // own tag; any other ordinal is skipped.
                when (EnumSupport.ordinalOf(span.type)) {
                    0 -> result.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        span.start,
                        span.end,
                        0,
                    )
                    1 -> result.setSpan(
                        LocaleSpan(Locale.forLanguageTag((span as LocaleSpanEntry).tag)),
                        span.start,
                        span.end,
                        0,
                    )
                }
            }
        }

        val link = address as String?
        if (link != null && !link.isEmpty()) {
            // The link span covers the whole text, not a single range.
            result.setSpan(URLSpan(address as String), 0, (source as String).length, 0)
        }
        // This locale span covers the whole text and is added after the per-range spans.
        val localeTag = environment as String?
        if (localeTag != null && !localeTag.isEmpty()) {
            result.setSpan(
                LocaleSpan(Locale.forLanguageTag(environment as String)),
                0,
                (source as String).length,
                0,
            )
        }
        return result
    }
}
