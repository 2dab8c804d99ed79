/*
 * The app's host for a run by hand (not a test): Robolectric stands in for the phone. It starts the
 * registration and mail stand-ins of this folder, turns Bluetooth on, launches the launcher activity
 * that the manifest names, as a phone's launcher would, and prints the text each screen that opens
 * shows. Run it with: mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val registration = RegistrationServerStub().apply { start() }
        val mail = MailServiceStub(File("target/stub-mail").apply { mkdirs() }).apply { start() }
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(intent.component!!.className) as Class<out Activity>
                val activity = Robolectric.buildActivity(screen, intent).setup().get()
                println("== ${screen.simpleName}: ${activity.title}")
                printTexts(activity.window.decorView)
                intent = shadowOf(activity).nextStartedActivity
            }
        } finally {
            mail.stop()
            registration.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
