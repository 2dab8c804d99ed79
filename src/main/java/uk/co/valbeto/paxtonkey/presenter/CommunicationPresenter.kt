package uk.co.valbeto.paxtonkey.presenter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import uk.co.valbeto.paxtonkey.contract.CommunicationContract
import uk.co.valbeto.paxtonkey.contract.CredentialContract
import uk.co.valbeto.paxtonkey.entity.BluetoothState
import uk.co.valbeto.paxtonkey.entity.BluetoothUuid
import uk.co.valbeto.paxtonkey.entity.DoorStatus
import uk.co.valbeto.paxtonkey.entity.HomeStatus
import uk.co.valbeto.paxtonkey.entity.VerificationState
import uk.co.valbeto.paxtonkey.interactor.BluetoothInteractor
import uk.co.valbeto.paxtonkey.interactor.NotificationInteractor
import uk.co.valbeto.paxtonkey.interactor.P10CredentialInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.interactor.VerificationInteractor

/**
 * Runs the exchange with a door reader: advertising, the challenge (randA) answered with a token,
 * and the door status the reader writes back, shown on the home banner or as a notification.
 */
object CommunicationPresenter {

    private const val tag = "CommunicationPresenter"

    /**
     * True while MainActivity is in front. The access notification is only posted when it is not.
     */
    var appActive = false

    var currentState = BluetoothState.Ready

    /**
     * True while advertising with the force-open header.
     */
    var isForceAdvertising = false

    /**
     * Runs the reset from forced back to normal advertising that MainActivity posts.
     */
    val forceAdvertisingResetHandler = Handler(Looper.getMainLooper())

    /**
     * Shows a HomeStatus on the home banner. Set by MainActivity.
     */
    var homeStatusUpdate: ((HomeStatus) -> Unit)? = null

    private val communication: CommunicationContract = BluetoothInteractor()
    private val credentialToken: CredentialContract = P10CredentialInteractor()

    /**
     * The application context, kept for the reader's callbacks (credential, keyguard and
     * notifications).
     */
    private var appContext: Context? = null

    /**
     * The application context the adapter state receiver is registered with, so it is registered
     * once.
     */
    private var receiverContext: Context? = null

    /**
     * Follows the adapter turning off and on.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_OFF -> {
                    // The server and advertising are gone with the adapter; closing them here
                    // makes the next start open them again.
                    stopAdvertising()
                    bluetoothOff()
                }
                BluetoothAdapter.STATE_ON -> {
                    currentState = BluetoothState.Ready
                    homeStatusUpdate?.invoke(HomeStatus.Ready)
                    startAdvertising(context, false)
                }
            }
        }
    }

    /**
     * Follows the adapter from now on and starts normal advertising, or shows that Bluetooth is
     * off.
     */
    fun setupBluetooth(ctx: Context) {
        val applicationContext = ctx.applicationContext
        if (receiverContext != applicationContext) {
            applicationContext.registerReceiver(
                adapterStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            receiverContext = applicationContext
        }
        startAdvertising(ctx, false)
    }

    /**
     * Advertises, with the force-open header when forceOpen is set. The interactor's low power
     * mode is used while the app is not in front.
     */
    fun startAdvertising(ctx: Context, forceOpen: Boolean) {
        val applicationContext = ctx.applicationContext
        appContext = applicationContext
        // The advertiser throws when asked to start while the adapter is off.
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
            bluetoothOff()
            return
        }
        isForceAdvertising = forceOpen
        if (communication.startAdvertising(applicationContext, forceOpen, !appActive)) {
            currentState = BluetoothState.Advertising
        } else {
            Log.e(tag, "Advertising could not be started")
            isForceAdvertising = false
            currentState = BluetoothState.Error
            homeStatusUpdate?.invoke(HomeStatus.Error)
        }
    }

    /**
     * Stops advertising and closes the GATT server.
     */
    fun stopAdvertising() {
        communication.stopAdvertising()
        isForceAdvertising = false
        if (currentState != BluetoothState.Off) {
            currentState = BluetoothState.AdvertsStopped
        }
    }

    fun connectionStarted() {
        currentState = BluetoothState.Connected
    }

    fun connectionDropped() {
        currentState = BluetoothState.Advertising
    }

    /**
     * A reader wrote to a characteristic: randA to the challenge, or a DoorStatus byte to the
     * status.
     */
    fun onWriteCharacteristic(characteristic: BluetoothGattCharacteristic) {
        when (characteristic.uuid) {
            BluetoothUuid.ChallengeCharacteristic.uuid -> challengeReceived(characteristic.value)
            BluetoothUuid.StatusCharacteristic.uuid -> statusReceived(characteristic.value)
            else -> Log.e(tag, "Write to an unknown characteristic: ${characteristic.uuid}")
        }
    }

    private fun bluetoothOff() {
        currentState = BluetoothState.Off
        homeStatusUpdate?.invoke(HomeStatus.BluetoothOff)
    }

    /**
     * Answers the challenge with the token of the stored credential. The token's first byte tells
     * the reader whether the user is verified: the phone has a screen lock and is unlocked.
     */
    private fun challengeReceived(randA: ByteArray) {
        val ctx = appContext ?: return
        val credential = PreferencesInteractor.loadCredentials(ctx)
        if (credential == null) {
            Log.e(tag, "Challenge received without a stored credential")
            return
        }
        currentState = BluetoothState.Verifying
        val verificationState = when {
            !VerificationInteractor.hasScreenLock(ctx) -> {
                currentState = BluetoothState.NoLock
                homeStatusUpdate?.invoke(HomeStatus.NoLockVerification)
                NotificationInteractor.sendNoLockNotification(ctx)
                VerificationState.VerificationNotAvailable
            }
            VerificationInteractor.phoneUnlocked(ctx) -> {
                currentState = BluetoothState.Verified
                VerificationState.Verified
            }
            else -> VerificationState.VerificationFailed
        }
        val token = credentialToken.generateToken(verificationState.flag, credential, randA)
        // generateToken returns an empty array when it fails.
        if (token.isEmpty() || !communication.notifyTokenGenerated(token)) {
            Log.e(tag, "Token could not be sent")
            currentState = BluetoothState.Error
            homeStatusUpdate?.invoke(HomeStatus.Error)
        }
    }

    /**
     * Shows the door status the reader decided. Anything but a single known byte is an error.
     */
    private fun statusReceived(value: ByteArray) {
        currentState = BluetoothState.ResultReceived
        val ctx = appContext ?: return
        val status = value.singleOrNull()?.let { byte -> DoorStatus.values().find { it.data == byte } }
        when (status) {
            DoorStatus.AccessGranted -> {
                homeStatusUpdate?.invoke(HomeStatus.AccessGranted)
                if (!appActive) {
                    NotificationInteractor.sendAccessNotification(ctx, HomeStatus.AccessGranted)
                }
            }
            DoorStatus.AccessDenied -> homeStatusUpdate?.invoke(HomeStatus.AccessDenied)
            DoorStatus.VerificationRequired -> {
                if (VerificationInteractor.shouldVerify()) {
                    NotificationInteractor.sendVerificationNotification(ctx)
                }
            }
            else -> {
                Log.e(tag, "Door status not usable: ${value.joinToString { "%02x".format(it) }}")
                currentState = BluetoothState.Error
                homeStatusUpdate?.invoke(HomeStatus.Error)
            }
        }
    }
}
