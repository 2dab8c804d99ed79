/*
 * Final screen of a migration, reusing the registration-complete layout. Its finish button saves
 * the Background setting as true, then opens MainActivity in a fresh task and closes this screen.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.EnumMap
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.SettingsKey
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor

class MigrationCompleteView: AppCompatActivity()
{
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_registration_complete)
		title = getString(R.string.registration_process_title)

		val finishButton = findViewById<Button>(R.id.registration_complete_finish_button)
		finishButton.setOnClickListener {
			val intent = Intent(this, MainActivity::class.java)
			// CLEAR_TASK together with NEW_TASK drops the earlier screens from the task, so Back
			// cannot return to them.
			intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

			// set the default settings
			val settings = EnumMap<SettingsKey, Any>(SettingsKey::class.java)
			settings[SettingsKey.Background] = true
			// The map holds only the Background key, and it is saved before MainActivity starts.
			PreferencesInteractor.saveSettings(this, settings)

			startActivity(intent)
			finish()
		}
	}
}
