/*
 * Shows a transferred credential for review before migration. On resume the five registration
 * inputs are made non-clickable, and missing credential or device extras are logged. register
 * sends the validated input, together with the device id from the launching intent, to
 * MigrationInProgressView, or shows a toast when validation returns null.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.util.Log
import android.widget.EditText
import android.widget.Toast
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.baseview.RegistrationEntryBase

class MigrationReviewView : RegistrationEntryBase() {

    private val tag = "MigrationReviewView"

    override fun onResume() {

        super.onResume()

        findViewById<EditText>(R.id.registration_input_1).apply {
            isClickable = false
        }
        findViewById<EditText>(R.id.registration_input_2).apply {
            isClickable = false
        }
        findViewById<EditText>(R.id.registration_input_3).apply {
            isClickable = false
        }
        findViewById<EditText>(R.id.registration_input_4).apply {
            isClickable = false
        }
        findViewById<EditText>(R.id.registration_input_5).apply {
            isClickable = false
        }

        // Missing extras are only logged. The screen stays open, and register then passes an empty
        // device id.
        if (intent.getStringExtra(credentialKey) == null || intent.getStringExtra(deviceKey) == null) {
            Log.e(tag, "Something missing from the data")
        }
    }

    override fun register() {

        val credential = validateInput()

        credential?.let {

            val intent = Intent(this, MigrationInProgressView::class.java).apply {
                putExtra(credentialKey, it)
                // The device id is taken from this screen's launching intent, not from the inputs.
                // A missing one is sent as an empty string, which MigrationInProgressView turns
                // into an InvalidCredential failure.
                putExtra(deviceKey, getIntent().getStringExtra(deviceKey) ?: "")
            }

            startActivity(intent)
            return
        }

        Toast.makeText(this, "Input invalid", Toast.LENGTH_SHORT).show()
    }
}
