/*
 * Inflates the hex keyboard layout into this view, then wires every key so that a tap hands the
 * tapped View to the onKeyInput callback. The receiver of that callback can pass the View back to
 * deriveCharacterFromKey, which matches its id against each key's id to get a digit, a letter A to
 * F, or the backspace or done value. Listeners are attached once, during init, right after
 * inflation.
 */
package uk.co.valbeto.paxtonkey.subview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import uk.co.valbeto.paxtonkey.R

class HexKeyboardUI(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    var keyboardShowing = false

    /**
     * inflate with a non-null root returns that root, so this holds this view itself and key
     * lookups search its inflated children.
     */
    private var currentKeyboard: View? = null
    /**
     * Defaults to doing nothing; each click listener reads this property at tap time, so assigning
     * a new lambda after construction takes effect for all keys.
     */
    var onKeyInput: (View) -> Unit = {}

    // Values returned by deriveCharacterFromKey for the backspace and finish keys.
    var backspaceKey = "backspace"
    /**
     * Both are mutable; if set to a key's own text, such as "A", a caller could no longer tell
     * that key's result apart from this one.
     */
    var doneKey = "done"

    /**
     * Inflation must come before addKeyListeners, because the listeners are attached to buttons
     * found among the inflated children.
     */
    init {
        val inflater = LayoutInflater.from(context)
        currentKeyboard = inflater.inflate(R.layout.hex_keyboard_layout, this)
        addKeyListeners()
    }

    /**
     * Based on the View object id, work out what the character would be
     */
    fun deriveCharacterFromKey(key: View): String {
        val id = key.id
        // Branches are tried in order and the first match wins; each branch looks its button up
        // again. If a button is missing from the layout, its id is null, the comparison is false
        // and the branch is skipped. For example, a tap on keyboard_c passes the view with that
        // id, which matches the C branch and returns "C".
        return when {
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_one)?.id -> "1"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_two)?.id -> "2"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_three)?.id -> "3"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_four)?.id -> "4"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_five)?.id -> "5"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_six)?.id -> "6"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_seven)?.id -> "7"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_eight)?.id -> "8"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_nine)?.id -> "9"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_zero)?.id -> "0"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_a)?.id -> "A"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_b)?.id -> "B"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_c)?.id -> "C"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_d)?.id -> "D"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_e)?.id -> "E"
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_f)?.id -> "F"
            // Backspace is looked up as an ImageButton rather than a Button, matching the type
            // used when its listener is attached.
            id == currentKeyboard?.findViewById<ImageButton>(R.id.keyboard_backspace)?.id -> backspaceKey
            id == currentKeyboard?.findViewById<Button>(R.id.keyboard_finish_button)?.id -> doneKey
            else -> ""
        }
    }


    /**
     * This assigns what happens when a Keyboard button is tapped.
     * The tapped View object is passed to onKeyInput.
     */
    private fun addKeyListeners() {

        // With no inflated root there are no keys to wire, so nothing is attached.
        currentKeyboard ?: return

        // it is the clicked View, which onKeyInput receives unchanged.
        currentKeyboard?.findViewById<Button>(R.id.keyboard_one)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_two)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_three)?.setOnClickListener { onKeyInput(it) }

        currentKeyboard?.findViewById<Button>(R.id.keyboard_four)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_five)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_six)?.setOnClickListener { onKeyInput(it) }

        currentKeyboard?.findViewById<Button>(R.id.keyboard_seven)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_eight)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_nine)?.setOnClickListener { onKeyInput(it) }

        currentKeyboard?.findViewById<Button>(R.id.keyboard_zero)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_a)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_b)?.setOnClickListener { onKeyInput(it) }

        currentKeyboard?.findViewById<Button>(R.id.keyboard_c)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_d)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_e)?.setOnClickListener { onKeyInput(it) }

        currentKeyboard?.findViewById<Button>(R.id.keyboard_f)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<ImageButton>(R.id.keyboard_backspace)?.setOnClickListener { onKeyInput(it) }
        currentKeyboard?.findViewById<Button>(R.id.keyboard_finish_button)?.setOnClickListener { onKeyInput(it) }
    }

}
