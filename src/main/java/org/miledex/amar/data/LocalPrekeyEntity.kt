package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// key_id alone is the primary key, as MIGRATION_4_5 creates the table.
@Entity(tableName = "local_prekeys")
data class LocalPrekeyEntity(
    @PrimaryKey @ColumnInfo(name = "key_id") val keyId: Int,
    @ColumnInfo(name = "key_type") val keyType: String,
    @ColumnInfo(name = "private_key") val privateKey: ByteArray,
    @ColumnInfo(name = "public_key") val publicKey: ByteArray,  // Public key bytes
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    val consumed: Boolean = false,

    // Optional Kyber fields for PQ keys
    @ColumnInfo(name = "kyber_priv") val kyberPriv: ByteArray? = null,
    @ColumnInfo(name = "kyber_pub") val kyberPub: ByteArray? = null,
) {
    /**
     * Equality follows keyId and keyType only, so byte arrays and the consumed flag never affect
     * it.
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
