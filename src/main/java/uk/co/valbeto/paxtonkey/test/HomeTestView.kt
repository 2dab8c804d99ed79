/*
 * Test screen that reuses the main layout to preview each home status in turn. A counter kept in
 * the activity picks the status. The revealed cycle button advances the counter and pushes the
 * matching status to the home status view, and onCreate shows the first one.
 */
package uk.co.valbeto.paxtonkey.test

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HomeStatus
import uk.co.valbeto.paxtonkey.subview.HomeStatusUI

class HomeTestView : AppCompatActivity() {

    /**
     * Index into the status cycle; it starts at 0, which maps to Ready.
     */
    private var currentView: Int = 0

    /** Overridden Methods **/

    // Sets up the UI.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Add the back button
        actionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.app_name))
        // Show the button that allows HomeTestView to be cycled
        val button: Button = findViewById(R.id.home_status_cycle_button)
        button.visibility = View.VISIBLE

        findViewById<Button>(R.id.home_status_cycle_button).setOnClickListener {
            currentView += 1
            // Wraps to 0 once the counter reaches the number of HomeStatus values, so the cycle
            // length follows that enum.
            if (currentView == HomeStatus.values().size) { currentView = 0 }
            val view = findViewById<HomeStatusUI>(R.id.home_screen_ui)
            view.updateStatus(updateView(currentView))
        }

        findViewById<HomeStatusUI>(R.id.home_screen_ui).updateStatus(updateView(currentView))
    }

    // Handles taps to the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var consumed = false
        // Only the Up arrow is handled; other items return false, unconsumed.
        if (item.itemId == android.R.id.home) {
            finish()
            consumed = true
        }
        return consumed
    }

    /**
     * Maps a cycle index to a status; any index other than 0 to 3 shows Error.
     */
    private fun updateView(state: Int): HomeStatus {
        return when (state) {
            0 -> HomeStatus.Ready
            1 -> HomeStatus.BluetoothOff
            2 -> HomeStatus.AccessDenied
            3 -> HomeStatus.AccessGranted
            else -> HomeStatus.Error
        }
    }
}
