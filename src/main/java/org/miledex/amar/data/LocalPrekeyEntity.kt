package org.miledex.amar.data

import androidx.room.Entity

@Entity(tableName = "local_prekeys", primaryKeys = ["keyId", "keyType"])
data class LocalPrekeyEntity(
    val keyId: Int,
    val keyType: String,
    val privateKey: ByteArray,
    val publicKey: ByteArray,  // Public key bytes
    val createdAt: Long = System.currentTimeMillis(),
    val consumed: Boolean = false,

    // Optional Kyber fields for PQ keys
    val kyberPriv: ByteArray? = null,
    val kyberPub: ByteArray? = null,
) {
    /**
     * Equality follows the composite primary key only, so byte arrays and the consumed flag never
     * affect it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalPrekeyEntity) return false
        return keyId == other.keyId && keyType == other.keyType
    }

    /**
     * Hashing keyId alone stays consistent with equals, since equal entities share keyId.
     */
    override fun hashCode(): Int {
        return keyId
    }
}
