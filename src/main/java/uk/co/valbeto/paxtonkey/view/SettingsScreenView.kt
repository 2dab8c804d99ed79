/*
 * Shows the app's settings as a list in a RecyclerView that is rebuilt on every resume from the
 * saved preferences and the stored credential. When a switch row is tapped, its callback runs
 * saveSetting, which finds that row among the visible children by its label text and reads the
 * switch state. It then writes the value to preferences and applies it, either by starting or
 * stopping the background service or by changing the night mode. Deleting the credential goes
 * through a confirmation dialog that clears it, stops the service and advertising, and restarts
 * the task at the welcome screen.
 */
package uk.co.valbeto.paxtonkey.view

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.EnumMap
import uk.co.valbeto.paxtonkey.BuildConfig
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.SettingsItem
import uk.co.valbeto.paxtonkey.entity.SettingsItemType
import uk.co.valbeto.paxtonkey.entity.SettingsKey
import uk.co.valbeto.paxtonkey.interactor.DataTransferInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonkey.service.BackgroundService
import uk.co.valbeto.paxtonkey.subview.PrivacyPolicy
import uk.co.valbeto.paxtonkey.subview.SettingsRecycler

class SettingsScreenView : AppCompatActivity() {
    /**
     * Log tag for this screen; getView declares a local of the same name that hides it inside that
     * method.
     */
    private val tag = "SettingsView"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Both the platform action bar and the AppCompat one are asked for an up arrow, and
        // whichever is null is skipped; the tap arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt from saved settings on each resume, so the switches show stored
        // values again after a return from the system notification settings.
        updateRecycler()

        PrivacyPolicy.preloadPrivacyPolicy(this)
        BackgroundService.currentlyRunning?.checkServiceNotification()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    /**
     * The switch has already been toggled when this runs, so isChecked holds the new value. If the
     * row cannot be found, the method returns before anything is saved.
     */
    private fun saveSetting(key: SettingsKey) {
        // Only the key being changed goes into this map. PreferencesInteractor decides how it
        // merges with other stored keys.
        val settings = EnumMap<SettingsKey, Any>(SettingsKey::class.java)
        when (key) {
            SettingsKey.Background -> {
                val view = getView(key) ?: return
                val bg = view.findViewById<Switch>(R.id.settings_item_switch).isChecked
                settings[SettingsKey.Background] = bg
                // The new mode is passed to DataTransferInteractor before it is saved and before
                // the service is started or stopped.
                DataTransferInteractor.updateBackgroundMode(this, bg)
                PreferencesInteractor.saveSettings(this, settings)
                if (view.findViewById<Switch>(R.id.settings_item_switch).isChecked) {
                    val serviceIntent =
                        Intent(this, BackgroundService::class.java)
                    // From API 26 (O) a background-started service must be started with
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.d(tag, "Starting foreground")
                        startForegroundService(serviceIntent)
                    } else {
                        Log.d(tag, "Starting service")
                        startService(serviceIntent)
                    }

                    // The service is started before this check, so it is already running when the
                    // dialog asks the user to enable notifications.
                    val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
                    if (!notificationsEnabled) {
                        //notifications are disabled on the device
                        Log.d(tag, "Notifications are not currently enabled on PKv2")
                        requestEnableNotifications()
                        //return so it doesn't resave the settings
                        return
                    }
                } else {
                    // Only an instance that has registered itself in currentlyRunning is stopped.
                    // If none is set, nothing happens.
                    BackgroundService.currentlyRunning?.onDestroy()
                    Log.d(tag, "Should've ended")
                }
            }
            SettingsKey.DarkMode -> {
                val view = getView(key) ?: return
                settings[SettingsKey.DarkMode] = view.findViewById<Switch>(R.id.settings_item_switch).isChecked
                // This switches the app-wide night mode at once, using the value just read from
                // the switch.
                AppCompatDelegate.setDefaultNightMode(
                    if (view.findViewById<Switch>(R.id.settings_item_switch).isChecked)
                        AppCompatDelegate.MODE_NIGHT_YES
                    else AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }
        PreferencesInteractor.saveSettings(this, settings)
    }

    /**
     * The OK button opens the notification page in system settings for this app, and Cancel only
     * shows a warning toast. In both cases the background setting saved earlier stays as it is.
     */
    private fun requestEnableNotifications() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.notifications_disabled_dialog_title))
        builder.setMessage(getString(R.string.notifications_disabled_dialog_body))

        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The per-app notification settings action exists from API 26. If no activity
                    // can handle it, the error is logged and the dialog closes.
                    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", this.packageName)
                    startActivity(intent)
                } catch (_: Exception) {
                    Log.e(tag, "Could not launch settings page [1]")
                }
            } else {
                try {
                    // On older releases the app details page is opened instead, addressed by a
                    // package: URI built from this app's package name.
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    intent.data = Uri.parse("package:${this.packageName}")
                    startActivity(intent)
                } catch (_: Exception) {
                    Log.e(tag, "Could not launch settings page [2]")
                }
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            // Warn them that notifications stay disabled
            Toast.makeText(this, getString(R.string.notifications_disabled_toast_warning), Toast.LENGTH_LONG).show()
        }
        builder.show()
    }

    /**
     * Collects only the RecyclerView's current child views. Rows that are scrolled off-screen or
     * recycled are not in the result.
     */
    private fun getViews(): Array<View> {
        val viewList = arrayListOf<View>()
        for (i in 0 until findViewById<RecyclerView>(R.id.settings_recycler).childCount) {
            viewList.add(findViewById<RecyclerView>(R.id.settings_recycler)[i])
        }
        return viewList.toTypedArray()
    }

    /**
     * Matches a row by comparing its text view with the label string for the key. A key's label
     * has to match the label used for its item in updateRecycler.
     */
    private fun getView(key: SettingsKey): View? {
        val views = getViews()
        val tag = when (key) {
            SettingsKey.DarkMode -> getString(R.string.settings_dark_mode_label)
            SettingsKey.Background -> getString(R.string.settings_background_mode_label)
        }
        val searchViews = views.filter {
            val view = it.findViewById<TextView>(R.id.settings_item_text)
            view.text == tag
        }
        // Returns null if there are no matches or more than one. Either case makes saveSetting
        // return without saving.
        return if (searchViews.size == 1) {
            searchViews[0]
        } else {
            null
        }
    }

    private fun updateRecycler() {
        val savedSettings = PreferencesInteractor.loadSettings(this)
        // Missing or non-Boolean stored values fall back to false, so both switches start off when
        // nothing has been saved.
        val darkModeEnabled = savedSettings[SettingsKey.DarkMode] as? Boolean ?: false
        val serviceEnabled = savedSettings[SettingsKey.Background] as? Boolean ?: false
        val credentialUuid = PreferencesInteractor.loadCredentials(this)

        // add headers to separate sections
        val credentialsHeaderItems = arrayListOf(
            SettingsItem(SettingsItemType.Header, getString(R.string.settings_credentials_header), null, null, null, null, null)
        )

        // The credential row carries the loaded credential in its last argument. The delete
        // request handler checks that field to decide whether to show the dialog.
        credentialsHeaderItems.add(
            SettingsItem(
                SettingsItemType.Credential,
                PreferencesInteractor.defaultCredentialName,
                R.drawable.ic_key,
                false,
                null,
                R.drawable.ic_cross,
                credentialUuid
            )
        )
        credentialsHeaderItems.add(
            SettingsItem(SettingsItemType.Action, getString(R.string.settings_transfer_credential), null, false, { startActivity(Intent(this, CredentialTransferRequestView::class.java)) }, R.drawable.ic_transfer_credential_icon, null)
        )
        // Swaps the {version} placeholder for the numeric version code. For example, a resource
        // reading "Version {version}" with code 12 becomes "Version 12".
        val versionString = getString(R.string.settings_version_string).replace("{version}", BuildConfig.VERSION_CODE.toString())
        val settingsItems = arrayListOf(
            SettingsItem(SettingsItemType.Header, getString(R.string.settings_app_header), null, null, null, null, null),
            SettingsItem(SettingsItemType.Boolean, getString(R.string.settings_background_mode_label), null, serviceEnabled, { saveSetting(SettingsKey.Background) }, null, null),
            SettingsItem(SettingsItemType.Boolean, getString(R.string.settings_dark_mode_label), null, darkModeEnabled, { saveSetting(SettingsKey.DarkMode) }, null, null),
            SettingsItem(SettingsItemType.Header, getString(R.string.settings_privacy_header), null, null, null, null, null),
            SettingsItem(SettingsItemType.Text, getString(R.string.settings_privacy_policy), null, null, { PrivacyPolicy.openPrivacyPolicy(this) }, null, null),
            SettingsItem(SettingsItemType.Text, versionString, null, null, null, null, null)
        )

        // The app and privacy sections are appended after the credential section, so the list
        // reads credentials, app, then privacy.
        credentialsHeaderItems.addAll(settingsItems)

        findViewById<RecyclerView>(R.id.settings_recycler).let {
            // A new layout manager and adapter are set on each call, so every resume replaces the
            // whole list instead of updating rows in place.
            it.layoutManager = LinearLayoutManager(this)
            val recycler = SettingsRecycler(this, credentialsHeaderItems)

            // The callback is set before the adapter is attached. A request from a row whose
            // credential is null is ignored.
            recycler.credentialDeleteRequest = { _: View, item: SettingsItem ->
                if (item.credential != null) {
                    showDeleteDialog()
                }
            }

            it.adapter = recycler
        }
    }

    /**
     * On confirm, the stored credential is removed first. Then the welcome screen is started with
     * CLEAR_TASK and NEW_TASK, which clears the activity stack. The background service and
     * advertising are then stopped.
     */
    private fun showDeleteDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.delete_credential_title))
            .setMessage(getString(R.string.delete_credential_text))
            .setPositiveButton(getString(R.string.delete_credential_confirm_button)) { _, _ ->
                PreferencesInteractor.removeCredential(this)
                val intent = Intent(this, WelcomeView::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                // Advertising stops only after the welcome screen has been started, and then this
                // activity finishes.
                BackgroundService.currentlyRunning?.onDestroy()
                CommunicationPresenter.stopAdvertising()
                finish()
            }
            .setNegativeButton(getString(R.string.cancel_button)) { dialog, _ -> // User cancelled the dialog
                dialog.cancel()
            }
        // Create the AlertDialog
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
