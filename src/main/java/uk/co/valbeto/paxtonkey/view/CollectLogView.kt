/*
 * Reads this app's own logcat output on a worker thread and hands the text to
 * RemoteLoggingInteractor for sending. A state enum drives the screen. Assigning currentState
 * swaps which of four panels is visible, wires that panel's buttons and starts or stops the
 * progress animation. The Ready button calls startCollection, which sets Collecting, reads the log
 * off the main thread and passes the text back to sendLogs on the UI thread. sendLogs and the send
 * callback then set Collected or Failed, with any failure text held in collectionError.
 */
package uk.co.valbeto.paxtonkey.view

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlin.concurrent.thread
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.interactor.RemoteLoggingInteractor

class CollectLogView : AppCompatActivity() {

    private val tag = "CollectLogView"
    private var currentState = CollectionState.StartingUp
        set(value) {
            // Runs before the field changes, so stopAnimation sees the outgoing state and clears
            // the spinner only when leaving Collecting.
            stopAnimation()
            field = value
            when (field) {
                // StartingUp shows nothing; onCreate moves straight on to Ready.
                CollectionState.StartingUp -> Unit
                CollectionState.Ready -> {
                    hideViews()
                    findViewById<LinearLayout>(R.id.logs_ready_to_collect).visibility = View.VISIBLE
                    findViewById<Button>(R.id.collect_logs_button).setOnClickListener {
                        startCollection()
                    }
                }
                CollectionState.Collecting -> {
                    hideViews()
                    findViewById<LinearLayout>(R.id.logs_collecting).visibility = View.VISIBLE

                    // Hides the Up arrow so the home item, which finishes the activity in
                    // onOptionsItemSelected, cannot be used during collection.
                    actionBar?.setDisplayHomeAsUpEnabled(false) // prevent user from backing out of activity
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)

                    startAnimation()
                }
                CollectionState.Collected -> {
                    hideViews()
                    findViewById<LinearLayout>(R.id.logs_collected).visibility = View.VISIBLE
                    findViewById<Button>(R.id.log_collection_success_button).setOnClickListener {
                        finish()
                    }
                }
                CollectionState.Failed -> {
                    hideViews()
                    findViewById<LinearLayout>(R.id.log_collection_failed).visibility = View.VISIBLE
                    // collectionError is substituted for the {error} placeholder here, so it must
                    // already hold the message when Failed is assigned; each path in this class
                    // that sets Failed writes it first.
                    findViewById<TextView>(R.id.log_collection_failed_prompt).text =
                        getString(R.string.log_collection_failed_message).replace("{error}", collectionError)
                    findViewById<Button>(R.id.log_collection_failed_button).setOnClickListener {
                        startCollection()
                    }
                    findViewById<Button>(R.id.log_collection_done_button).setOnClickListener {
                        finish()
                    }
                }
            }
        }

    /**
     * Holds the reason shown by the Failed panel; empty until a failure is recorded.
     */
    private var collectionError = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_collection)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.log_collection_collect_logs_button)

        currentState = CollectionState.Ready
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }

    private fun startCollection() {
        // Only logs when not called from Ready and does not return, so a retry from Failed still
        // proceeds to Collecting.
        when (this.currentState) {
            CollectionState.Ready -> Unit
            else -> {
                Log.e(tag, "Invalid state: $currentState -- startCollection")
            }
        }
        // Set before the thread starts, so the progress panel and animation appear at once.
        this.currentState = CollectionState.Collecting

        // The logs are read off the main thread, which then takes the result.
        thread {
            try {
                val process = Runtime.getRuntime().exec(
                    // grep keeps the lines of the app's process, whose id threadtime lines carry
                    // between spaces; the filtering reduces the size of the log file,
                    // which makes it more likely to be small enough to send;
                    // the pipe needs a shell to run
                    arrayOf("sh", "-c", "logcat -d -v threadtime | grep \" ${Process.myPid()} \"")
                )
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                var line = ""
                val log = StringBuilder()
                // also stores each non-null line before the null check, so every line is appended
                // with a newline and the loop stops at end of stream; 3 lines of 40 characters
                // give a length of 123.
                while (bufferedReader.readLine().also {
                        if (it != null) {
                            line = it
                        }
                    } != null) {
                    log.append(line)
                    log.append("\n")
                }
                bufferedReader.close()
                process.destroy()
                Log.d(tag, "Collected logs of size: ${log.length}")
                // sendLogs changes currentState and touches views, so it is moved back to the UI
                // thread.
                runOnUiThread { sendLogs(log) }
            } catch (ex: IOException) {
                collectionError = "Could not collect logs from phone: IOException"
                runOnUiThread { currentState = CollectionState.Failed }
            }
        }
    }

    private fun sendLogs(log : StringBuilder) {
        // The limit applies to log.length, which counts characters, not bytes; a
        // 2,600,000-character log fails here without any send attempt, while exactly 2,500,000
        // passes because the test is strictly greater.
        val sizeThreshold = 2500000

        if (log.length > sizeThreshold) {
            collectionError = "Collected logs are too large to send over email. Collection failed."
            currentState = CollectionState.Failed
            return
        }

        val interactor = RemoteLoggingInteractor()
        // On failure, the failure text and the HTTP code are joined into collectionError; a
        // failure of Timeout with code 500 reads Timeout, a blank line, then Code - 500.
        interactor.attemptSend(this, log) {
                success, failure, httpCode ->
            if (success) {
                currentState = CollectionState.Collected
            } else {
                collectionError = "$failure\n\nCode - $httpCode"
                currentState = CollectionState.Failed
            }
        }
    }

    /**
     * Hides all four state panels so the setter can then show exactly one.
     */
    private fun hideViews() {
        findViewById<LinearLayout>(R.id.logs_ready_to_collect).visibility = View.GONE
        findViewById<LinearLayout>(R.id.logs_collected).visibility = View.GONE
        findViewById<LinearLayout>(R.id.logs_collecting).visibility = View.GONE
        findViewById<LinearLayout>(R.id.log_collection_failed).visibility = View.GONE
    }

    private fun startAnimation(){
        /*
        * MUST RUN ON MAIN THREAD
        * */
        val animation = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_registration_dots)

        // Restarts the drawable after each run ends, posting the start to the image view's queue
        // rather than calling it inside the callback.
        animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback(){
            override fun onAnimationEnd(drawable: Drawable?) {
                val runAnimation = Runnable {
                    animation.start()
                }
                val imageView = findViewById<ImageView>(R.id.log_collection_in_progress)
                imageView.post(runAnimation)
            }
        })

        // create can return null, in which case no drawable is set and no animation runs.
        if(animation != null) {
            findViewById<ImageView>(R.id.log_collection_in_progress).setImageDrawable(animation)
            animation.start()
        }
    }

    private fun stopAnimation(){
        when(this.currentState) {
            CollectionState.Collecting -> Unit
            else -> return
        }
        findViewById<ImageView>(R.id.log_collection_in_progress).setImageDrawable(null)
    }

    enum class CollectionState {
        StartingUp, // only used as the initial state
        Ready, // waiting for user to start collection
        Collecting, // actively collecting logs from phone
        Collected, // logs collected + sent successfully
        Failed // collection or sending failed
    }
}
