package uk.co.valbeto.paxtonkey.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.interactor.NotificationInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonkey.view.MainActivity

/**
 * A foreground service to run the bluetooth connection in the background.
 */
class BackgroundService: Service() {
    /**
     * companion is used to store a unique ID for the service - forcing this to be a singular Service
     * at a time.
     */
    companion object {
        const val serviceId = 5683996
        var currentlyRunning: BackgroundService? = null
    }

    private val channelId = "valbeto_key_foreground_channel"
    private val tag = "BackgroundService"

    // We don't provide binding, so return null
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        // A null reference means the teardown below has already run, so the background-ended
        // notification is sent at most once.
        if (currentlyRunning == null) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // STOP_FOREGROUND_REMOVE exists only from API 24, hence the version guard.
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        stopSelf()
        Log.d(tag, "Destroyed service")
        // The ended notice is shown only when the user opted into background mode.
        if(PreferencesInteractor.isBackgroundMode(this)) {
            NotificationInteractor.sendBackgroundEnded(this)
        }
        currentlyRunning = null
    }

    /** The service is starting, due to a call to startService() */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If background service is already running then don't worry about this
        if(currentlyRunning == this) return START_STICKY
        // This is set before setup so that onDestroy and repeated starts can see the service as
        // running.
        currentlyRunning = this

        // Any earlier "background ended" notice is cleared before the foreground notification is
        // posted.
        NotificationInteractor.clearBackgroundEndedNotification(this)

        // startForeground must run promptly after a foreground service start or the system stops
        // the app.
        sendNotification()

        // Advertising is stopped before Bluetooth setup is rerun from the service context.
        CommunicationPresenter.stopAdvertising()
        CommunicationPresenter.setupBluetooth(this)

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY
    }

    /**
     * Checks to see whether the service notification is currently showing, if it isn't then it will
     * send it.
     */
    fun checkServiceNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        var shouldReNotify = true
        // activeNotifications lists only this app's posted notifications; a match on serviceId
        // means the foreground notice is still up.
        for (notif in manager.activeNotifications) {
            if (notif.id == serviceId) {
                shouldReNotify = false
                break
            }
        }

        if (shouldReNotify) {
            sendNotification()
        }
    }

    /**
     * Creates a notification channel and sends the notification.
     */
    private fun sendNotification() {
        // On API 26+ the channel must exist before startForeground posts to it.
        startNotificationChannel()
        startForeground(serviceId, getNotification())
    }

    /**
     * Creates a notification for the foreground service
     *
     * @return A notification, fully built.
     */
    private fun getNotification(): Notification {
        val title = getString(R.string.foreground_notification_title)
        val description = getString(R.string.foreground_notification_description)

        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), 0)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setColor(getColor(R.color.valbeto_green))
            .setContentTitle(title)
            .setContentText(description)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        Log.d(tag, "Notification built")
        return builder.build()
    }

    /**
     * Creates a notification channel for things to run in the background.
     */
    private fun startNotificationChannel() {
        // Notification channels only exist from API 26; earlier versions use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val name = getString(R.string.foreground_channel_name)
        val descripton = getString(R.string.foreground_channel_desc)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelId, name, importance)
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        mChannel.description = descripton
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Recreating an existing channel keeps the user-set importance, so repeated calls are
        // harmless.
        notificationManager.createNotificationChannel(mChannel)
    }
}
