/*
 * Predicate matching selections with sel's componentId, ignoring the stored value.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentSignatureFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }

}
