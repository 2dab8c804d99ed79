package uk.co.valbeto.paxtonkey

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.shadows.ShadowProcess
import uk.co.valbeto.paxtonkey.entity.BluetoothState
import uk.co.valbeto.paxtonkey.presenter.CommunicationPresenter
import uk.co.valbeto.paxtonkey.service.BackgroundService

/**
 * The tests' Application (the app has none of its own): each test starts as a new process would.
 * Robolectric destroys no activity between tests, and AppCompat would recreate those left behind, on
 * windows that are gone, at the next night mode change. The app's process is this JVM, whose pid
 * Process.myPid() gives, as the logcat stand-in marks the app's lines with it.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").let {
            it.isAccessible = true
            (it.get(null) as MutableCollection<*>).clear()
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        BackgroundService.currentlyRunning = null
        CommunicationPresenter.currentState = BluetoothState.Ready
    }
}
