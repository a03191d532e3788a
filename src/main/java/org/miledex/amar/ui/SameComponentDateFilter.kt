/*
 * Predicate matching selections with sel's componentId; the value is not compared.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.Selection

class SameComponentDateFilter(private val sel: Selection) : (Selection) -> Boolean {
    override fun invoke(it: Selection): Boolean {
        return it.componentId == sel.componentId
    }

}
