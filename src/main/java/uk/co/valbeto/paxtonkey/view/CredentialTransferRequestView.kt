/*
 * Collects a first name, last name and administrator email, pairs them with the stored credentials
 * from PreferencesInteractor and submits them through CredentialTransferInteractor. The submit
 * button calls collectTransferData, which builds a TransferData and checks it with validateData;
 * only a non-null result is sent. On success the confirmation screen opens and this one finishes.
 * On failure, HttpFailureView opens on top with the reason, the transfer failure type and the HTTP
 * code, leaving this form underneath.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.TransferData
import uk.co.valbeto.paxtonkey.interactor.CredentialTransferInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class CredentialTransferRequestView : AppCompatActivity() {

    val tag = "CredentialTransfer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credential_transfer)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.transfer_credential_title)

        findViewById<Button>(R.id.transfer_cancel_button).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.transfer_submit_button).setOnClickListener {
            Log.d(tag, "Submit clicked")
            val data = collectTransferData()
            // Null means there are no stored credentials or a field failed validation; nothing is
            // shown and the click has no further effect.
            if (data != null) {
                val interactor = CredentialTransferInteractor()
                interactor.attemptTransfer(this, data) { success, error, httpStatusCode ->
                    if (success) {
                        val intent =
                            Intent(this, CredentialTransferRequestCompleteView::class.java)
                        startActivity(intent)
                        // Finishing here removes the form, so leaving the confirmation screen does
                        // not return to it.
                        finish()
                    } else {
                        val intent = Intent(this, HttpFailureView::class.java)
                        intent.putExtra(HttpFailureView.failureReasonKey, error.toString())
                        intent.putExtra(HttpFailureView.failureTypeKey, HttpFailureView.transferFailure)
                        intent.putExtra(HttpFailureView.httpErrorKey, httpStatusCode)
                        // This activity is not finished, so backing out of the failure screen
                        // returns to the filled-in form for another try.
                        startActivity(intent)
                        Log.e(tag, error.toString())
                    }
                }
            }
        }
    }

    fun collectTransferData(): TransferData? {
        // Without stored credentials no fields are read and null is returned.
        val uuid = PreferencesInteractor.loadCredentials(this)
        if (uuid != null) {
            val firstName = findViewById<EditText>(R.id.first_name_edit_text).text.toString()
            val lastName = findViewById<EditText>(R.id.last_name_edit_text).text.toString()
            val adminEmail = findViewById<EditText>(R.id.admin_email_edit_text).text.toString()
            val uuidString = uuid.toString()

            val data = TransferData(uuidString, firstName, lastName, adminEmail)

            if (validateData(data)){
                Log.d(tag, "Data is valid")
                return data
            } else {
                Log.e(tag, "Invalid data")
                return null
            }
        } else {
            return null
        }
    }

    private fun validateData(data: TransferData) : Boolean {
        if (data.firstName.isBlank()) return false
        if (data.lastName.isBlank()) return false
        if (data.adminEmail.isBlank()) return false
        if (data.uuid.isBlank()) return false

        try {
            // fromString throws on a malformed id, which rejects the data.
            UUID.fromString(data.uuid)
        } catch (e: Exception) {
            return false
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(data.adminEmail).matches()) return false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
}
