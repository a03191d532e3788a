/*
 * Keeps the selection list in step with a text field: after each edit, the component's earlier
 * entry is replaced by one holding the whole current text.
 */
package org.miledex.amar.ui

import android.text.Editable
import android.text.TextWatcher
import org.miledex.amar.chat.Component
import org.miledex.amar.chat.Selection

class SelectionTextWatcher(private val comp: Component, private val selections: MutableList<Selection>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Guardar después de que el usuario cambió
        val id: String = comp.id.ifEmpty { comp.type }
        val sel = Selection(componentId = id, value = s.toString())
        // Removing before adding keeps a single entry for this key.
        selections.removeAll(SameComponentAfterTextFilter(sel))
        selections.add(sel)
    }

}
