package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.util.regex.Pattern
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.baseview.RegistrationEntryBase
import uk.co.valbeto.paxtonkey.entity.DarkModeState
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class WelcomeView : AppCompatActivity() {

    /**
     * Accepts only a hyphenated 8-4-4-4-12 hex string of either case, anchored at both ends, e.g.
     * "0a1B2c3d-0000-1111-2222-333344445555".
     */
    private val validCredentialRegex: Pattern = Pattern.compile("^[a-fA-F0-9]{8}[-](?:[a-fA-F0-9]{4}[-]){3}[a-fA-F0-9]{12}$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if we've got an account
        val registered = PreferencesInteractor.loadCredentials(this)
        if (registered != null) {
            val doorView = Intent(this, MainActivity::class.java)
            startActivity(doorView)
            finish()
        }

        setContentView(R.layout.activity_welcome)

        // Get our views
        val getStartedButton = findViewById<Button>(R.id.welcome_get_started_button)

        // Register the button handlers
        getStartedButton.setOnClickListener {
            // If we got the data passed, add it to the new intent
            val registrationIntent = Intent(this@WelcomeView, RegistrationView::class.java)
            try {
                // Make sure we can get the "?" argument, which will error if it's not in the string
                val splitData = intent.data.toString().split('?')[1]
                if (validCredentialRegex.matcher(splitData).matches()) {
                    // Looks good, pass it on to the registration screen
                    registrationIntent.putExtra(RegistrationEntryBase.credentialKey, splitData)
                }
            } catch (e: Exception) {
                // On any failure, registration still opens, just without the "credential" extra.
                Log.e("Registration", "Can't split the data out: "+intent.data)
            }

            // Execute!
            startActivity(registrationIntent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set the dark mode
        when (PreferencesInteractor.isDarkMode(this)) {
            DarkModeState.Dark -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            DarkModeState.Light -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            DarkModeState.SystemDefault -> {
                // The system's current night flag is read on each resume (from the system's
                // configuration, as the activity's carries the mode pinned before) and set as an
                // explicit mode, not left to follow later changes.
                if((Resources.getSystem().configuration.uiMode and
                                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    // On a dark theme
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                } else { // Otherwise, use the light theme
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
        }
    }
}
