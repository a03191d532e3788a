/*
 * Renders a selection as its component id, a colon and its value.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

object SelectionTextFormatter : (Selection) -> CharSequence {
    override fun invoke(it: Selection): CharSequence {
        return "${it.componentId}: ${it.value}"
    }

}
