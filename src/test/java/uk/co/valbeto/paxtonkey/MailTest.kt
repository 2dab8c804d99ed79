/*
 * Drives the app's two mail-sending screens under Robolectric against a MailServiceStub, which is
 * created in a new temporary folder and started before each test and stopped after it. The
 * log-collection screen mails the process log to support. The credential transfer form mails the
 * entered name and the stored credential to the typed admin address. Each test clicks through the
 * real activities and uses waitUntil to wait for the asynchronous send to finish. It then checks
 * the stub's captured mails or the failure screen and its extras. Failures are caused by stopping
 * the stub, removing the active network, or answering 404 on the mail host.
 */
package uk.co.valbeto.paxtonkey

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MailServiceStub
import stubs.stubHttpsServer
import uk.co.valbeto.paxtonkey.entity.HttpFailure
import uk.co.valbeto.paxtonkey.interactor.PreferencesInteractor
import uk.co.valbeto.paxtonkey.view.CollectLogView
import uk.co.valbeto.paxtonkey.view.CredentialTransferRequestCompleteView
import uk.co.valbeto.paxtonkey.view.CredentialTransferRequestView
import uk.co.valbeto.paxtonkey.view.HttpFailureView

// Names ascending: collectLogsFailures ends by leaving an oversized line in the run's log.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MailTest {
    /**
     * startMail passes a new folder from this rule to each test's stub.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Set in startMail before every test; collectLogsFailures stops and restarts this same stub.
     */
    private lateinit var mail: MailServiceStub
    /**
     * Saved by requestTransfer before the form opens; transferRequest expects it in the sent mail.
     */
    private val credential = "0f8fad5b-d9cb-469f-a165-70867728950e"
    /**
     * A getter, so every read returns the application of the test that is running.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startMail() {
        mail = MailServiceStub(folder.newFolder()).also { it.start() }
    }

    @After
    fun stopMail() = mail.stop()

    /**
     * Stores the credential, opens the transfer form, fills the three fields and presses submit,
     * then returns the form so callers can inspect what it started. The defaults are valid input;
     * transferRequestFailures overrides one of them to make the input invalid.
     */
    private fun requestTransfer(
        first: String = "Ada",
        email: String = "admin@site.example"
    ): Activity {
        PreferencesInteractor.addNewCredential(app, credential)
        val form = Robolectric.setupActivity(CredentialTransferRequestView::class.java)
        form.findViewById<EditText>(R.id.first_name_edit_text).setText(first)
        form.findViewById<EditText>(R.id.last_name_edit_text).setText("Lovelace")
        form.findViewById<EditText>(R.id.admin_email_edit_text).setText(email)
        form.findViewById<Button>(R.id.transfer_submit_button).performClick()
        return form
    }

    /**
     * The -1 defaults make a missing extra fail its match instead of passing silently.
     */
    private fun assertTransferFailure(form: Activity, reason: HttpFailure, code: Int) {
        // peek leaves the intent queued, so nextStartedActivity on the next line consumes it.
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val started = shadowOf(form).nextStartedActivity
        assertEquals(HttpFailureView::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("failure_type", -1))
        assertEquals(reason.name, started.getStringExtra("reason_for_failure"))
        assertEquals(code, started.getIntExtra("http_error", -1))
    }

    /**
     * The log screen reports success by showing logs_collected and failure by showing
     * log_collection_failed.
     */
    private fun collect(log: Activity, button: Int, panel: Int) {
        log.findViewById<Button>(button).performClick()
        waitUntil { log.findViewById<View>(panel).visibility == View.VISIBLE }
    }

    /**
     * The prompt holds the failure reason followed by "Code - n", as checked in
     * collectLogsFailures.
     */
    private fun failedPrompt(log: Activity) =
        log.findViewById<TextView>(R.id.log_collection_failed_prompt).text.toString()

    @Test
    fun collectLogs() {
        // Written before the screen opens, so the marker is in the log that collection reads.
        Log.i("MailTest", "marker 5d2c")
        val log = Robolectric.setupActivity(CollectLogView::class.java)
        log.findViewById<Button>(R.id.collect_logs_button).performClick()
        // Logs are read off the main thread, which hands them on to be sent once it runs again.
        Thread.sleep(1000)
        assertTrue(mail.mails().isEmpty())
        waitUntil { log.findViewById<View>(R.id.logs_collected).visibility == View.VISIBLE }
        // single() fails the test if no mail or more than one mail was sent.
        val sent = mail.mails().single()
        assertTrue(sent.startsWith("To: support@valbeto.example\n"))
        // Every line of the app's process is sent, whether or not it names the package.
        assertTrue(sent.contains(" I MailTest: marker 5d2c\n"))
    }

    @Test
    fun collectLogsFailures() {
        val log = Robolectric.setupActivity(CollectLogView::class.java)
        // Stopped after the screen is set up, so the first attempt finds nothing listening and
        // reports ServerUnreachable with code 0.
        mail.stop()
        collect(log, R.id.collect_logs_button, R.id.log_collection_failed)
        assertTrue(failedPrompt(log).contains("ServerUnreachable\n\nCode - 0"))

        // A server at the mail host that reads the mail but has no mail-send path answers 404.
        val other = stubHttpsServer("api.sendgrid.com").apply {
            // The body is read in full before answering; -1 sends the 404 with no response body.
            createContext("/") { it.requestBody.readAllBytes(); it.sendResponseHeaders(404, -1); it.close() }
            start()
        }
        try {
            collect(log, R.id.log_collection_failed_button, R.id.log_collection_failed)
        } finally {
            // Stopped in finally, so a failed wait does not leave this server running for the
            // later steps.
            other.stop(0)
        }
        assertTrue(failedPrompt(log).contains("ServerUnreachable\n\nCode - 404"))

        // The same stub is restarted. The retry then succeeds, and exactly one mail has been
        // captured in this test.
        mail.start()
        collect(log, R.id.log_collection_failed_button, R.id.logs_collected)
        assertEquals(1, mail.mails().size)

        // A single line of 2,500,000 characters. The fresh screen reports "too large", and the
        // mail count stays at 1, so nothing was sent.
        Log.d("MailTest", "uk.co.valbeto " + "x".repeat(2_500_000))
        val big = Robolectric.setupActivity(CollectLogView::class.java)
        collect(big, R.id.collect_logs_button, R.id.log_collection_failed)
        assertTrue(failedPrompt(big).contains("too large"))
        assertEquals(1, mail.mails().size)
    }

    @Test
    fun transferRequest() {
        val form = requestTransfer()
        waitUntil { shadowOf(form).peekNextStartedActivity() != null }
        val started = shadowOf(form).nextStartedActivity.component!!.className
        assertEquals(CredentialTransferRequestCompleteView::class.java.name, started)
        assertTrue(form.isFinishing)
        val sent = mail.mails().single()
        assertTrue(sent.startsWith("To: admin@site.example\n"))
        listOf("Ada", "Lovelace", credential).forEach { assertTrue(sent.contains(it)) }
    }

    @Test
    fun transferRequestFailures() {
        // The real network info is kept here so it can be restored before the server step.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        // With no active network, a valid request fails as NoInternet with code 0.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        // A blank first name and an email without '@' are rejected. These two forms start nothing,
        // which is checked only after the valid request has been seen to fail.
        val invalid =
            listOf(requestTransfer(first = " "), requestTransfer(email = "admin.site.example"))
        assertTransferFailure(requestTransfer(), HttpFailure.NoInternet, 0)
        invalid.forEach { assertNull(shadowOf(it).nextStartedActivity) }

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The network is back, but nothing is listening, so the request ends as ServerUnreachable
        // with code 0 and no mail is captured.
        mail.stop()
        assertTransferFailure(requestTransfer(), HttpFailure.ServerUnreachable, 0)
        assertTrue(mail.mails().isEmpty())
    }
}
