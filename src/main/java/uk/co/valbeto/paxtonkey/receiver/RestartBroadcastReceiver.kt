package uk.co.valbeto.paxtonkey.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.service.BackgroundService

/**
 * Starts the background service again after the phone boots, when the user chose background mode.
 * It stays disabled in the manifest until MainActivity enables it.
 */
class RestartBroadcastReceiver : BroadcastReceiver() {

    private val tag = "RestartBroadcastReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        if (BackgroundService.currentlyRunning == null && PreferencesInteractor.isBackgroundMode(context)) {
            val serviceIntent = Intent(context, BackgroundService::class.java)
            // From Android O a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(tag, "Starting foreground")
                context.startForegroundService(serviceIntent)
            } else {
                Log.d(tag, "Starting service")
                context.startService(serviceIntent)
            }
        }
    }
}
