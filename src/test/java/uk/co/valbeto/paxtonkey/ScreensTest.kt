/*
 * Checks screens and public calls that need no server. It covers how dark mode is chosen, the home
 * options menu, and the test views that step through home states and failure reasons. Each test
 * view is advanced with its cycle or try-again button and compared at every step with the expected
 * string and drawable resource id. The last test rebuilds a token byte by byte with the platform's
 * HMAC and checks it against P10CredentialInteractor.generateToken. It also checks the settings
 * round trip, the key round trip and hex parsing.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import java.nio.ByteBuffer
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.valbeto.paxtonkey.entity.*
import uk.co.valbeto.paxtonkey.interactor.*
import uk.co.valbeto.paxtonkey.test.*
import uk.co.valbeto.paxtonkey.view.*

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    // Compares drawables by the resource id each was created from.
    private fun icon(a: Activity, id: Int) = shadowOf(a.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun darkModeFollowsTheSavedChoiceElseTheSystem() {
        // A function reference, so each mode() call reads the current global default.
        val mode = AppCompatDelegate::getDefaultNightMode
        // With no saved choice, the system qualifier decides: +night gives MODE_NIGHT_YES and
        // +notnight gives MODE_NIGHT_NO.
        RuntimeEnvironment.setQualifiers("+night")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(MODE_NIGHT_YES, mode())
        RuntimeEnvironment.setQualifiers("+notnight")
        val welcome = Robolectric.buildActivity(WelcomeView::class.java).setup()
        assertEquals(MODE_NIGHT_NO, mode())
        // A saved choice overrides the system, and pausing and resuming either activity applies
        // it.
        saveSettingValue(SettingsKey.DarkMode, true)
        welcome.pause().resume()
        assertEquals(MODE_NIGHT_YES, mode())
        saveSettingValue(SettingsKey.DarkMode, false)
        home.pause().resume()
        assertEquals(MODE_NIGHT_NO, mode())
    }

    @Test
    fun homeMenuOpensTheDiagnosticScreensAndHomeStatesCycle() {
        PreferencesInteractor.addNewCredential(app, SAMPLE_CREDENTIAL)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity fills a throwaway PopupMenu's menu. Items 1 to 4 must each start the listed
        // test view in that order; item 0 is not checked.
        val menu = PopupMenu(home, null).menu.also { home.onCreateOptionsMenu(it) }
        assertEquals(listOf(HomeTestView::class.java, RegistrationFailureTestView::class.java,
            TransferFailureTestView::class.java, RegistrationTestView::class.java).map { it.name },
            (1 until menu.size()).map {
                home.onOptionsItemSelected(menu.getItem(it))
                shadowOf(home).nextStartedActivity.component?.className
            })

        val states = Robolectric.buildActivity(HomeTestView::class.java).setup().get()
        val cycle = states.findViewById<Button>(R.id.home_status_cycle_button)
        assertEquals(View.VISIBLE, cycle.visibility)
        // Indices into HomeStatus.values(). Each click moves to the next state, so this list is
        // the cycle order: after 1 comes 5, 5 stays on 5 for one more click, and then the cycle
        // returns to 0.
        for (s in listOf(0, 2, 3, 1, 5, 5, 0).map { HomeStatus.values()[it] }) {
            assertEquals(app.getString(s.bannerText), states.findViewById<TextView>(R.id.home_banner_text_indicator).text)
            assertEquals(s.bannerIcon, icon(states, R.id.home_banner_image))
            cycle.performClick()
        }
    }

    @Test
    fun failureScreensCycleTheirReasonsAndRegistrationWalksThrough() {
        val s = { id: Int -> app.getString(id) }
        val credential = R.drawable.ic_credential_failure
        val internet = R.drawable.ic_internet_failure
        // Each step pairs the label text with the icon id; the server-error text is formatted with
        // 500.
        val reg500 = s(R.string.registration_failure_reason_server_error).format(500) to R.drawable.ic_internal_server_error
        val tr500 = s(R.string.transfer_failure_reason_server_error).format(500) to R.drawable.ic_internal_server_error
        val body = s(R.string.transfer_failed_body) to credential
        // Each failure test view with its title and the expected reason and icon after each
        // try-again click. Repeated pairs mean two steps show the same reason.
        for ((screen, title, steps) in listOf(
            Triple(RegistrationFailureTestView::class.java, R.string.registration_failed_heading, listOf(
                s(R.string.registration_failure_reason_generic) to credential,
                s(R.string.registration_failure_reason_no_internet) to internet, reg500, reg500,
                s(R.string.registration_failure_reason_already_registered) to credential,
                s(R.string.registration_failure_reason_invalid_credential) to credential)),
            Triple(TransferFailureTestView::class.java, R.string.transfer_failed_title, listOf(body,
                s(R.string.transfer_failure_reason_no_internet) to internet, tr500, tr500, body, body)))) {
            val failure = Robolectric.buildActivity(screen).setup().get()
            assertEquals(s(title), failure.findViewById<TextView>(R.id.registration_failed_title).text)
            // The first step is appended at the end because the cycle wraps back to it after the
            // last reason.
            for ((reason, icon) in steps + steps.take(1)) {
                assertEquals(reason, failure.findViewById<TextView>(R.id.registration_failed_label).text)
                assertEquals(icon, icon(failure, R.id.registration_failed_icon))
                failure.findViewById<Button>(R.id.registration_failed_try_again_button).performClick()
            }
        }

        // This one activity walks from welcome to entry with the keyboard shown, then to the
        // progress animation and the complete screen.
        val walk = Robolectric.buildActivity(RegistrationTestView::class.java).setup().get()
        walk.findViewById<Button>(R.id.welcome_get_started_button).performClick()
        assertEquals(View.VISIBLE, walk.findViewById<View>(R.id.registration_hex_keyboard).visibility)
        walk.findViewById<Button>(R.id.registration_register_button).performClick()
        assertTrue(walk.findViewById<ImageView>(R.id.registration_in_progress_animation).drawable != null)
        // After 2999 ms of idling there is no finish button; one more millisecond shows it, so the
        // complete screen appears 3000 ms after Register.
        shadowOf(Looper.getMainLooper()).idleFor(2999, TimeUnit.MILLISECONDS)
        assertNull(walk.findViewById(R.id.registration_complete_finish_button))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS)
        walk.findViewById<Button>(R.id.registration_complete_finish_button).performClick()
        assertTrue(walk.isFinishing)
    }

    @Test
    fun publicCallsKeepTheirRules() {
        // Background is given the String "true" and loads back as false, while the Boolean for
        // DarkMode is kept.
        PreferencesInteractor.saveSettings(app, EnumMap(mapOf(SettingsKey.Background to "true", SettingsKey.DarkMode to true)))
        assertEquals(mapOf(SettingsKey.Background to false, SettingsKey.DarkMode to true), PreferencesInteractor.loadSettings(app))

        val key = "SG.key-0123456789"
        // The hidden bytes must differ from the key's plain bytes and reveal back to the key with
        // the same salt.
        val hidden = ApiKeyInteractor.obfuscate(key, BuildConfig.sendgrid_key_api_salt)
        assertFalse(hidden.contentEquals(key.toByteArray()))
        assertEquals(key, ApiKeyInteractor.reveal(hidden, BuildConfig.sendgrid_key_api_salt))

        // Two hex digits make each byte, and case does not matter: "1f", "Ab" and "00" give 0x1f,
        // 0xab and 0.
        assertArrayEquals(byteArrayOf(0x1f, 0xab.toByte(), 0), P10CredentialInteractor.hexToByte("1fAb00"))
        val uuid = UUID.fromString(SAMPLE_CREDENTIAL)
        // The credential's 16 bytes: the most significant long, then the least significant, each
        // big-endian.
        val bytes = ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        // A fixed challenge in which byte i is i*37 truncated to a byte.
        val randA = ByteArray(16) { (it * 37).toByte() }
        // HMAC-SHA256 keyed with credential bytes 6 to 15, computed over the first six credential
        // bytes followed by randA.
        val mac = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(bytes.copyOfRange(6, 16), "HmacSHA256"))
            doFinal(bytes.copyOf(6) + randA)
        }
        val state = VerificationState.VerificationDenied.flag
        // The expected 18-byte token: the state flag, a zero byte, the first six credential bytes
        // and the first ten MAC bytes.
        assertArrayEquals(byteArrayOf(state.toByte(), 0) + bytes.copyOf(6) + mac.copyOf(10),
            P10CredentialInteractor().generateToken(state, uuid, randA))
    }
}
