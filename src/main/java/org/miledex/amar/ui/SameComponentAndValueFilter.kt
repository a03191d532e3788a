/*
 * Predicate matching selections whose componentId and value both equal those of sel.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentAndValueFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId && it.value == sel.value
    }

}
