/*
 * Joins every byte, each mapped by ByteHexFormatter, into one string without separators.
 */
package org.miledex.amar.chat

internal fun ByteArray.toHex(): String = joinToString("", transform = ByteHexFormatter)
