/*
 * Swaps the send and mic buttons as the message text changes, so exactly one of them is visible.
 */
package org.miledex.amar.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SendButtonWatcher(
    private val btnSend: FloatingActionButton,
    private val btnMic: FloatingActionButton
) : TextWatcher {
    /**
     * Only the final text matters, so the other two callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Whitespace-only text counts as blank, so typing only spaces keeps the mic shown.
        if (s.isNullOrBlank()) {
            btnSend.visibility = View.GONE
            btnMic.visibility = View.VISIBLE
        } else {
            btnSend.visibility = View.VISIBLE
            btnMic.visibility = View.GONE
        }
    }
}
