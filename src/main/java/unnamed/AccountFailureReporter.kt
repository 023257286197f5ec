package unnamed

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

// Also stands as AccountApi's library loader (see nativeLibraryFile); only its static part is used.
class AccountFailureReporter {
    companion object {
        /** Logs a failed account request; the error's text is masked like the tunnel's log lines. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun report(context: Context?, path: String, statusCode: Int?, stage: String, error: Exception) {
            val reason = Regex("[A-Za-z0-9_+/=-]{24,}").replace(error.message ?: "", "[redacted]").take(200)
            Log.w(
                "AstraTunnel",
                "Account request failed: $path stage=$stage status=$statusCode " +
                    "${error.javaClass.simpleName}: $reason",
            )
        }

        /** Reads a UTF-8 body of at most 64 KiB; a longer one throws. */
        @JvmStatic
        fun readText(input: InputStream): String {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                if (output.size() > 65_536) throw IOException("Account response too large")
            }
            return output.toString("UTF-8")
        }
    }
}
