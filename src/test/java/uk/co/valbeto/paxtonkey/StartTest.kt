/*
 * Robolectric tests of how the app starts. With Bluetooth on and a stored credential, MainActivity
 * shows the ready banner, green base, ready hand icon and five menu items, and starts no other
 * screen. Once the credential is removed, a freshly built MainActivity starts WelcomeView instead.
 * A second test opens every activity that the manifest declares.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.view.MainActivity
import uk.co.valbeto.paxtonkey.view.WelcomeView

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsReadyHomeWithMenuOrOpensWelcomeWithoutCredential() {
        val app = RuntimeEnvironment.getApplication()
        // Set before setup, so the activity sees an enabled adapter from its first lifecycle call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        PreferencesInteractor.addNewCredential(app, "0a1b2c3d-0000-1111-2222-333344445555")

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.home_screen_ready_banner_text),
            home.findViewById<TextView>(R.id.home_banner_text_indicator).text.toString())
        assertEquals(app.getColor(R.color.valbeto_green),
            (home.findViewById<ConstraintLayout>(R.id.banner_base).background as ColorDrawable).color)
        assertEquals(R.drawable.ic_activated_ready_hand,
            shadowOf(home.findViewById<ImageView>(R.id.home_hand_icon).drawable).createdFromResId)
        // The PopupMenu only supplies an empty Menu, which onCreateOptionsMenu then fills.
        val menu = PopupMenu(home, null).menu.also { home.onCreateOptionsMenu(it) }
        assertEquals(listOf(app.getString(R.string.home_screen_menu_settings), "Home States",
            "Registration Failure", "Transfer Failure", "Registration"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Null means the home screen started no other activity.
        assertNull(shadowOf(home).nextStartedActivity)

        // The stored credential outlives the first activity, so it must be removed before the
        // second one is built and reads it during setup.
        PreferencesInteractor.removeCredential(app)
        val welcome = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(WelcomeView::class.java.name, shadowOf(welcome).nextStartedActivity.component?.className)
    }

    @Test
    fun everyActivityOfTheManifestOpens() {
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities
        // Pins the manifest's activity count, so adding or removing an activity fails here until
        // this number changes.
        assertEquals(18, declared.size)
        // The link screens read the link they were opened by.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/key"))
        // Each activity is created, started and resumed with the same link intent, and any that
        // throws fails the test.
        for (activity in declared) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(activity.name) as Class<Activity>, link).setup()
        }
    }
}
