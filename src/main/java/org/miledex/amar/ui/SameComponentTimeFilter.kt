/*
 * Predicate matching selections with the same componentId as sel, ignoring value.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentTimeFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }

}
