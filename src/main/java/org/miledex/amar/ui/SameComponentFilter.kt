/*
 * Predicate matching selections that share sel's componentId, regardless of value.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }

}
