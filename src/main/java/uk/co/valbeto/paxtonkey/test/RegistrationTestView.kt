package uk.co.valbeto.paxtonkey.test

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.subview.HexKeyboardUI

/**
 * Walks through the registration screens by swapping the whole content view: welcome, then
 * registration, then in progress, then complete.
 */
class RegistrationTestView : AppCompatActivity() {

    /** Overridden Methods **/

    // Sets up the UI.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable back button
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupWelcome()
    }

    // Handles back button presses.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var consumed = false
        if (item.itemId == android.R.id.home) {
            finish()
            consumed = true
        }
        return consumed
    }

    /** Private Methods **/

    // Sets the primary activity content to reflect the registration welcome.
    private fun setupWelcome() {
        // setContentView replaces the previous screen, so views must be looked up after it. Views
        // from earlier screens are no longer reachable.
        setContentView(R.layout.activity_welcome)
        val getStartedButton: Button = findViewById(R.id.welcome_get_started_button)
        getStartedButton.setOnClickListener {
            setupRegistrationScreen()
        }
    }

    // Sets the primary activity content to reflect the registration screen.
    private fun setupRegistrationScreen() {
        setContentView(R.layout.activity_registration)

        val registerBtn: Button = findViewById(R.id.registration_register_button)
        registerBtn.setOnClickListener {
            setupInProgressScreen()
        }

        val keyboard = findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard)
        // The hex keyboard is made visible explicitly on this screen.
        keyboard.visibility = View.VISIBLE
    }

    // Sets the primary activity content to reflect the registration in progress screen.
    private fun setupInProgressScreen() {
        setContentView(R.layout.activity_registration_in_progress)
        // After 3000 ms the in-progress screen is replaced by the complete screen. The handler
        // already posts to the main looper, so runOnUiThread runs the block at once.
        Handler(Looper.getMainLooper()).postDelayed({
            runOnUiThread {
                setupCompleteScreen()
            }
        }, 3000)
        // Called after setContentView so the animation's ImageView exists.
        startAnimation()
    }

    /**
     * Sets the primary activity content to reflect
     * the registration complete screen.
     */
    fun setupCompleteScreen() {
        setContentView(R.layout.activity_registration_complete)

        // Finish button
        val registerBtn: Button = findViewById(R.id.registration_complete_finish_button)
        registerBtn.setOnClickListener {
            finish()
        }
    }

    // Starts the registration in progress animation.
    private fun startAnimation() {
        val animation = AnimatedVectorDrawableCompat.create(this, R.drawable.ic_registration_dots)
        // Each time the animation ends, a restart is posted to the view, so it loops while the
        // in-progress screen is shown.
        animation?.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                findViewById<ImageView>(R.id.registration_in_progress_animation).post {
                    animation.start()
                }
            }
        })
        // create can return null. Then no drawable is set, no callback is registered, and nothing
        // animates.
        animation?.let {
            findViewById<ImageView>(R.id.registration_in_progress_animation).setImageDrawable(it)
            animation.start()
        }
    }
}
