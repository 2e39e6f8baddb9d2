/*
 * A builder whose setters each return the instance, so calls chain and show() comes last. show()
 * runs on the UI thread, inflates dialog_custom and keeps the positive button's enabled state in
 * step with isValid on every text change. hasInput joins setInvisibleEdit with whether a hint or
 * initial text exists. Both the input's visibility and the validation read it.
 */
package com.quanono.ftalk.ui.dialog

import android.app.Activity
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quanono.ftalk.R
import com.quanono.ftalk.extension.onChangeText

/**
 * A title, a message, an input (shown when it has a hint or a text) and two buttons. The positive
 * one is enabled while the typed text (trimmed) has between minLength and maxLength characters, or
 * always without an input or after setActivePositiveButton; it hands the text to the callback. The
 * negative one shows only when it has a label.
 */
class DialogCustom(private val activity: Activity) {

    private var title = ""
    private var message = ""
    private var hintInput = ""
    private var textInput = ""
    private var labelPositiveButton = ""
    private var labelNegativeButton: String? = null
    /**
     * With an input shown, the default of 1 keeps the positive button disabled for empty or blank
     * text.
     */
    private var minLength = 1
    /**
     * Int.MAX_VALUE stands for no limit: no length filter is installed then.
     */
    private var maxLength = Int.MAX_VALUE
    private var visibleEdit = true
    /**
     * Computed on each read. Example: setHintInput alone makes it true, and adding
     * setInvisibleEdit makes it false again.
     */
    private val hasInput
        get() = visibleEdit && (hintInput.isNotEmpty() || textInput.isNotEmpty())
    private var activePositiveButton = false
    private var callback: (String) -> Unit = {}

    fun setTitle(title: String) = apply { this.title = title }

    fun setMessage(message: String) = apply { this.message = message }

    fun setHintInput(hint: String) = apply { hintInput = hint }

    fun setTextInput(text: String) = apply { textInput = text }

    fun setLabelPositiveButton(label: String) = apply { labelPositiveButton = label }

    fun setLabelNegativeButton(label: String) = apply { labelNegativeButton = label }

    fun setMinLength(length: Int) = apply { minLength = length }

    fun setMaxLength(length: Int) = apply { maxLength = length }

    fun setInvisibleEdit() = apply { visibleEdit = false }

    fun setActivePositiveButton() = apply { activePositiveButton = true }

    fun setCallback(callback: (String) -> Unit) = apply { this.callback = callback }

    fun show() {
        // Posted to the UI thread, so show() can be called from network response listeners.
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(R.layout.dialog_custom, null)
            val dialog = AlertDialog.Builder(activity).setView(view).create()
            val input = view.findViewById<EditText>(R.id.dialogCustomInput)
            val positive = view.findViewById<Button>(R.id.dialogCustomPositive)
            val negative = view.findViewById<Button>(R.id.dialogCustomNegative)

            view.findViewById<TextView>(R.id.dialogCustomTitle).text = title
            view.findViewById<TextView>(R.id.dialogCustomMessage).apply {
                text = message
                visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
            }

            input.visibility = if (hasInput) View.VISIBLE else View.GONE
            input.hint = hintInput
            if (maxLength < Int.MAX_VALUE) input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            // setText runs before the listener is attached, so the initial state is set explicitly
            // from textInput on the next line.
            input.setText(textInput)
            positive.isEnabled = isValid(textInput)
            // The changed text may arrive as null; it is then checked as an empty string.
            input.onChangeText { positive.isEnabled = isValid(it ?: "") }

            positive.text = labelPositiveButton
            positive.setOnClickListener {
                dialog.dismiss()
                // With the input hidden, the callback still gets the text from setTextInput,
                // trimmed.
                callback(input.text.toString().trim())
            }
            negative.visibility = if (labelNegativeButton == null) View.GONE else View.VISIBLE
            // When no label was set the text is null and the button is already hidden.
            negative.text = labelNegativeButton
            negative.setOnClickListener { dialog.dismiss() }

            dialog.show()
        }
    }

    /**
     * Example: minLength 3 and maxLength 10. "  ab  " trims to length 2 and disables the button;
     * "abc " trims to 3 and enables it.
     */
    private fun isValid(text: String): Boolean =
        activePositiveButton || !hasInput || text.trim().length in minLength..maxLength
}
