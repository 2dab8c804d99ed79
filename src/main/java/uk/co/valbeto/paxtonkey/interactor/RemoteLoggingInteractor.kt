package uk.co.valbeto.paxtonkey.interactor

import android.content.Context
import uk.co.valbeto.paxtonkey.BuildConfig
import uk.co.valbeto.paxtonkey.entity.HttpFailure

/**
 * Sends collected log lines to support by mail.
 */
class RemoteLoggingInteractor {

    private val supportEmail = "support@valbeto.example"

    /**
     * The log is the whole content of the mail. The completion runs on the main thread with
     * success, the failure and the HTTP code.
     */
    fun attemptSend(
        ctx: Context,
        log: StringBuilder,
        completion: (Boolean, HttpFailure?, Int) -> Unit
    ) {
        val subject = "Logs from ${BuildConfig.APPLICATION_ID} ${BuildConfig.VERSION_NAME}"
        MailInteractor.send(ctx, supportEmail, subject, log.toString(), completion)
    }
}
