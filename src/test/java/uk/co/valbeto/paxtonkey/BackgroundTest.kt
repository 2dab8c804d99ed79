/*
 * Robolectric tests of background mode. They cover the settings switch that saves the mode and
 * asks for BackgroundService, the foreground notification the service posts and clears, and the
 * notice shown when the system ends the service. They also cover the dialog shown when
 * notifications are off, and the boot receiver and MainActivity starting the service only once the
 * mode is saved. Robolectric records service starts without running them, so each test builds the
 * service itself and runs startCommand on it.
 */
package uk.co.valbeto.paxtonkey

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.co.valbeto.paxtonkey.entity.*
import uk.co.valbeto.paxtonkey.interactor.*
import uk.co.valbeto.paxtonkey.receiver.RestartBroadcastReceiver
import uk.co.valbeto.paxtonkey.service.BackgroundService
import uk.co.valbeto.paxtonkey.view.*

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    // Each test reads what was posted through this shadow of the notification manager.
    private val nm = shadowOf(manager)

    // The titles of all notifications now posted, so a test can compare them as a list of strings.
    private fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    // Takes the next recorded service start off the shadow's queue, or null when there is none. A
    // start read here is not seen again.
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    private fun backgroundSwitch(settings: SettingsScreenView) =
        settingsRow(settings, R.string.settings_background_mode_label).findViewById<Switch>(R.id.settings_item_switch)

    @Test
    fun settingsSwitchRunsTheForegroundServiceAndStopsIt() {
        // With notifications enabled, the click turns the mode on and requests the service without
        // showing any dialog.
        val switch = backgroundSwitch(Robolectric.buildActivity(SettingsScreenView::class.java).setup().get())
        switch.performClick()
        assertTrue(PreferencesInteractor.isBackgroundMode(app))
        assertEquals(BackgroundService::class.java.name, startedService())
        assertNull(ShadowDialog.getLatestDialog())

        // The requested start is not run, so the test creates and starts the service itself. It
        // then expects exactly one notification, the foreground one under serviceId.
        val service = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 0).get()
        assertEquals(BackgroundService.serviceId, shadowOf(service).lastForegroundNotificationId)
        assertEquals(listOf(app.getString(R.string.foreground_notification_title)), titles())

        // The second click turns the mode off, and the service must stop itself and leave no
        // notification behind.
        switch.performClick()
        assertFalse(PreferencesInteractor.isBackgroundMode(app))
        assertNull(BackgroundService.currentlyRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun serviceEndedBySystemNotifiesAndLostNoticeIsPostedAgain() {
        saveSettingValue(SettingsKey.Background, true)
        val service = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 0)
        // Clearing the foreground notification first means the title asserted below must have been
        // posted again by opening the settings screen.
        manager.cancelAll()
        Robolectric.buildActivity(SettingsScreenView::class.java).setup()
        assertEquals(listOf(app.getString(R.string.foreground_notification_title)), titles())

        // Destroying the service without the switch stands for the system ending it: the ended
        // notice replaces the foreground one until the service is started again.
        service.destroy()
        assertNull(BackgroundService.currentlyRunning)
        assertEquals(listOf(app.getString(R.string.foreground_service_ended_title)), titles())
        Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 0)
        assertEquals(listOf(app.getString(R.string.foreground_notification_title)), titles())
    }

    @Test
    fun notificationsOffAsksToEnableThem() {
        nm.setNotificationsEnabled(false)
        val settings = Robolectric.buildActivity(SettingsScreenView::class.java).setup().get()
        val switch = backgroundSwitch(settings)
        // Clicks the switch, expects the dialog to be showing, presses the given button, then
        // idles the main looper so work posted by the button runs.
        val answer = { button: Int ->
            switch.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Accepting still turns the mode on and starts the service, and opens this package's
        // notification settings page.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PreferencesInteractor.isBackgroundMode(app))
        assertEquals(BackgroundService::class.java.name, startedService())
        val page = shadowOf(settings).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", page.action)
        assertEquals(app.packageName, page.getStringExtra("android.provider.extra.APP_PACKAGE"))

        // Returns the switch to off, so that the click inside answer turns it on and asks again.
        switch.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.notifications_disabled_toast_warning), ShadowToast.getTextOfLatestToast())
        // Declining shows the warning toast and opens no page.
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun bootAndHomeStartTheServiceOnlyInBackgroundMode() {
        PreferencesInteractor.addNewCredential(app, SAMPLE_CREDENTIAL)
        // Opening MainActivity must enable the boot receiver.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, RestartBroadcastReceiver::class.java)))
        // Sends the boot broadcast, lets the receiver run, and gives back the service it started,
        // or null.
        val boot = {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            startedService()
        }
        // Background mode is not saved yet, so boot starts nothing.
        assertNull(boot())

        saveSettingValue(SettingsKey.Background, true)
        // Each start is taken off the queue, so the one checked after MainActivity opens again
        // comes from MainActivity and not from the boot.
        assertEquals(BackgroundService::class.java.name, boot())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(BackgroundService::class.java.name, startedService())
    }
}
