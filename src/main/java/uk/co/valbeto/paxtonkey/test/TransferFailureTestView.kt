/*
 * Test screen that reuses the registration failure layout to preview transfer failure messages,
 * swapping in the transfer title once in onCreate. The try-again button advances a stored index
 * through the HttpFailure values, wrapping at the end. updateView then redraws the icon and label
 * for the selected value.
 */
package uk.co.valbeto.paxtonkey.test

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HttpFailure

class TransferFailureTestView : AppCompatActivity() {

    private var currentFailure = 0

    /** Overridden Methods **/

    // Sets up the UI.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_http_failed)

        // Enable back button
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Override title
        val title = findViewById<TextView>(R.id.registration_failed_title)
        // The title view keeps its registration ID; only its text is replaced.
        title.text =getString(R.string.transfer_failed_title)

        updateView(0)
    }

    // Handles back button presses.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var consumed = false
        if (item.itemId == android.R.id.home) {
            finish()
            consumed = true
        }
        return consumed
    }

    override fun onResume() {
        super.onResume()
        // Reassigned on each resume; the counter is a field, so pausing does not restart the
        // cycle.
        findViewById<Button>(R.id.registration_failed_try_again_button).setOnClickListener {
            // Cycle to the next failure
            currentFailure++
            if (currentFailure >= HttpFailure.values().size) { currentFailure = 0 }
            // Indexes stay in 0 until the value count, which the array lookup in updateView relies
            // on.
            updateView(currentFailure)
        }
    }

    private fun updateView(index: Int) {
        val failure = HttpFailure.values()[index]

        // Only connectivity and server failures get their own text; InvalidCredential, Generic and
        // AlreadyRegistered fall to else and share the generic transfer-failed body with the
        // credential icon.
        val (iconId: Int, reason: String) = when(failure) {
            HttpFailure.NoInternet -> {
                Pair(
                    R.drawable.ic_internet_failure,
                    getString(R.string.transfer_failure_reason_no_internet)
                )
            }
            // Both server cases show the same message, formatted with HTTP_INTERNAL_ERROR (500).
            HttpFailure.ServerUnreachable, HttpFailure.InvalidServerResponse -> {
                Pair(
                    R.drawable.ic_internal_server_error,
                    String.format(getString(R.string.transfer_failure_reason_server_error), HttpURLConnection.HTTP_INTERNAL_ERROR)
                )
            }
            else -> {
                Pair(
                    R.drawable.ic_credential_failure,
                    getString(R.string.transfer_failed_body)
                )
            }
        }
        // Update icon
        findViewById<ImageView>(R.id.registration_failed_icon).setImageDrawable(getDrawable(iconId))
        // Update label
        findViewById<TextView>(R.id.registration_failed_label).text = reason
    }
}
