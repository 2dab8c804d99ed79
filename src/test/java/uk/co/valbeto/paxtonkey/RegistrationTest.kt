/*
 * Walks the registration and migration flows end to end under Robolectric against a
 * RegistrationServerStub. JUnit creates the stub with each new test instance, starts it before the
 * test and stops it after. Links are resolved through the package manager as a browser would
 * resolve them. Each screen change is followed by building the activity from the intent the
 * previous screen started, so every step runs as a real activity: welcome, entry, in-progress and
 * result. Outcomes are checked against stored preferences and against server.registeredDevice,
 * which gives the device uid recorded for a credential, or null. Failures come from a credential
 * registered beforehand, an unknown credential, no network and a stopped server.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.RegistrationServerStub
import uk.co.valbeto.paxtonkey.subview.HexKeyboardUI
import uk.co.valbeto.paxtonkey.interactor.CredentialRegistrationInteractor
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.view.HttpFailureView
import uk.co.valbeto.paxtonkey.view.MainActivity
import uk.co.valbeto.paxtonkey.view.MigrationCompleteView
import uk.co.valbeto.paxtonkey.view.MigrationReviewView
import uk.co.valbeto.paxtonkey.view.MigrationWelcomeView
import uk.co.valbeto.paxtonkey.view.RegistrationCompleteView
import uk.co.valbeto.paxtonkey.view.RegistrationView
import uk.co.valbeto.paxtonkey.view.WelcomeView

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    /**
     * Upper-case credential carried as the whole query of a link; the app stores it lower-cased.
     */
    private val linked = "3F2A9C1E-7B4D-4E8A-9C0F-1D2E3F4A5B6C"
    /**
     * Entered by key presses in one test and pasted in another; it is also upper case.
     */
    private val typed = "0A1B2C3D-4E5F-6789-ABCD-EF0123456789"
    /**
     * Already lower case. Used for the transfer link and for the already-registered failure.
     */
    private val other = "8c4e21d7-5a90-4b36-b1f8-6e2d07c9a3f5"
    private val server = RegistrationServerStub()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    /** Starts the activity the system picks for the link, as the manifest declares it. */
    private fun open(link: String): Activity {
        // The BROWSABLE category limits resolution to activities that accept links from a browser.
        // The resolved name is then set on the intent, so the activity is built with the link as
        // its data.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // !! fails the test if no activity in the manifest handles the link.
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(app, name)).setup().get()
    }

    /** Starts the activity that [from] started last. */
    private fun follow(from: Activity): Activity {
        // nextStartedActivity removes the intent from the queue, so each started activity can be
        // followed only once. If nothing was started, component!! fails.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * performClick returns true only when a click listener ran, so a button with no handler fails
     * the test.
     */
    private fun click(activity: Activity, id: Int) = assertTrue(activity.findViewById<View>(id).performClick())

    private fun getStarted(welcome: Activity): Activity {
        click(welcome, R.id.welcome_get_started_button)
        return follow(welcome)
    }

    /** Presses Register and follows the in-progress screen to the screen it ends on. */
    private fun register(entry: Activity): Activity {
        // Two hops: the entry screen starts the progress screen at once. The progress screen
        // starts the result screen only after the server answers, hence the wait.
        click(entry, R.id.registration_register_button)
        val progress = follow(entry)
        waitUntil { shadowOf(progress).peekNextStartedActivity() != null }
        return follow(progress)
    }

    /**
     * On every complete screen, Finish opens MainActivity and turns background mode on.
     */
    private fun finishOpensHome(complete: Activity) {
        click(complete, R.id.registration_complete_finish_button)
        assertEquals(MainActivity::class.java.name, shadowOf(complete).nextStartedActivity.component!!.className)
        assertTrue(PreferencesInteractor.isBackgroundMode(app))
    }

    /**
     * n is 1-based and maps to the five '-'-separated groups of the credential.
     */
    private fun field(activity: Activity, n: Int): EditText = activity.findViewById(
        listOf(R.id.registration_input_1, R.id.registration_input_2, R.id.registration_input_3,
            R.id.registration_input_4, R.id.registration_input_5)[n - 1])

    /**
     * Empty fields join to "----", as checked in pastesCredentialOnLongPress.
     */
    private fun fields(activity: Activity) = (1..5).joinToString("-") { field(activity, it).text.toString() }

    @Test
    fun registersCredentialFromLink() {
        val welcome = open("https://portal.example/key?$linked")
        assertTrue(welcome is WelcomeView)
        val entry = getStarted(welcome)
        assertTrue(entry is RegistrationView)
        assertEquals(linked, fields(entry))
        // The linked credential must not appear in any log message written while the screens read
        // it.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(linked) })

        val complete = register(entry)
        assertTrue(complete is RegistrationCompleteView)
        assertEquals(linked.lowercase(), PreferencesInteractor.loadPreference(app, "user_credential"))
        val phoneUid = PreferencesInteractor.loadPreference(app, PreferencesInteractor.phoneUidKey)
        // The server has recorded the phone uid that the app keeps in its preferences.
        assertEquals(phoneUid, server.registeredDevice(linked))
        finishOpensHome(complete)
    }

    @Test
    fun hexKeyboardAutoAdvancesDeletesAndCloses() {
        // WelcomeView is built directly, without a link, so every field starts empty.
        val entry = getStarted(Robolectric.buildActivity(WelcomeView::class.java).setup().get())
        val keyboard = entry.findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard)
        // Ordered by digit value, so the position of a character in the hex string picks its key.
        val keyIds = listOf(R.id.keyboard_zero, R.id.keyboard_one, R.id.keyboard_two, R.id.keyboard_three,
            R.id.keyboard_four, R.id.keyboard_five, R.id.keyboard_six, R.id.keyboard_seven, R.id.keyboard_eight,
            R.id.keyboard_nine, R.id.keyboard_a, R.id.keyboard_b, R.id.keyboard_c, R.id.keyboard_d,
            R.id.keyboard_e, R.id.keyboard_f)
        // '<' is backspace and '.' is the finish button. Any other character outside the hex
        // digits gives index -1 and throws.
        fun type(keys: String) = keys.forEach {
            val id = when (it) {
                '<' -> R.id.keyboard_backspace
                '.' -> R.id.keyboard_finish_button
                else -> keyIds["0123456789ABCDEF".indexOf(it)]
            }
            assertTrue(keyboard.findViewById<View>(id).performClick())
        }

        // Focusing a field must bring up the hex keyboard.
        assertTrue(field(entry, 1).requestFocus())
        assertEquals(View.VISIBLE, keyboard.visibility)
        // Twelve keys: the first 8 fill group 1 and focus moves on, the next 4 fill group 2, and
        // focus lands on group 3.
        type("0A1B2C3D4E5F")
        assertEquals("0A1B2C3D-4E5F", fields(entry).take(13))
        assertTrue(field(entry, 3).isFocused)
        type("67<")
        assertEquals("6", field(entry, 3).text.toString())
        // A further backspace moves focus back to group 2.
        type("<")
        assertTrue(field(entry, 2).isFocused)
        field(entry, 3).requestFocus()
        // '.' presses the finish key, which hides the keyboard.
        type("6789.")
        assertEquals(View.GONE, keyboard.visibility)

        // Groups 4 and 5 are still empty, so Register shows the "Input invalid" toast and starts
        // nothing.
        click(entry, R.id.registration_register_button)
        assertEquals("Input invalid", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(entry).nextStartedActivity)

        field(entry, 4).requestFocus()
        // Sixteen keys: 4 fill group 4 and 12 fill group 5, completing the typed credential.
        type("ABCDEF0123456789")
        assertEquals(typed, fields(entry))
        assertTrue(register(entry) is RegistrationCompleteView)
        assertEquals(typed.lowercase(), PreferencesInteractor.loadPreference(app, "user_credential"))
    }

    @Test
    fun pastesCredentialOnLongPress() {
        val entry = getStarted(Robolectric.buildActivity(WelcomeView::class.java).setup().get())
        // Puts text on the clipboard, long-presses group 3 and picks the first item of the popup
        // it shows.
        fun paste(text: String) {
            val clipboard = entry.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
            assertTrue(field(entry, 3).performLongClick())
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        }

        // Text that is not a credential shows a toast and leaves every group empty.
        paste("not a credential")
        assertEquals("Invalid credential in clipboard", ShadowToast.getTextOfLatestToast())
        assertEquals("----", fields(entry))
        // A full credential fills all five groups, although only group 3 was long-pressed.
        paste(typed)
        assertEquals(typed, fields(entry))
        assertTrue(register(entry) is RegistrationCompleteView)
    }

    @Test
    fun registrationFailuresShowTheirReason() {
        // Builds RegistrationView directly with the credential as its extra, registers it, and
        // returns the failure screen's label text.
        fun reason(credential: String): String {
            val intent = Intent(app, RegistrationView::class.java).putExtra("credential", credential)
            val failure = register(Robolectric.buildActivity(RegistrationView::class.java, intent).setup().get())
            assertTrue(failure is HttpFailureView)
            return failure.findViewById<TextView>(R.id.registration_failed_label).text.toString()
        }

        var registeredElsewhere = false
        // Registers `other` under a random device uid through the interactor, so the later attempt
        // from the screen is refused as already registered. The callback's first argument tells
        // whether registration succeeded.
        CredentialRegistrationInteractor().attemptRegistration(app, UUID.randomUUID(), UUID.fromString(other)) { ok, _, _ ->
            registeredElsewhere = ok
        }
        waitUntil { registeredElsewhere }
        assertEquals(app.getString(R.string.registration_failure_reason_already_registered), reason(other))
        // A random uuid that the stub has not seen gives the invalid-credential reason.
        assertEquals(app.getString(R.string.registration_failure_reason_invalid_credential), reason(UUID.randomUUID().toString()))

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        assertEquals(app.getString(R.string.registration_failure_reason_no_internet), reason(linked))
        // Without a network, nothing reaches the server, so no device is recorded.
        assertNull(server.registeredDevice(linked))
        connectivity.setActiveNetworkInfo(network)

        server.stop()
        // After the stub is stopped, the label is the server-error text with 503 filled in.
        assertEquals(String.format(app.getString(R.string.registration_failure_reason_server_error), 503), reason(linked))
    }

    @Test
    fun migratesCredentialFromTransferLink() {
        val device = UUID.randomUUID().toString()
        val transfer = "https://portal.example/paxtonkeytransfer/v2?credential=$other"
        // A link missing a value, a '=' or its whole query falls back to registration.
        listOf(transfer, "$transfer&device", "https://portal.example/paxtonkeytransfer/v2").forEach {
            val incomplete = open(it)
            assertTrue(incomplete is MigrationWelcomeView)
            // Each incomplete link is forwarded from MigrationWelcomeView to WelcomeView.
            assertEquals(WelcomeView::class.java.name, shadowOf(incomplete).nextStartedActivity.component!!.className)
        }

        // With both values present, Get started leads to the review screen, which shows the
        // credential from the link.
        val review = getStarted(open("$transfer&device=$device"))
        assertTrue(review is MigrationReviewView)
        assertEquals(other, fields(review))
        val complete = register(review)
        assertTrue(complete is MigrationCompleteView)
        // The device uid comes from the link, unlike registersCredentialFromLink, where the
        // phone's own uid is recorded.
        assertEquals(device, server.registeredDevice(other))
        assertEquals(other, PreferencesInteractor.loadPreference(app, "user_credential"))
        finishOpensHome(complete)
    }
}
