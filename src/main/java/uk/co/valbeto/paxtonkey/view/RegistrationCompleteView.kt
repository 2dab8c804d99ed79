/*
 * Final registration screen. Its finish button turns on the Background setting, saves the settings
 * and opens MainActivity as the root of a new task.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.SettingsKey
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class RegistrationCompleteView : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_complete)

        title = getString(R.string.registration_process_title)

        findViewById<Button>(R.id.registration_complete_finish_button).setOnClickListener {

            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task, so back from
            // MainActivity does not return to the registration screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

            // The settings are loaded, changed and saved back before MainActivity starts.
            val settings = PreferencesInteractor.loadSettings(this)
            settings[SettingsKey.Background] = true
            PreferencesInteractor.saveSettings(this, settings)

            startActivity(intent)
        }
    }
}
