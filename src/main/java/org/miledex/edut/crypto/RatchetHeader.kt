package org.miledex.edut.crypto

/**
 * RatchetHeader — Encabezado que acompaña cada mensaje del double ratchet.
 *
 * Bytes 0: version (0x02 = protocolo ratcheteado v2)
 * Bytes 1-32: dhPub (clave pública DH de 32 bytes)
 * Bytes 33-34: prevChainLen (longitud de cadena anterior)
 * Bytes 35-36: msgNumber (contador de mensaje en esta cadena)
 * Bytes 37: epoch
 *
 * Versiones:
 * - v1 (byte 0 == 0x01): versión legacy sin ratchet
 * - v2 (byte 0 == 0x02): versión con double ratchet
 */
data class RatchetHeader(
    val version: Byte = VERSION_RATCHET,
    val dhPub: ByteArray,
    val prevChainLen: Int,
    val msgNumber: Int,
    val epoch: Int = 0
) {
    /**
     * Only the first 38 bytes are written. The remaining 28 of the 66 stay zero.
     */
    fun toBytes(): ByteArray {
        val buf = ByteArray(HEADER_SIZE)
        buf[0] = version
        // dhPub must have at least 32 bytes or copyInto throws. Any bytes beyond 32 are dropped.
        dhPub.copyInto(buf, 1, 0, 32)
        // Only the low 16 bits of each counter are kept, so values wrap. For example, 70000
        // encodes as 4464 and 65536 as 0.
        buf[33] = (prevChainLen shr 8).toByte()
        buf[34] = (prevChainLen and 0xFF).toByte()
        buf[35] = (msgNumber shr 8).toByte()
        buf[36] = (msgNumber and 0xFF).toByte()
        // Only the low 8 bits of epoch survive, so 256 reads back as 0.
        buf[37] = (epoch and 0xFF).toByte()
        return buf
    }

    companion object {
        const val VERSION_LEGACY: Byte = 0x01  // v1: sin ratchet
        const val VERSION_RATCHET: Byte = 0x02 // v2: con double ratchet
        const val VERSION_INIT: Byte = 0x03    // v3: header de inicialización

        /**
         * fromBytes insists on the full 66 bytes, padding included.
         */
        const val HEADER_SIZE = 66       // 1 + 32 + 2 + 2 + 1 + 28 padding
        const val INIT_DATA_SIZE = 40

        fun fromBytes(data: ByteArray): RatchetHeader {
            // A shorter input throws IllegalArgumentException.
            require(data.size >= HEADER_SIZE) { "header debe tener al menos $HEADER_SIZE bytes" }
            val dhPub = data.copyOfRange(1, 33)
            val prevChainLen = ((data[33].toInt() and 0xFF) shl 8) or (data[34].toInt() and 0xFF)
            val msgNumber = ((data[35].toInt() and 0xFF) shl 8) or (data[36].toInt() and 0xFF)
            val epoch = data[37].toInt() and 0xFF
            // The version byte is passed through as read. It is not checked here.
            return RatchetHeader(data[0], dhPub, prevChainLen, msgNumber, epoch)
        }

        /**
         * Detecta si un mensaje es v1 (legacy) o v2 (ratcheteado) por su byte inicial.
         */
        fun isRatcheted(ciphertext: ByteArray): Boolean =
            ciphertext.size >= 82 && ciphertext[0] == VERSION_RATCHET
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RatchetHeader) return false
        return version == other.version &&
                dhPub.contentEquals(other.dhPub) &&
                prevChainLen == other.prevChainLen &&
                msgNumber == other.msgNumber &&
                epoch == other.epoch
    }

    /**
     * The hash uses a subset of the fields compared in equals, so equal headers always hash
     * equally.
     */
    override fun hashCode(): Int {
        return dhPub.contentHashCode() xor msgNumber
    }
}
