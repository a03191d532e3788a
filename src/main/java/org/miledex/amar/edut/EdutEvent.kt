/*
 * Models a fixed 64-byte event and converts it to and from a little-endian byte layout. The init
 * checks on array lengths ensure toBytes fills exactly SIZE bytes. fromBytes reads the same
 * fields, in the same order and widths, that toBytes writes. equals and hashCode compare array
 * contents rather than array references.
 */
package org.miledex.amar.edut

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.miledex.edut.EdutHeader

/**
 * Evento universal de Edut de 64 bytes.
 */
data class EdutEvent(
    val header: EdutHeader,
    val actorExt: UByte = 0u,
    val nodeId: ByteArray,     // 8 bytes - ID del nodo que creó el evento
    val lamport: ULong,        // 8 bytes
    val sessionId: UInt,       // 4 bytes
    val attributeId: UInt,     // 4 bytes
    val value: Int,            // 4 bytes
    val valueExt: Long = 0L,   // 8 bytes
    val reserved: ByteArray = ByteArray(26) // exactamente 26 bytes
) {
    /**
     * Fixed lengths matter because toBytes copies these arrays raw into the 64-byte buffer: a
     * longer array would overflow it, and a shorter one would shift every later field.
     */
    init {
        require(nodeId.size == 8) { "nodeId debe ser exactamente 8 bytes" }
        require(reserved.size == 26) { "reserved debe ser exactamente 26 bytes" }
    }

    /**
     * Serializa a bytes en Little-Endian.
     * Orden: header(1) + actorExt(1) + nodeId(8) + lamport(8) + sessionId(4) + attrId(4) + value(4) + valueExt(8) + reserved(26) = 64 bytes
     */
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(header.toByte())
        buf.put(actorExt.toByte())
        buf.put(nodeId)
        // Unsigned values are written by bit pattern: ULong.MAX_VALUE becomes -1L, eight 0xff
        // bytes, and fromBytes restores it with toULong().
        buf.putLong(lamport.toLong())
        buf.putInt(sessionId.toInt())
        buf.putInt(attributeId.toInt())
        buf.putInt(value)
        buf.putLong(valueExt)
        buf.put(reserved)
        // The whole backing array is returned; since it was allocated at SIZE and fully written,
        // it is exactly 64 bytes.
        return buf.array()
    }

    companion object {
        const val SIZE = 64

        /**
         * Fields sit at fixed offsets: header 0, actorExt 1, nodeId 2-9, lamport 10-17, sessionId
         * 18-21, attributeId 22-25, value 26-29, valueExt 30-37, reserved 38-63. Bytes 01 00 00 00
         * at 18-21 give sessionId 1. Any length other than 64 throws IllegalArgumentException.
         */
        fun fromBytes(bytes: ByteArray): EdutEvent {
            require(bytes.size == SIZE) { "EdutEvent requiere exactamente $SIZE bytes" }
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val header = EdutHeader(buf.get().toUByte())
            val actorExt = buf.get().toUByte()
            val nodeId = ByteArray(8)
            buf.get(nodeId)
            val lamport = buf.getLong().toULong()
            val sessionId = buf.getInt().toUInt()
            val attrId = buf.getInt().toUInt()
            val value = buf.getInt()
            val valueExt = buf.getLong()
            val reserved = ByteArray(26)
            buf.get(reserved)
            return EdutEvent(header, actorExt, nodeId, lamport, sessionId, attrId, value, valueExt, reserved)
        }

        /**
         * Crea un evento con actorExt, valueExt y reserved por defecto.
         */
        fun new(
            header: EdutHeader,
            nodeId: ByteArray,
            lamport: ULong,
            sessionId: UInt,
            attributeId: UInt,
            value: Int
        ): EdutEvent {
            // actorExt stays 0, valueExt stays 0L and reserved is 26 zero bytes; nodeId still goes
            // through the 8-byte check in init.
            return EdutEvent(
                header = header,
                nodeId = nodeId,
                lamport = lamport,
                sessionId = sessionId,
                attributeId = attributeId,
                value = value
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdutEvent) return false
        return header == other.header &&
            actorExt == other.actorExt &&
            nodeId.contentEquals(other.nodeId) &&
            lamport == other.lamport &&
            sessionId == other.sessionId &&
            attributeId == other.attributeId &&
            value == other.value &&
            valueExt == other.valueExt &&
            reserved.contentEquals(other.reserved)
    }

    /**
     * reserved is left out of the hash though equals compares it, so equal events still hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = header.hashCode()
        result = 31 * result + actorExt.hashCode()
        result = 31 * result + nodeId.contentHashCode()
        result = 31 * result + lamport.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + attributeId.hashCode()
        result = 31 * result + value
        result = 31 * result + valueExt.hashCode()
        return result
    }
}
