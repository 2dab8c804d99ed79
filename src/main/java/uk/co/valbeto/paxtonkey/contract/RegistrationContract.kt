package uk.co.valbeto.paxtonkey.contract

import android.content.Context

import java.util.UUID

import org.json.JSONException

import uk.co.valbeto.paxtonkey.entity.HttpFailure

/**
 * Registers a credential for this device with the server and reports the outcome through a
 * callback.
 */
interface RegistrationContract {
    /**
     * The {uuid} part is a placeholder to be replaced before the request is sent.
     */
    val registrationUrl: String
        get() = "https://portal.example/services/client/api/smartcredentials/{uuid}"
    val deviceUidKey: String
        get() = "deviceId"
    val appVersionKey: String
        get() = "deviceVersion"
    val appVersion: String
        get() = "pkv2"

    /**
     * The handler takes the result, the HttpFailure when it failed (else null) and the HTTP status
     * code. With no deviceUid given, the phone's own id is sent.
     */
    @Throws(JSONException::class)
    fun attemptRegistration(
        ctx: Context,
        deviceUid: UUID?,
        credential: UUID,
        completionHandler: (Boolean, HttpFailure?, Int) -> Unit
    )
    fun handleServerResponse(
        completionHandler: (Boolean, HttpFailure?, Int) -> Unit
    )
}
