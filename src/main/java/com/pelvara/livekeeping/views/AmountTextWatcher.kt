package com.pelvara.livekeeping.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.pelvara.livekeeping.interfaces.OnItemClickListener

/**
 * Keeps an amount field a number with at most two digits after the decimal point (a lone "."
 * becomes "0."), so listeners can parse any non-empty text; then tells the listener (with
 * position 0) that the amount changed.
 */
class AmountTextWatcher(
    private val editText: EditText,
    private val onItemClickListener: OnItemClickListener
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (s.toString() == ".") {
            // Inserting changes the text again, and that pass tells the listener.
            s.insert(0, "0")
            return
        }
        val dot = s.indexOf('.')
        if (dot >= 0 && s.length > dot + 3) {
            // Cutting the extra digits changes the text again, and that pass tells the listener.
            s.delete(dot + 3, s.length)
            editText.setSelection(editText.text.length)
            return
        }
        onItemClickListener.onItemClick(0)
    }
}
