package uk.co.valbeto.paxtonkey.interactor

// PLACEHOLDER (compile only) - replaced by the mail helper's version
import android.content.Context
import uk.co.valbeto.paxtonkey.entity.HttpFailure
import uk.co.valbeto.paxtonkey.entity.TransferData

class CredentialTransferInteractor {
    fun attemptTransfer(ctx: Context, data: TransferData, completion: (Boolean, HttpFailure?, Int) -> Unit) {}
}
