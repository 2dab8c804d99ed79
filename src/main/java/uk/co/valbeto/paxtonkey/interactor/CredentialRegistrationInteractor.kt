package uk.co.valbeto.paxtonkey.interactor

// PLACEHOLDER (compile only) - replaced by the registration helper's version
import android.content.Context
import java.util.UUID
import uk.co.valbeto.paxtonkey.contract.RegistrationContract
import uk.co.valbeto.paxtonkey.entity.HttpFailure

class CredentialRegistrationInteractor : RegistrationContract {
    override fun attemptRegistration(ctx: Context, deviceUid: UUID?, credential: UUID, completionHandler: (Boolean, HttpFailure?, Int) -> Unit) {}
    override fun handleServerResponse(completionHandler: (Boolean, HttpFailure?, Int) -> Unit) {}
}
