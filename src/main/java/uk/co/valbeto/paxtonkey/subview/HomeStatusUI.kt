package uk.co.valbeto.paxtonkey.subview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.entity.HomeStatus

/**
 * This encapsulates the UI component that shows the current HomeStatus
 * as a banner (colour, icon and text) and a hand image.
 */
class HomeStatusUI(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    // The current state is used to be able to check if this is the first time a status
    // has been shown. If it is the first time, ensure that the banner is displayed.
    private var currentState: HomeStatus? = null

    /**
     * Initialise, inflate the layout and ensure that the 'banner' is not visible
     */
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.home_screen_ui, this)
        // Hidden until the first updateStatus call, so an empty banner is never shown.
        findViewById<ConstraintLayout>(R.id.banner_base).visibility = View.GONE
    }

    /**
     * Extract the values of the given HomeStatus that need to be displayed
     * and update the UI.
     */
    fun updateStatus(state: HomeStatus) {

        // Check if this the first time a status has been shown, if it is ensure
        // that the 'banner' is visible.
        // Only the first call changes visibility. Later calls leave it alone, so a banner hidden
        // elsewhere stays hidden.
        if (currentState == null) {
            findViewById<ConstraintLayout>(R.id.banner_base).visibility = View.VISIBLE
        }
        // The HomeStatus fields are resource ids. An unknown id throws before any of the views
        // below change.
        val bannerImage = context.getDrawable(state.bannerIcon)
        val handImage = context.getDrawable(state.handImage)

        findViewById<ConstraintLayout>(R.id.banner_base)
                .setBackgroundColor(context.getColor(state.bannerColor))

        findViewById<ImageView>(R.id.home_banner_image).setImageDrawable(bannerImage)
        findViewById<TextView>(R.id.home_banner_text_indicator)
                .text = context.getString(state.bannerText)
        findViewById<TextView>(R.id.home_banner_text_explanation)
                .text = context.getString(state.bannerInformation)
        findViewById<ImageView>(R.id.home_hand_icon).setImageDrawable(handImage)
        // Recorded last, so if a resource lookup throws on the first call, the next call still
        // shows the banner.
        currentState = state
    }

}
