/*
 * Turns each byte into two lowercase hex digits, usable with joinToString.
 */
package org.miledex.amar.chat

internal object HexStringFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
