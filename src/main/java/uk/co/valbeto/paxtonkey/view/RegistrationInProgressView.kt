/*
 * Sends a registration request for the credential in the launching intent, passing null where the
 * migration flow passes a device id. A blank credential fails with InvalidCredential and code 0
 * without any request. A value that is not a UUID throws an Error. On success the credential is
 * saved in lower case and RegistrationCompleteView opens; otherwise registrationFailed gets the
 * failure, or Generic, and the code.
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

class RegistrationInProgressView : HttpInProgressBase() {

    private val registrationInteractor: RegistrationContract = CredentialRegistrationInteractor()
    
    /**
     * Kept as a field so the success callback saves the same string that was parsed.
     */
    private var credential: String = ""

    override fun makeRequest() {
        
        credential = intent.getStringExtra(RegistrationEntryBase.credentialKey) ?: ""
        
        if (credential.isBlank()) {
            registrationFailed(HttpFailure.InvalidCredential, 0)
            return
        }

        val credentialUUID: UUID
        
        try {
            credentialUUID = UUID.fromString(credential)
        } catch (e: Exception) {
            throw Error("No valid credential found")
        }

        registrationInteractor.attemptRegistration(this, null, credentialUUID) { success, failure, code ->
            if (success) {

                // Lower case saves one form whichever case was typed, since UUID parsing accepts
                // both.
                PreferencesInteractor.addNewCredential(this, credential.lowercase())

                startActivity(
                    Intent(this, RegistrationCompleteView::class.java)
                )

                finish()
            } else {
                registrationFailed(failure ?: HttpFailure.Generic, code)
            }
        }
    }
}
