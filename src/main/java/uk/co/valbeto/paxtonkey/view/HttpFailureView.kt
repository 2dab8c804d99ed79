/*
 * Shows a failure screen after a registration or credential transfer request fails, using the
 * failure type, reason name and HTTP code carried as extras in the launching intent. onCreate
 * reads the type and code, sets the title, and asks getCredentialFailure or getTransferFailure for
 * a drawable id and message. It then puts that pair into the icon and label. An unknown type gets
 * a warning icon and a default message instead. The button and the home action both just finish
 * the screen.
 */
package uk.co.valbeto.paxtonkey.view

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HttpFailure

class HttpFailureView: AppCompatActivity()
{
	companion object
	{
		// Values expected under failureTypeKey; the sender must use one of these for the matching
		// branch in onCreate.
		const val credentialFailure = 0
		const val transferFailure = 1

		const val failureTypeKey = "failure_type"
		const val failureReasonKey = "reason_for_failure"
		const val httpErrorKey = "http_error"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_http_failed)

		// Without an extra the code falls back to 500, so the server-error messages always have a
		// number to format.
		val httpError = intent.getIntExtra(httpErrorKey, HttpURLConnection.HTTP_INTERNAL_ERROR)
		// -1 matches neither type constant, so a missing extra takes the else branch.
		val failureType = intent.getIntExtra(failureTypeKey, -1)

		val failureData: Pair<Int, String>
		when(failureType)
		{
			credentialFailure ->
			{
				title = getString(R.string.registration_process_title)
				failureData = getCredentialFailure(httpError)
			}
			transferFailure ->
			{
				title = getString(R.string.transfer_credential_title)
				// Only the transfer case replaces the heading, so the credential case keeps the
				// layout's own heading text.
				val titleView = findViewById<TextView>(R.id.registration_failed_title)
				titleView.text = getString(R.string.transfer_failed_title)
				failureData = getTransferFailure(httpError)
			}
			else ->
			{
				findViewById<ImageView>(R.id.registration_failed_icon).setImageDrawable(getDrawable(R.drawable.ic_warning))
				findViewById<TextView>(R.id.registration_failed_label).text = getString(R.string.transfer_credential_default_message)
				findViewById<Button>(R.id.registration_failed_try_again_button).setOnClickListener { finish() }
				// Returning here skips the shared setup below, which reads failureData; that value
				// is never assigned on this path.
				return
			}
		}

		findViewById<ImageView>(R.id.registration_failed_icon).setImageDrawable(getDrawable(failureData.first))
		findViewById<TextView>(R.id.registration_failed_label).text = failureData.second
		findViewById<Button>(R.id.registration_failed_try_again_button).setOnClickListener { finish() }
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		return when(item.itemId)
		{
			android.R.id.home ->
			{
				finish()
				// This return leaves the function with true directly, not through the when's
				// value.
				return true
			}
			else ->{ false }
		}
	}

	private fun getCredentialFailure(httpError: Int): Pair<Int, String>
	{
		val reason = intent.getStringExtra(failureReasonKey) ?: HttpFailure.Generic.toString()
		// valueOf needs an exact constant name and throws IllegalArgumentException for any other
		// string.
		val failureReason = when(HttpFailure.valueOf(reason))
		{
			HttpFailure.InvalidCredential -> Pair(R.drawable.ic_credential_failure, getString(R.string.registration_failure_reason_invalid_credential))
			HttpFailure.NoInternet -> Pair(R.drawable.ic_internet_failure, getString(R.string.registration_failure_reason_no_internet))
			HttpFailure.ServerUnreachable, HttpFailure.InvalidServerResponse ->
			{
				// The HTTP code fills the string's format placeholder, so a 503 passed in appears
				// as 503 in the message.
				Pair(R.drawable.ic_internal_server_error, String.format(getString(R.string.registration_failure_reason_server_error), httpError))
			}
			HttpFailure.AlreadyRegistered -> Pair(R.drawable.ic_credential_failure, getString(R.string.registration_failure_reason_already_registered))
			HttpFailure.Generic -> Pair(R.drawable.ic_credential_failure, getString(R.string.registration_failure_reason_generic))
		}
		return failureReason
	}

	private fun getTransferFailure(httpError: Int): Pair<Int, String>
	{
		val reason = intent.getStringExtra(failureReasonKey) ?: HttpFailure.Generic.toString()
		// InvalidCredential, AlreadyRegistered and Generic have no branch of their own here and
		// share the else message.
		val transferFailureReason = when(HttpFailure.valueOf(reason))
		{
			HttpFailure.NoInternet -> Pair(R.drawable.ic_internet_failure, getString(R.string.transfer_failure_reason_no_internet))
			HttpFailure.ServerUnreachable, HttpFailure.InvalidServerResponse ->
			{
				Pair(R.drawable.ic_internal_server_error, String.format(getString(R.string.transfer_failure_reason_server_error), httpError))
			}
			else -> Pair(R.drawable.ic_credential_failure, getString(R.string.transfer_failed_body))
		}
		return transferFailureReason
	}
}
