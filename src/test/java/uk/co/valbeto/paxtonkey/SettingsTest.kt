/*
 * Tests the settings screen and defines top-level helpers that ScreensTest also uses.
 * saveSettingValue stores one setting. settingsRows measures and lays out the recycler by hand, so
 * its rows exist without a window, and settingsRow picks one row by its label. The tests cover the
 * row list and its saved switch states, deleting or keeping the credential through the confirm
 * dialog, the transfer and privacy-policy rows, and dark mode. They also check that a view holder
 * reused across item types keeps nothing from earlier items, and which log lines the
 * DataTransferInteractor writes when MainActivity or a setting change starts a transfer.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import java.util.EnumMap
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import uk.co.valbeto.paxtonkey.entity.*
import uk.co.valbeto.paxtonkey.interactor.*
import uk.co.valbeto.paxtonkey.service.BackgroundService
import uk.co.valbeto.paxtonkey.subview.SettingsRecycler
import uk.co.valbeto.paxtonkey.subview.ViewHolder
import uk.co.valbeto.paxtonkey.view.*

const val SAMPLE_CREDENTIAL = "0a1b2c3d-0000-1111-2222-333344445555"

/**
 * saveSettings takes an EnumMap, so the single pair is wrapped in one.
 */
fun saveSettingValue(key: SettingsKey, value: Any) =
    PreferencesInteractor.saveSettings(RuntimeEnvironment.getApplication(), EnumMap(mapOf(key to value)))

/**
 * Measures and then lays out at 1080x1920, so the RecyclerView creates its child rows. Only rows
 * that fit in that height are returned.
 */
fun settingsRows(a: Activity): List<View> = a.findViewById<RecyclerView>(R.id.settings_recycler).run {
    measure(0, 0)
    layout(0, 0, 1080, 1920)
    (0 until childCount).map { getChildAt(it) }
}

/**
 * single fails unless exactly one laid-out row shows the label.
 */
fun settingsRow(a: Activity, label: Int): View =
    settingsRows(a).single { it.findViewById<TextView>(R.id.settings_item_text).text == a.getString(label) }

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Row 1 is the credential row. Its button opens the confirm dialog, the chosen button is
     * pressed, and the main looper is idled so that work posted by the dialog runs.
     */
    private fun confirmDelete(settings: Activity, button: Int) {
        settingsRows(settings)[1].findViewById<ImageButton>(R.id.settings_item_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsListSavedValuesAndDeleteGoesBackToWelcome() {
        PreferencesInteractor.addNewCredential(app, SAMPLE_CREDENTIAL)
        saveSettingValue(SettingsKey.Background, true)
        // The service is started while background mode is on, so the delete can be shown to stop
        // it.
        val service = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 0).get()
        val settings = Robolectric.buildActivity(SettingsScreenView::class.java).setup().get()
        val rows = settingsRows(settings)
        // Nine rows in order. A 0 stands for the credential row, which shows
        // defaultCredentialName, and the version line comes last.
        assertEquals(listOf(R.string.settings_credentials_header, 0, R.string.settings_transfer_credential, R.string.settings_app_header,
            R.string.settings_background_mode_label, R.string.settings_dark_mode_label, R.string.settings_privacy_header,
            R.string.settings_privacy_policy).map { if (it == 0) PreferencesInteractor.defaultCredentialName else app.getString(it) }
            + "Version 10800", rows.map { it.findViewById<TextView>(R.id.settings_item_text).text.toString() })
        // Rows 4 and 5 are background mode, saved as true, and dark mode, which was never saved
        // and shows false.
        assertEquals(listOf(true, false), rows.slice(4..5).map { it.findViewById<Switch>(R.id.settings_item_switch).isChecked })

        // Confirming clears the credential, turns background mode off, stops the service and
        // restarts at WelcomeView in a new, cleared task.
        confirmDelete(settings, DialogInterface.BUTTON_POSITIVE)
        assertNull(PreferencesInteractor.loadCredentials(app))
        assertFalse(PreferencesInteractor.isBackgroundMode(app))
        assertNull(BackgroundService.currentlyRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val welcome = shadowOf(settings).nextStartedActivity
        assertEquals(WelcomeView::class.java.name, welcome.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, welcome.flags)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun settingsCancelTransferPrivacyPolicyAndDarkMode() {
        PreferencesInteractor.addNewCredential(app, SAMPLE_CREDENTIAL)
        val settings = Robolectric.buildActivity(SettingsScreenView::class.java).setup().get()
        // Cancelling keeps the credential and starts nothing.
        confirmDelete(settings, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(SAMPLE_CREDENTIAL, PreferencesInteractor.loadCredentials(app).toString())
        assertNull(shadowOf(settings).nextStartedActivity)

        settingsRow(settings, R.string.settings_transfer_credential).findViewById<View>(R.id.settings_item_button).performClick()
        assertEquals(CredentialTransferRequestView::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)

        // Clicks the privacy row's text and returns the intent it started.
        val policy = { settingsRow(settings, R.string.settings_privacy_policy).findViewById<View>(R.id.settings_item_text).performClick()
            shadowOf(settings).nextStartedActivity }
        val url = Uri.parse("https://policy.example/4970")
        // With no custom-tabs service installed, the click yields a plain VIEW intent with no
        // session extra.
        val browserIntent = policy()
        assertEquals(Intent.ACTION_VIEW, browserIntent.action)
        assertEquals(url, browserIntent.data)
        assertFalse(browserIntent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // After a https browser activity and a custom-tabs service are registered, the same click
        // yields an intent that carries the session extra.
        val pm = shadowOf(app.packageManager)
        val browser = ComponentName("org.browser", "org.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        val tabs = ComponentName("org.browser", "org.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        val tab = policy()
        assertEquals(url, tab.data)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // Toggling the switch applies night mode at once and saves the Dark state.
        settingsRow(settings, R.string.settings_dark_mode_label).findViewById<Switch>(R.id.settings_item_switch).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(DarkModeState.Dark, PreferencesInteractor.isDarkMode(app))
    }

    @Test
    fun recycledRowKeepsNothingOfTheRowsBefore() {
        val settings = Robolectric.buildActivity(SettingsScreenView::class.java).setup().get()
        val actions = mutableListOf<String>()
        // Each item's action records its text, so any action run during binding shows up in
        // actions.
        fun item(type: SettingsItemType, text: String, flag: Boolean? = null, button: Int? = null) =
            SettingsItem(type, text, R.drawable.ic_key, flag, { actions.add(text) }, button, null)
        val items = arrayListOf(item(SettingsItemType.Boolean, "on", true), item(SettingsItemType.Boolean, "off", false),
            item(SettingsItemType.Credential, "selected", true, R.drawable.ic_cross), item(SettingsItemType.Header, "header"),
            SettingsItem(SettingsItemType.Text, "text", null, null, null, null, null))
        val adapter = SettingsRecycler(settings, items)
        val holder = adapter.onCreateViewHolder(settings.findViewById(R.id.settings_recycler), 0)
        // One holder is bound to every item in turn, as recycling would do. Binding must not run
        // any action.
        items.indices.forEach { adapter.onBindViewHolder(holder, it) }
        assertEquals(emptyList<String>(), actions)

        // A fresh holder bound only to the Text item is the reference. If the recycled holder
        // looks the same in visibilities, background, height, text size, style and listeners, then
        // binding a Text item resets everything the earlier items set.
        val fresh = adapter.onCreateViewHolder(settings.findViewById(R.id.settings_recycler), 0).also { adapter.onBindViewHolder(it, 4) }
        val look = { h: ViewHolder -> listOf(h.itemBool.visibility, h.itemBtn.visibility, h.itemIcon.visibility,
            h.base.background, h.base.layoutParams.height, h.itemText.textSize, h.itemText.typeface?.style ?: 0,
            h.itemText.hasOnClickListeners(), h.itemBtn.hasOnClickListeners(), h.itemIcon.hasOnClickListeners()) }
        assertEquals(look(fresh), look(holder))
    }

    @Test
    fun watchSyncRunsWithoutItsHostAndLogsTheOutcome() {
        // Reads every message logged under the interactor's tag.
        val logs = { ShadowLog.getLogsForTag(DataTransferInteractor.tag).map { it.msg } }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With no credential stored, the transfer logs only this message and returns.
        assertEquals(listOf("Credential is not stored, returning"), logs())

        PreferencesInteractor.addNewCredential(app, SAMPLE_CREDENTIAL)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With a credential stored, the credential_store transfer is attempted and fails; its log
        // line is written asynchronously, hence the wait.
        waitUntil { logs().any { it.startsWith("credential_store failed to transfer: 17:") } }
        val settings = Robolectric.buildActivity(SettingsScreenView::class.java).setup().get()
        // Toggling background mode starts a transfer of background_mode, which fails with the same
        // prefix.
        settingsRow(settings, R.string.settings_background_mode_label).findViewById<Switch>(R.id.settings_item_switch).performClick()
        waitUntil { logs().any { it.startsWith("background_mode failed to transfer: 17:") } }
    }
}
