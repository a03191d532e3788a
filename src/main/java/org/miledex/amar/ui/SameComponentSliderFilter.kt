/*
 * Predicate matching selections whose componentId equals sel's; values are not compared.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentSliderFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }
}
