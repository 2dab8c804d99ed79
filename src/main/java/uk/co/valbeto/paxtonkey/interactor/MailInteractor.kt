package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import uk.co.valbeto.paxtonkey.BuildConfig
import uk.co.valbeto.paxtonkey.entity.HttpFailure

/**
 * Sends one plain-text mail through the mail service's v3 mail-send API. Shared by
 * RemoteLoggingInteractor and CredentialTransferInteractor.
 */
internal object MailInteractor {

    private const val tag = "MailInteractor"
    private const val mailSendUrl = "https://api.sendgrid.com/v3/mail/send"
    private const val senderEmail = "no-reply@valbeto.example"

    /**
     * Deployment placeholder for the service key, obfuscated with ApiKeyInteractor.obfuscate and
     * the salt in BuildConfig; both are replaced together when deploying. With the placeholder
     * salt it reveals "YOUR_SENDGRID_API_KEY". It holds no real key.
     */
    private val obfuscatedKey = byteArrayOf(
        57, -86, 68, -85, 126, 94, 73, 42, 12, 72, -80, -51, 39, -65, 78, 115, -83, -33, 102, 37,
        -68
    )

    /**
     * Sends the mail off the main thread and calls completion on the main thread with success, the
     * failure and the HTTP code (0 when no answer came). No active network gives NoInternet before
     * anything is sent; no connection, or an answer other than 2xx, gives ServerUnreachable; an
     * answer that is not HTTP gives InvalidServerResponse.
     */
    fun send(
        ctx: Context,
        to: String,
        subject: String,
        content: String,
        completion: (Boolean, HttpFailure?, Int) -> Unit
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        val connectivity = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo == null) {
            mainHandler.post { completion(false, HttpFailure.NoInternet, 0) }
            return
        }

        val body = JSONObject()
            .put("personalizations", JSONArray().put(
                JSONObject().put("to", JSONArray().put(JSONObject().put("email", to)))
            ))
            .put("from", JSONObject().put("email", senderEmail))
            .put("subject", subject)
            .put("content", JSONArray().put(
                JSONObject().put("type", "text/plain").put("value", content)
            ))
        val key = ApiKeyInteractor.reveal(obfuscatedKey, BuildConfig.sendgrid_key_api_salt)

        thread {
            val result = try {
                val connection = URL(mailSendUrl).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Authorization", "Bearer $key")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    when (val code = connection.responseCode) {
                        in 200..299 -> Triple(true, null, code)
                        -1 -> Triple(false, HttpFailure.InvalidServerResponse, code)
                        else -> Triple(false, HttpFailure.ServerUnreachable, code)
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (ex: IOException) {
                Triple(false, HttpFailure.ServerUnreachable, 0)
            }
            Log.d(tag, "Mail ${result.second ?: "sent"}, code ${result.third}")
            mainHandler.post { completion(result.first, result.second, result.third) }
        }
    }
}
