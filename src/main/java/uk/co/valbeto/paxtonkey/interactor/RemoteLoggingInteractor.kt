package uk.co.valbeto.paxtonkey.interactor

// PLACEHOLDER (compile only) - replaced by the mail helper's version
import android.content.Context
import uk.co.valbeto.paxtonkey.entity.HttpFailure

class RemoteLoggingInteractor {
    fun attemptSend(ctx: Context, log: StringBuilder, completion: (Boolean, HttpFailure?, Int) -> Unit) {}
}
