package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import uk.co.valbeto.paxtonkey.contract.RegistrationContract
import uk.co.valbeto.paxtonkey.entity.HttpFailure

/**
 * Registers a credential by a PUT of {deviceUidKey, appVersionKey} as JSON to the registration
 * url of that credential. The request runs on its own thread, which keeps the answer in the fields
 * below for handleServerResponse.
 */
class CredentialRegistrationInteractor : RegistrationContract {

    private val tag = "CredentialRegistrationInteractor"

    private var sentDeviceUid = ""
    // The HTTP status of the answer, or 0 when no answer came.
    private var responseCode = 0
    private var responseBody: String? = null

    override fun attemptRegistration(
        ctx: Context,
        deviceUid: UUID?,
        credential: UUID,
        completionHandler: (Boolean, HttpFailure?, Int) -> Unit
    ) {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) {
            completionHandler(false, HttpFailure.NoInternet, 0)
            return
        }

        // Without a device id given (standard registration) the phone's own id is sent.
        sentDeviceUid = deviceUid?.toString() ?: loadPhoneUid(ctx)
        val body = JSONObject().apply {
            put(deviceUidKey, sentDeviceUid)
            put(appVersionKey, appVersion)
        }.toString()
        val url = URL(registrationUrl.replace("{uuid}", credential.toString()))

        Thread {
            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "PUT"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                responseCode = connection.responseCode
                // Only a success has a body to read; an error answer is judged by its status.
                responseBody = if (responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
                connection.disconnect()
            } catch (e: IOException) {
                Log.e(tag, "Registration request failed: ${e.localizedMessage}")
                responseCode = 0
                responseBody = null
            }
            handleServerResponse(completionHandler)
        }.start()
    }

    /**
     * A success must echo the device id it was sent, else it is an InvalidServerResponse. 409 is
     * AlreadyRegistered, 404 InvalidCredential, any other status ServerUnreachable with that
     * status, and no answer at all ServerUnreachable with 503 (the server is unavailable).
     */
    override fun handleServerResponse(completionHandler: (Boolean, HttpFailure?, Int) -> Unit) {
        val code = if (responseCode == 0) HttpURLConnection.HTTP_UNAVAILABLE else responseCode
        val failure = when {
            responseCode == 0 -> HttpFailure.ServerUnreachable
            code in 200..299 -> if (echoesDeviceUid(responseBody)) null else HttpFailure.InvalidServerResponse
            code == HttpURLConnection.HTTP_CONFLICT -> HttpFailure.AlreadyRegistered
            code == HttpURLConnection.HTTP_NOT_FOUND -> HttpFailure.InvalidCredential
            else -> HttpFailure.ServerUnreachable
        }
        Handler(Looper.getMainLooper()).post { completionHandler(failure == null, failure, code) }
    }

    private fun echoesDeviceUid(body: String?): Boolean {
        return try {
            JSONObject(body ?: "").getString(deviceUidKey).equals(sentDeviceUid, ignoreCase = true)
        } catch (e: JSONException) {
            false
        }
    }

    /**
     * The phone's own id is made once, at its first registration, and kept from then on.
     */
    private fun loadPhoneUid(ctx: Context): String {
        PreferencesInteractor.loadPreference(ctx, PreferencesInteractor.phoneUidKey)?.let { return it }
        val phoneUid = UUID.randomUUID().toString()
        PreferencesInteractor.savePreference(ctx, Pair(PreferencesInteractor.phoneUidKey, phoneUid))
        return phoneUid
    }
}
