/*
 * Registration entry screen. Its register step sends the validated input to
 * RegistrationInProgressView, or shows an "Input invalid" toast when validateInput returns null.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.widget.Toast
import uk.co.valbeto.paxtonkey.baseview.RegistrationEntryBase

class RegistrationView : RegistrationEntryBase() {

    override fun register() {

        val credential = validateInput()

        credential?.let {

            val intent = Intent(this, RegistrationInProgressView::class.java).apply {
                putExtra(credentialKey, it)
            }

            startActivity(intent)
            // Returning here skips the toast once the next screen has been started.
            return
        }

        Toast.makeText(this, "Input invalid", Toast.LENGTH_SHORT).show()
    }
}
