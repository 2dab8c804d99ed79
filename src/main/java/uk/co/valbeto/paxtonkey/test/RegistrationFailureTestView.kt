/*
 * Test screen that steps through every HttpFailure value and shows the icon and message the
 * registration failure layout would show for it. onCreate shows the first value. Each press of the
 * try-again button advances a stored index, wrapping at the end, and updateView redraws the icon
 * and label.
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

class RegistrationFailureTestView : AppCompatActivity() {

    /**
     * Position, in HttpFailure's declaration order, of the failure now shown.
     */
    private var currentFailure = 0

    /** Overridden Methods **/

    // Sets up the UI.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_http_failed)

        // Enable back button
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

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
        // Set on every resume, replacing the previous listener; the index lives in the field, so
        // the cycle carries on where it left off.
        findViewById<Button>(R.id.registration_failed_try_again_button).setOnClickListener {
            // Cycle to the next failure
            currentFailure++
            if (currentFailure >= HttpFailure.values().size) { currentFailure = 0 }
            updateView(currentFailure)
        }
    }

    private fun updateView(index: Int) {
        // The index must lie in 0 until the value count; callers keep it there by starting at 0
        // and wrapping.
        val failure = HttpFailure.values()[index]

        // With no else branch, this when must name every HttpFailure value, so the cycle has six
        // steps and a new value needs a branch here.
        val (iconId: Int, reason: String?) = when(failure) {
            HttpFailure.InvalidCredential -> Pair(
                R.drawable.ic_credential_failure,
                getString(R.string.registration_failure_reason_invalid_credential)
            )
            HttpFailure.Generic -> Pair(
                R.drawable.ic_credential_failure,
                getString(R.string.registration_failure_reason_generic)
            )
            HttpFailure.AlreadyRegistered -> Pair(
                R.drawable.ic_credential_failure,
                getString(R.string.registration_failure_reason_already_registered)
            )
            HttpFailure.NoInternet -> Pair(
                R.drawable.ic_internet_failure,
                getString(R.string.registration_failure_reason_no_internet)
            )
            // Both server failures share one message, formatted with HTTP_INTERNAL_ERROR (500)
            // whatever the actual cause.
            HttpFailure.ServerUnreachable, HttpFailure.InvalidServerResponse -> Pair(
                R.drawable.ic_internal_server_error,
                String.format(getString(R.string.registration_failure_reason_server_error), HttpURLConnection.HTTP_INTERNAL_ERROR)
            )
        }
        // Update icon
        findViewById<ImageView>(R.id.registration_failed_icon).setImageDrawable(getDrawable(iconId))
        // Update label
        findViewById<TextView>(R.id.registration_failed_label).text = reason
    }
}
