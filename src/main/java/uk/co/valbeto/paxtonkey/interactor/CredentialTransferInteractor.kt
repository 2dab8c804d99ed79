package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import uk.co.valbeto.paxtonkey.entity.HttpFailure
import uk.co.valbeto.paxtonkey.entity.TransferData

/**
 * Asks the site's admin by mail to transfer the user's credential.
 */
class CredentialTransferInteractor {

    /**
     * Mails data.adminEmail the user's names and credential. The completion runs on the main
     * thread with success, the failure and the HTTP code.
     */
    fun attemptTransfer(
        ctx: Context,
        data: TransferData,
        completion: (Boolean, HttpFailure?, Int) -> Unit
    ) {
        val content = "Credential transfer request\n\n" +
            "First name: ${data.firstName}\n" +
            "Last name: ${data.lastName}\n" +
            "Credential: ${data.uuid}\n"
        val subject = "Credential transfer request"
        MailInteractor.send(ctx, data.adminEmail, subject, content, completion)
    }
}
