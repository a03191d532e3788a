/*
 * Predicate matching selections with the same componentId as sel, whatever their value.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentAfterTextFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }

}
