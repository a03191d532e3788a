/*
 * Plain choice record: an id, a label and an optional action that defaults to null.
 */
package org.miledex.amar.chat

data class Option(
    val id: String,
    val label: String,
    val action: String? = null
)
