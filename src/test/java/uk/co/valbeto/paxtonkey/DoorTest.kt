/*
 * Robolectric tests that drive CommunicationPresenter through MainActivity, with DoorReaderStub
 * presenting the phone as a door reader. They check the home banner for granted, denied, error,
 * no-lock and Bluetooth-off, and the service-data header byte while forced open. They also check
 * the notification posted when verification is needed or the app is paused. CommunicationPresenter
 * is a singleton object, so setUp first stops advertising to clear state left by an earlier test.
 * It then stores the credential, enables the adapter and marks the device secure.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseSettings
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.EnumMap
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.DoorReaderGattShadow
import stubs.DoorReaderStub
import uk.co.valbeto.paxtonkey.entity.BluetoothUuid
import uk.co.valbeto.paxtonkey.entity.HomeStatus
import uk.co.valbeto.paxtonkey.entity.SettingsKey
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonkey.service.BackgroundService
import uk.co.valbeto.paxtonkey.view.MainActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DoorReaderGattShadow::class])
class DoorTest {
    /**
     * The credential setUp stores; a stub built with it answers as the enrolled user.
     */
    private val credential = UUID.fromString("3f2a9c1e-7b4d-4e8a-9c2f-1d5e6b7a8c90")
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use takes the shadow of the current adapter and keyguard.
     */
    private val adapter get() = shadowOf(BluetoothAdapter.getDefaultAdapter())
    private val keyguard get() = shadowOf(ctx.getSystemService(KeyguardManager::class.java))

    @Before
    fun setUp() {
        // Clears isForceAdvertising and closes any server left open by an earlier test.
        CommunicationPresenter.stopAdvertising()
        PreferencesInteractor.addNewCredential(ctx, credential.toString())
        adapter.setEnabled(true)
        // A secure, unlocked device is the default; verificationFollowsTheScreenLock changes it to
        // reach the locked and no-lock cases.
        keyguard.setIsDeviceSecure(true)
    }

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun assertBanner(activity: Activity, status: HomeStatus) = assertEquals(
        ctx.getString(status.bannerText),
        activity.findViewById<TextView>(R.id.home_banner_text_indicator).text.toString()
    )

    private fun notificationTitles() =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * Expects exactly one advertisement, including after the switch to forced and back. It returns
     * the first service-data byte under the Service UUID: 0x00 for normal advertising and 0x01 for
     * forced.
     */
    private fun header(): Int {
        val advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser)
        assertEquals(1, advertiser.advertisementRequestCount)
        return advertiser.lastAdvertisingData.serviceData[ParcelUuid(BluetoothUuid.Service.uuid)]!![0].toInt()
    }

    /**
     * The shadow adapter is enabled before the broadcast because startAdvertising checks
     * isEnabled. If the order were reversed, STATE_ON would find the adapter off and show
     * BluetoothOff instead of advertising.
     */
    private fun adapterState(state: Int) {
        adapter.setEnabled(state == BluetoothAdapter.STATE_ON)
        ctx.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readerOpensDoorWithTheAppsToken() {
        val activity = home().get()
        DoorReaderStub(credential).presentPhone()
        assertBanner(activity, HomeStatus.AccessGranted)
    }

    @Test
    fun tappingBannerForcesOpenFor20Seconds() {
        val activity = home().get()
        // The tap switches the header to forced. The reset MainActivity posts has not run after 19
        // seconds and has run at 20, which also clears isForceAdvertising.
        assertEquals(0x00, header())
        activity.findViewById<View>(R.id.banner_base).performClick()
        assertEquals(0x01, header())
        assertTrue(CommunicationPresenter.isForceAdvertising)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(0x01, header())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0x00, header())
        assertFalse(CommunicationPresenter.isForceAdvertising)
    }

    @Test
    fun otherCredentialIsDeniedAndBadStatusIsAnError() {
        val activity = home().get()
        // A token from a different credential is expected to be denied by the reader.
        DoorReaderStub(UUID.fromString("0b7e4d2c-91a3-4f6e-8d5b-2c4a6e8f0a1b")).presentPhone()
        assertBanner(activity, HomeStatus.AccessDenied)
        // An empty status has no single byte, so statusReceived matches no DoorStatus and shows
        // Error.
        DoorReaderStub(credential).presentPhone(byteArrayOf())
        assertBanner(activity, HomeStatus.Error)
    }

    @Test
    fun verificationFollowsTheScreenLock() {
        val activity = home().get()
        // Secure and unlocked answers as Verified, so a reader that demands verification still
        // grants access.
        DoorReaderStub(credential, requireVerified = true).presentPhone()
        assertBanner(activity, HomeStatus.AccessGranted)

        // Locked answers VerificationFailed; the reader asks for verification and the verification
        // notification is posted.
        keyguard.setKeyguardLocked(true)
        DoorReaderStub(credential, requireVerified = true).presentPhone()
        assertEquals(listOf(ctx.getString(R.string.verification_notification_title)), notificationTitles())

        // Without a screen lock, challengeReceived shows NoLockVerification and posts the no-lock
        // notification.
        keyguard.setIsDeviceSecure(false)
        keyguard.setKeyguardLocked(false)
        DoorReaderStub(credential, requireVerified = true).presentPhone()
        assertBanner(activity, HomeStatus.NoLockVerification)
        assertTrue(notificationTitles().contains(ctx.getString(R.string.no_lock_dialog_title)))
    }

    @Test
    fun pausedAppPostsAccessNotification() {
        PreferencesInteractor.saveSettings(
            ctx, EnumMap<SettingsKey, Any>(SettingsKey::class.java).apply { put(SettingsKey.Background, true) }
        )
        // Pausing leaves appActive false. The service restart below then advertises in low power
        // mode, and a granted door posts the access notification.
        home().pause()
        Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 0)
        assertEquals("Advertising started with ${AdvertiseSettings.ADVERTISE_MODE_LOW_POWER}",
            ShadowLog.getLogsForTag("BluetoothInteractor").map { it.msg }.last { it.startsWith("Advertising started") })
        DoorReaderStub(credential).presentPhone()
        assertTrue(notificationTitles().contains(ctx.getString(R.string.access_granted_notification_title)))
    }

    @Test
    fun bannerFollowsTheAdapter() {
        // With the adapter off before home opens, startAdvertising shows BluetoothOff at once.
        adapter.setEnabled(false)
        val activity = home().get()
        assertBanner(activity, HomeStatus.BluetoothOff)

        // STATE_ON shows Ready and advertises again, so the next reader gets an answer.
        adapterState(BluetoothAdapter.STATE_ON)
        assertBanner(activity, HomeStatus.Ready)
        DoorReaderStub(credential).presentPhone()
        assertBanner(activity, HomeStatus.AccessGranted)

        // STATE_OFF stops advertising and shows BluetoothOff.
        adapterState(BluetoothAdapter.STATE_OFF)
        assertBanner(activity, HomeStatus.BluetoothOff)
    }
}
