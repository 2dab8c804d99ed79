package uk.co.valbeto.paxtonkey.interactor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HomeStatus
import uk.co.valbeto.paxtonkey.view.MainActivity

/** Interactor to handle the notifications sent to the phone. **/
object NotificationInteractor {

    private const val tag = "NotificationInteractor"

    /**
     * Every notification is posted to this one channel, so its importance and lock-screen
     * visibility apply to all of them.
     */
    private const val CHANNEL_ID = "access_notifications"

    /**
     * Each kind has its own ID. Posting again replaces the earlier notification of that kind, and
     * cancelling one kind leaves the others in place.
     */
    private const val verificationNotificationId = 5679645
    private const val accessNotificationId = 5679644

    /**
     * In milliseconds. The verification and no-lock notifications dismiss themselves after 15
     * seconds.
     */
    private const val verificationTimeout = 15000L
    private const val noLockNotificationId = 5679646

    private const val backgroundModeStoppedId = 5679647

    /**
     * Sends a notification to inform the user of the home access system state.
     * @param ctx The context in which the phone is operating
     * @param accessState The HomeStatus enum describing the state of the access
     * @return True if the notification was posted successfully
     */
    fun sendAccessNotification(ctx: Context, accessState: HomeStatus): Boolean {
        // This runs before every post because on API 26+ a notification sent to a channel that
        // does not exist is not shown. Creating a channel that already exists changes nothing
        // harmful.
        createNotificationChannel(ctx)
        val title: String
        val description: String
        val smallIcon: Int
        val notificationBuilder: NotificationCompat.Builder
        val intent: PendingIntent
        // Only AccessGranted produces a notification. Every other state logs an error and returns
        // false without posting anything.
        when (accessState) {
            HomeStatus.AccessGranted -> {
                title = ctx.getString(R.string.access_granted_notification_title)
                smallIcon = R.drawable.ic_notification_icon
                when (accessState) {
                    HomeStatus.AccessGranted -> description = ctx.getString(R.string.access_granted_notification_description)
                    else -> {
                        Log.e(tag, "Invalid access state")
                        return false
                    }
                }
                // Every method here builds the same intent with request code 0. The system
                // therefore hands back one shared PendingIntent that opens MainActivity.
                intent = PendingIntent.getActivity(
                    ctx, 0, Intent(ctx, MainActivity::class.java), 0
                )
                // PRIORITY_HIGH applies on devices below API 26, which have no channels. On newer
                // devices the channel importance decides instead.
                notificationBuilder =
                    NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(smallIcon)
                        .setColor(ctx.getColor(R.color.valbeto_green))
                        .setContentTitle(title)
                        .setContentText(description)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(intent)
                with(NotificationManagerCompat.from(ctx)) {
                    notify(accessNotificationId, notificationBuilder.build())
                }
                return true
            }
            else -> {
                Log.e(tag, "Invalid access state")
                return false
            }
        }
    }

    /**
     * A method to send a notification to the user explaining that the background service has ended
     * @param ctx The context in which to use the notification service
     */
    fun sendBackgroundEnded(ctx: Context) {
        createNotificationChannel(ctx)
        val title: String
        val description: String
        val smallIcon: Int
        val notificationBuilder: NotificationCompat.Builder
        val intent: PendingIntent

        title = ctx.getString(R.string.foreground_service_ended_title)
        description = ctx.getString(R.string.foreground_service_ended_body)
        smallIcon = R.drawable.ic_notification_icon
        intent = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java), 0
        )
        notificationBuilder =
            NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setColor(ctx.getColor(R.color.valbeto_green))
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent)
        with(NotificationManagerCompat.from(ctx)) {
            notify(backgroundModeStoppedId, notificationBuilder.build())
        }
    }

    /**
     * A method to send a notification to the user as there is no lock selected to be used
     * @param ctx The context in which to use the notification service
     */
    fun sendNoLockNotification(ctx: Context) {
        createNotificationChannel(ctx)
        val title: String
        val description: String
        val smallIcon: Int
        val notificationBuilder: NotificationCompat.Builder
        val intent: PendingIntent

        title = ctx.getString(R.string.no_lock_dialog_title)
        description = ctx.getString(R.string.no_lock_dialog_body)
        smallIcon = R.drawable.ic_notification_icon
        intent = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java), 0
        )
        notificationBuilder =
            NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setColor(ctx.getColor(R.color.valbeto_green))
                .setContentTitle(title)
                .setContentText(description).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent).setTimeoutAfter(verificationTimeout)
        with(NotificationManagerCompat.from(ctx)) {
            notify(noLockNotificationId, notificationBuilder.build())
        }
    }

    /**
     * Sends a notification to explain to the user what is happening when the system is verifying
     * the entry of the user to the home.
     * @param ctx The context in which the phone is operating
     */
    fun sendVerificationNotification(ctx: Context) {
        createNotificationChannel(ctx)
        val title: String
        val description: String
        val smallIcon: Int
        val notificationBuilder: NotificationCompat.Builder
        val intent: PendingIntent

        title = ctx.getString(R.string.verification_notification_title)
        description = ctx.getString(R.string.verification_notification_description)
        smallIcon = R.drawable.ic_notification_icon
        intent = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java), 0
        )

        notificationBuilder =
            NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setColor(ctx.getColor(R.color.valbeto_green))
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(intent).setTimeoutAfter(verificationTimeout)

        with(NotificationManagerCompat.from(ctx)) {
            notify(verificationNotificationId, notificationBuilder.build())
        }
    }

    /**
     * Dismisses the notification about the user verification
     *  @param ctx The context in which the phone is operating
     */
    fun dismissVerificationNotification(ctx: Context) {
        // Cancelling an ID that has nothing posted does nothing, so this can be called whether or
        // not the notification is showing.
        with(NotificationManagerCompat.from(ctx)) {
            cancel(verificationNotificationId)
        }
    }

    /**
     * Clear the notification that the background service ended.
     * @param ctx The context in which to clear the notification
     */
    fun clearBackgroundEndedNotification(ctx: Context) {
        with(NotificationManagerCompat.from(ctx)) {
            cancel(backgroundModeStoppedId)
        }
    }

    /**
     * Remove all the notifications sent from the app.
     * @param ctx The context in which the phone is operating
     */
    fun removeNotifications(ctx: Context) {
        // Any new notification ID must be added here as well, or its notification stays up after
        // this call.
        with(NotificationManagerCompat.from(ctx)) {
            cancel(verificationNotificationId)
            cancel(accessNotificationId)
            cancel(noLockNotificationId)
            cancel(backgroundModeStoppedId)
        }
    }

    /**
     * A function which creates the notification channels.
     * @param ctx The context in which notification channels need to be created
     */
    private fun createNotificationChannel(ctx: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = ctx.getString(R.string.channel_name)
            val descriptionText = ctx.getString(R.string.channel_description)
            // Once the channel exists the user's settings take precedence. Changing the importance
            // here does not affect installs that have already created the channel.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                // The full title and text are shown on a locked screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
