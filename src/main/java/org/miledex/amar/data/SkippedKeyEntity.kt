package org.miledex.amar.data

/**
 * Claves de mensaje brincadas que llegaron fuera de orden.
 */
data class SkippedKeyEntity(
    val sessionId: Long,
    val dhPubHex: String,
    val msgNumber: Int,
    val messageKey: ByteArray,
    val createdAt: Long = System.currentTimeMillis()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkippedKeyEntity) return false
        return sessionId == other.sessionId && dhPubHex == other.dhPubHex && msgNumber == other.msgNumber
    }

    override fun hashCode(): Int = (sessionId xor msgNumber.toLong()).toInt()
}
