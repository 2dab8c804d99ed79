/*
 * Shows a confirmation screen after a credential transfer request succeeds; its button and the Up
 * arrow both just finish the activity.
 */
package uk.co.valbeto.paxtonkey.view

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import uk.co.valbeto.paxtonkey.R

class CredentialTransferRequestCompleteView : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transfer_complete)

        title = getString(R.string.transfer_credential_title)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.transfer_complete_buton).setOnClickListener {
            finish()
        }
    }

    /**
     * Only the Up arrow is handled; other items return false so the default handling runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
}
