/*
 * Room entity storing message keys kept for out-of-order messages. Session id, ratchet public key
 * in hex and message number together form the composite primary key. session_id is indexed for
 * per-session queries, and createdAt defaults to the clock time when the object is built.
 */
package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Claves de mensaje brincadas que llegaron fuera de orden.
 */
@Entity(
    tableName = "skipped_keys",
    primaryKeys = ["session_id", "dh_pub_hex", "msg_number"],
    indices = [Index(value = ["session_id"])],
)
data class SkippedKeyEntity(
    @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "dh_pub_hex") val dhPubHex: String,
    @ColumnInfo(name = "msg_number") val msgNumber: Int,
    @ColumnInfo(name = "message_key") val messageKey: ByteArray,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkippedKeyEntity) return false
        return sessionId == other.sessionId && dhPubHex == other.dhPubHex && msgNumber == other.msgNumber
    }

    /**
     * Mixes only sessionId and msgNumber, a subset of what equals compares, so equal keys hash
     * alike; e.g. session 5 and message 3 give 5 xor 3 = 6.
     */
    override fun hashCode(): Int = (sessionId xor msgNumber.toLong()).toInt()
}
