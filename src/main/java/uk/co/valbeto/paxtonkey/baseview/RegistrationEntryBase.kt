/*
 * An activity base that collects a UUID credential split across five input fields, typed on a
 * custom hex keyboard. The fields can also be filled from an intent extra or by pasting from the
 * clipboard. onCreate fills and wires the fields. When a field gains focus, the focus listener
 * points the keyboard's key handler at that field. The handler appends characters, moves focus
 * forward at each group's length, and moves it back when a field is emptied. The register button
 * calls the open register(), and validateInput joins the fields into one checked string or returns
 * null.
 */
package uk.co.valbeto.paxtonkey.baseview

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import java.util.UUID

import uk.co.valbeto.paxtonkey.R
import uk.co.valbeto.paxtonkey.subview.HexKeyboardUI

open class RegistrationEntryBase : AppCompatActivity() {

    private val tag = "RegistrationEntryBase"

    open fun register() {
        TODO()
    }

    /**
     * credentialKey names the intent extra that onCreate reads to prefill the fields.
     */
    companion object {
        const val credentialKey = "credential"
        const val deviceKey = "device"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        setTitle(getString(R.string.registration_process_title))

        // The extra is split on dashes. Only a value with exactly five parts, such as
        // "1234abcd-ab12-cd34-ef56-0123456789ab", prefills the fields; any other value leaves them
        // as laid out. The parts themselves are not checked here.
        val credentialValues = intent.getStringExtra(credentialKey)
        Log.d("Registration", "Input data given: ${credentialValues != null}")
        credentialValues?.let { unwrappedValues ->
            val splitValues = unwrappedValues.split("-")
            if (splitValues.size == 5) {
                findViewById<EditText>(R.id.registration_input_1).setText(splitValues[0])
                findViewById<EditText>(R.id.registration_input_2).setText(splitValues[1])
                findViewById<EditText>(R.id.registration_input_3).setText(splitValues[2])
                findViewById<EditText>(R.id.registration_input_4).setText(splitValues[3])
                findViewById<EditText>(R.id.registration_input_5).setText(splitValues[4])
                Log.d("Registration", "Should have put values into input fields")
            }
        }

        // The button only triggers register(); collecting and checking the text is left to the
        // override, for example through validateInput.
        findViewById<Button>(R.id.registration_register_button).setOnClickListener {
            register()
        }

        // Every field gets the same focus listener and long-press paste menu, so the keyboard and
        // paste work the same way in all five.
        val inputView1 = findViewById<EditText>(R.id.registration_input_1)
        setRegistrationListeners(inputView1)
        val inputView2 = findViewById<EditText>(R.id.registration_input_2)
        setRegistrationListeners(inputView2)
        val inputView3 = findViewById<EditText>(R.id.registration_input_3)
        setRegistrationListeners(inputView3)
        val inputView4 = findViewById<EditText>(R.id.registration_input_4)
        setRegistrationListeners(inputView4)
        val inputView5 = findViewById<EditText>(R.id.registration_input_5)
        setRegistrationListeners(inputView5)

        // Tapping the background clears focus. This runs the focus-lost branch of the listener,
        // which hides the hex keyboard because no input field holds focus afterwards.
        findViewById<ConstraintLayout>(R.id.registration_base).setOnClickListener {
            currentFocus?.clearFocus()
            return@setOnClickListener
        }
    }

    private fun setRegistrationListeners(inputView: View) {
        inputView.setOnFocusChangeListener(focusChangeListener)
        inputView.setOnLongClickListener {
            // If the user long presses a field we should display an option to paste our clipboard contents.
            val popupMenu = PopupMenu(this, inputView)
            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    // Do paste clicked
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Only the first clip item is read; any other items are ignored.
                    val clipItem = clipboard.primaryClip?.getItemAt(0)
                    // An empty clipboard makes clipItem null, and calling toString() on that null
                    // gives the text "null", which then fails validation.
                    val clipboardText = clipItem?.text.toString()

                    // Validating before splitting means only text that UUID.fromString accepts is
                    // split. That gives the five dash-separated groups the indexes below rely on.
                    // Returning true or false reports whether the menu click was handled.
                    if (validateCredential(clipboardText)) {
                        val splitValues = clipboardText.split("-")
                        findViewById<EditText>(R.id.registration_input_1).setText(splitValues[0])
                        findViewById<EditText>(R.id.registration_input_2).setText(splitValues[1])
                        findViewById<EditText>(R.id.registration_input_3).setText(splitValues[2])
                        findViewById<EditText>(R.id.registration_input_4).setText(splitValues[3])
                        findViewById<EditText>(R.id.registration_input_5).setText(splitValues[4])
                        return true
                    } else {
                        Log.e(tag, "Invalid credential in the clipboard")
                        Toast.makeText(this@RegistrationEntryBase, "Invalid credential in clipboard", Toast.LENGTH_SHORT).show()
                        return false
                    }
                }
            })
            val inflater: MenuInflater = popupMenu.menuInflater
            inflater.inflate(R.menu.paste_menu, popupMenu.menu)
            popupMenu.show()
            // Returning true consumes the long press, so the field's own long-press handling does
            // not also run.
            return@setOnLongClickListener true
        }
    }

    /**
     * The toolbar's home/up button closes the activity; other items are reported as not handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> false
        }
    }

    /**
     * The five fields are joined with dashes, for example
     * "1234abcd"+"ab12"+"cd34"+"ef56"+"0123456789ab" gives "1234abcd-ab12-cd34-ef56-0123456789ab".
     * With all fields empty the result is "----", which fails validation and yields null.
     */
    fun validateInput(): String? {
        val fullInput = arrayOf(
            findViewById<EditText>(R.id.registration_input_1).text.toString() + "-",
            findViewById<EditText>(R.id.registration_input_2).text.toString() + "-",
            findViewById<EditText>(R.id.registration_input_3).text.toString() + "-",
            findViewById<EditText>(R.id.registration_input_4).text.toString() + "-",
            findViewById<EditText>(R.id.registration_input_5).text.toString()
        )
        var registrationString = ""
        fullInput.forEach { credentialString ->
            registrationString += credentialString
        }
        if (validateCredential(registrationString)) {
            return registrationString
        } else {
            return null
        }
    }

    /**
     * The string is valid exactly when UUID.fromString does not throw IllegalArgumentException.
     * Failures are logged with the rejected text.
     */
    internal fun validateCredential(input: String): Boolean {
        try {
            UUID.fromString(input)
            return true
        } catch (e: IllegalArgumentException) {
            Log.e(tag, "Invalid UUID: $input")
            return false
        }
    }

    /**
     * On focus gain, onKeyInput is reassigned, so keys go only to the field that last gained
     * focus. Each handler captures its own field through view and inputEditText.
     */
    private var focusChangeListener = { view: View, focused: Boolean ->
        val inputEditText = view as EditText
        if (focused) {
            if (!findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).keyboardShowing) {
                findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).visibility = View.VISIBLE
            }
            findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).onKeyInput = { key: View ->
                val inputChar = findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).deriveCharacterFromKey(key)
                if (inputChar == findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).backspaceKey) {
                    // Backspace drops one character. If the field is then empty, including when it
                    // was already empty, focus moves back. Example: field 2 holding "a" becomes ""
                    // and focus goes to field 1.
                    var inputText = inputEditText.text.toString()
                    if (inputText.isNotEmpty()) {
                        inputText = inputText.dropLast(1)
                        inputEditText.setText(inputText)
                    }
                    if (inputText.isEmpty()) {
                        moveToPreviousText(view)
                    }
                } else if (inputChar == findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).doneKey) {
                    // Done hides the keyboard and clears focus, which ends input until a field is
                    // tapped again.
                    findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).visibility = View.GONE
                    currentFocus?.clearFocus()
                } else {
                    // A character is appended only while the field is below its group length.
                    // Reaching that length moves focus on. Example: field 1 with 7 characters gets
                    // an 8th, then focus jumps to field 2. Typing into an already full field
                    // appends nothing but still moves focus forward.
                    var inputText = inputEditText.text.toString()
                    val maxLength = deriveMaxLength(view)
                    if (inputText.length < maxLength) {
                        inputText += inputChar
                        inputEditText.setText(inputText)
                    }
                    if (inputText.length == maxLength) {
                        moveToNextInput(view)
                    }
                }
            }
        } else {
            // When focus is lost, currentFocus already reflects where focus went. The keyboard is
            // hidden only if focus did not land on another input field, so moving between fields
            // keeps it visible.
            if (!(currentFocus?.id == findViewById<EditText>(R.id.registration_input_1).id ||
                            currentFocus?.id == findViewById<EditText>(R.id.registration_input_2).id ||
                            currentFocus?.id == findViewById<EditText>(R.id.registration_input_3).id ||
                            currentFocus?.id == findViewById<EditText>(R.id.registration_input_4).id ||
                            currentFocus?.id == findViewById<EditText>(R.id.registration_input_5).id) ) {
                findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).visibility = View.GONE
            }
        }
    }

    /**
     * Limits follow the UUID group lengths 8-4-4-4-12. Any other view gets 0, so nothing can be
     * typed into it.
     */
    internal fun deriveMaxLength(view: View): Int {
        when (view.id) {
            findViewById<EditText>(R.id.registration_input_1).id -> return 8
            findViewById<EditText>(R.id.registration_input_2).id -> return 4
            findViewById<EditText>(R.id.registration_input_3).id -> return 4
            findViewById<EditText>(R.id.registration_input_4).id -> return 4
            findViewById<EditText>(R.id.registration_input_5).id -> return 12
            else -> return 0
        }
    }

    /**
     * Focus advances one field at a time. The last field has no successor, so it hides the
     * keyboard and drops focus instead.
     */
    internal fun moveToNextInput(view: View) {
        when (view.id) {
            findViewById<EditText>(R.id.registration_input_1).id -> findViewById<EditText>(R.id.registration_input_2).requestFocus()
            findViewById<EditText>(R.id.registration_input_2).id -> findViewById<EditText>(R.id.registration_input_3).requestFocus()
            findViewById<EditText>(R.id.registration_input_3).id -> findViewById<EditText>(R.id.registration_input_4).requestFocus()
            findViewById<EditText>(R.id.registration_input_4).id -> findViewById<EditText>(R.id.registration_input_5).requestFocus()
            findViewById<EditText>(R.id.registration_input_5).id -> {
                findViewById<HexKeyboardUI>(R.id.registration_hex_keyboard).visibility = View.GONE
                view.clearFocus()
            }
        }
    }

    /**
     * The first field has no predecessor, so backspacing in an empty first field leaves focus
     * where it is.
     */
    internal fun moveToPreviousText(view: View) {
        when (view.id) {
            findViewById<EditText>(R.id.registration_input_2).id -> findViewById<EditText>(R.id.registration_input_1).requestFocus()
            findViewById<EditText>(R.id.registration_input_3).id -> findViewById<EditText>(R.id.registration_input_2).requestFocus()
            findViewById<EditText>(R.id.registration_input_4).id -> findViewById<EditText>(R.id.registration_input_3).requestFocus()
            findViewById<EditText>(R.id.registration_input_5).id -> findViewById<EditText>(R.id.registration_input_4).requestFocus()
        }
    }
}
