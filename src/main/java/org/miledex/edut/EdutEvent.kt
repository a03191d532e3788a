/*
 * Models one event as a fixed 64-byte record and converts it to and from little-endian bytes. The
 * init block pins the two byte arrays to 8 and 26 bytes, so toBytes always fills its buffer
 * exactly. fromBytes reads the fields back in the same order that toBytes writes them. equals and
 * hashCode are written by hand because a data class would compare the ByteArray fields by
 * reference.
 */
package org.miledex.edut

import java.nio.ByteBuffer
import java.nio.ByteOrder

data class EdutEvent(
    val header:      EdutHeader,
    val actorExt:    UByte         = 0u,
    val nodeId:      ByteArray,
    val lamport:     ULong,
    val sessionId:   UInt,
    val attributeId: UInt,
    val value:       Int,
    val valueExt:    Long          = 0L,
    val reserved:    ByteArray     = ByteArray(26)
) {

    init {
        require(nodeId.size == 8) {
            "nodeId debe ser exactamente 8 bytes"
        }
        require(reserved.size == 26) {
            "reserved debe ser exactamente 26 bytes"
        }
    }


    // Serializes the event into its fixed-size little-endian layout.
    fun toBytes(): ByteArray {
        // The field sizes 1+1+8+8+4+4+4+8+26 add up to SIZE, which is 64, so array() returns the
        // whole backing array with no unused bytes.
        val buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(header.toByte())
        buf.put(actorExt.toByte())
        buf.put(nodeId)
        // Unsigned values are stored by their bit pattern: a lamport of ULong.MAX_VALUE is written
        // as -1L, and fromBytes turns it back into the same ULong.
        buf.putLong(lamport.toLong())
        buf.putInt(sessionId.toInt())
        buf.putInt(attributeId.toInt())
        buf.putInt(value)
        buf.putLong(valueExt)
        buf.put(reserved)
        return buf.array()
    }

    companion object {
        const val SIZE = 64

        fun fromBytes(bytes: ByteArray): EdutEvent {
            require(bytes.size == SIZE) { "EdutEvent requiere exactamente $SIZE bytes" }
            val buf        = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The header is rebuilt from its single byte, mirroring header.toByte() in toBytes.
            val header     = EdutHeader(buf.get().toUByte())
            val actorExt   = buf.get().toUByte()
            val nodeId     = ByteArray(8).also { buf.get(it) }
            val lamport    = buf.long.toULong()
            val sessionId  = buf.int.toUInt()
            val attributeId = buf.int.toUInt()
            val value      = buf.int
            val valueExt   = buf.long
            val reserved   = ByteArray(26).also { buf.get(it) }
            return EdutEvent(header, actorExt, nodeId, lamport, sessionId,
                attributeId, value, valueExt, reserved)
        }


        /**
         * Leaves actorExt and valueExt at zero and fills reserved with 26 zero bytes.
         */
        fun new(
            header:      EdutHeader,
            nodeId:      ByteArray,
            lamport:     ULong,
            sessionId:   UInt,
            attributeId: UInt,
            value:       Int
        ): EdutEvent = EdutEvent(
            header      = header,
            nodeId      = nodeId,
            lamport     = lamport,
            sessionId   = sessionId,
            attributeId = attributeId,
            value       = value
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdutEvent) return false
        return header      == other.header      &&
                actorExt    == other.actorExt    &&
                nodeId.contentEquals(other.nodeId) &&
                lamport     == other.lamport     &&
                sessionId   == other.sessionId   &&
                attributeId == other.attributeId &&
                value       == other.value       &&
                valueExt    == other.valueExt    &&
                reserved.contentEquals(other.reserved)
    }

    /**
     * reserved is left out of the hash. Events that are equal still hash the same, because equals
     * checks every field used here.
     */
    override fun hashCode(): Int {
        var r = header.hashCode()
        r = 31 * r + actorExt.hashCode()
        r = 31 * r + nodeId.contentHashCode()
        r = 31 * r + lamport.hashCode()
        r = 31 * r + sessionId.hashCode()
        r = 31 * r + attributeId.hashCode()
        r = 31 * r + value
        r = 31 * r + valueExt.hashCode()
        return r
    }
}
