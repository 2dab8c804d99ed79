/*
 * Runs the migration registration request for the credential and device id passed in the launching
 * intent. Both values are parsed as UUIDs and handed to the registration interactor. A blank value
 * fails with InvalidCredential and code 0 before any request is made. On success the credential is
 * saved and MigrationCompleteView opens; on failure registrationFailed gets the reported failure,
 * or Generic when there is none, and the code.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import java.util.UUID
import uk.co.valbeto.paxtonkey.baseview.HttpInProgressBase
import uk.co.valbeto.paxtonkey.baseview.RegistrationEntryBase
import uk.co.valbeto.paxtonkey.contract.RegistrationContract
import uk.co.valbeto.paxtonkey.entity.HttpFailure
import uk.co.valbeto.paxtonkey.interactor.CredentialRegistrationInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class MigrationInProgressView : HttpInProgressBase() {

    private val registrationInteractor: RegistrationContract = CredentialRegistrationInteractor()

    override fun makeRequest() {

        val credential = intent.getStringExtra(RegistrationEntryBase.credentialKey) ?: ""
        val deviceUid = intent.getStringExtra(RegistrationEntryBase.deviceKey) ?: ""

        if (credential.isBlank() || deviceUid.isBlank()) {
            registrationFailed(HttpFailure.InvalidCredential, 0)
            return
        }

        val credentialUUID: UUID
        var deviceUUID: UUID

        try {
            credentialUUID = UUID.fromString(credential)
        } catch (e: Exception) {
            // A credential that is not a UUID ends the request by throwing, unlike the device id
            // below.
            throw Error("No valid credential found")
        }

        // An unparsable device id falls back to a freshly generated one
        try {
            deviceUUID = UUID.fromString(deviceUid)
        } catch (e: Exception) {
            deviceUUID = UUID.randomUUID()
        }

        registrationInteractor.attemptRegistration(this, deviceUUID, credentialUUID) { success, failure, code ->
            if (success) {
                PreferencesInteractor.addNewCredential(this, credential.lowercase())

                startActivity(
                    Intent(this, MigrationCompleteView::class.java)
                )

                // finish removes this screen from the back stack, so back from the completion
                // screen does not return here.
                finish()
            } else {
                registrationFailed(failure ?: HttpFailure.Generic, code)
            }
        }
    }
}
