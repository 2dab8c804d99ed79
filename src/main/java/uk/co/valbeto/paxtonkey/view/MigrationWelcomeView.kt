/*
 * Entry screen for a credential transfer link. If credentials are already stored, it goes straight
 * to MainActivity. Otherwise, when the launch data contains the transfer path, it copies the
 * credential and device values from the query into two fields. If that does not leave exactly two
 * pairs, it falls back to WelcomeView. The start button passes both fields to MigrationReviewView;
 * they stay empty when the launch had no transfer link.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.baseview.RegistrationEntryBase
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class MigrationWelcomeView : AppCompatActivity() {

    private var credential = ""
    private var deviceId = ""

    private val tag = "MigrationWelcomeView"

    private val transferUrlExpression = "paxtonkeytransfer/v2"

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        if (PreferencesInteractor.loadCredentials(this) != null) {
            startActivity(
                Intent(this, MainActivity::class.java)
            )

            finish()
            return
        }

        // With no launch data, toString gives "null", which does not match, so the fields stay
        // empty.
        if (intent.data.toString().contains(transferUrlExpression)) {

            val params = intent.data.toString().split('?')
            // The query after the first '?' (none gives no pairs) is split into key=value pairs,
            // and only credential and device are kept; a part without '=' is no pair. For
            // example, "?credential=a&device=b&x=1" yields two pairs.
            val credentials = params.getOrElse(1) { "" }.split("&").filter { it.contains("=") }.map {
                // Only the first two parts are kept. For example, "credential=a=b" gives the value
                // "a".
                val (key, value) = it.split("=")
                Pair(key, value)
            }.filter {
                it.first == "credential" || it.first == "device"
            }

            // A repeated key also gives two pairs. For example, two credential pairs pass this
            // check, and the second value becomes deviceId.
            if (credentials.size != 2) {
                Log.e(tag, "Transfer could not be complete, data is missing from request, opening standard registration")

                startActivity(
                    Intent(this, WelcomeView::class.java)
                )

                finish()
                return
            }

            // The pairs may come in either order. With device first, credential is read from index
            // 1 and deviceId from index 0.
            credential = if (credentials[0].first == "credential") credentials[0].second else credentials[1].second
            deviceId = if (credentials[0].first == "device") credentials[0].second else credentials[1].second

            Log.d(tag, "Credential transfer has been initiated")
        }

        findViewById<Button>(R.id.welcome_get_started_button).also {
            it.setOnClickListener {
                startActivity(
                    Intent(this, MigrationReviewView::class.java).apply {
                        putExtra(RegistrationEntryBase.credentialKey, credential)
                        putExtra(RegistrationEntryBase.deviceKey, deviceId)
                    }
                )
            }
        }
    }
}
