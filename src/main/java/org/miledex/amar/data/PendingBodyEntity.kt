/*
 * Maps one row of the Room pending_bodies table: a ciphertext and nonce sent between a sender node
 * id and a recipient node id, tied to a session and dag index, with a retry count and next retry
 * time. Several fields are byte arrays, so equals and hashCode are overridden to compare array
 * contents instead of array references.
 */
package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_bodies")
data class PendingBodyEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "dag_index") val dagIndex: Int,
    @ColumnInfo(name = "sender_node_id") val senderNodeId: ByteArray,
    @ColumnInfo(name = "recipient_node_id") val recipientNodeId: ByteArray,
    val ciphertext: ByteArray,
    val nonce: ByteArray,
    @ColumnInfo(name = "retry_count") val retryCount: Int = 0,
    @ColumnInfo(name = "next_retry_at") val nextRetryAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Data-class equality would compare the ByteArray fields by reference, so two rows loaded
     * separately would never be equal; here each array is compared with contentEquals and every
     * other field with ==.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingBodyEntity) return false
        return id == other.id && sessionId == other.sessionId &&
            dagIndex == other.dagIndex &&
            senderNodeId.contentEquals(other.senderNodeId) &&
            recipientNodeId.contentEquals(other.recipientNodeId) &&
            ciphertext.contentEquals(other.ciphertext) &&
            nonce.contentEquals(other.nonce) &&
            retryCount == other.retryCount &&
            nextRetryAt == other.nextRetryAt &&
            createdAt == other.createdAt
    }

    /**
     * Stays consistent with equals by hashing the same ten fields, using contentHashCode for the
     * arrays and folding each value in with the usual multiplier of 31.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + sessionId.hashCode()
        result = 31 * result + dagIndex.hashCode()
        result = 31 * result + senderNodeId.contentHashCode()
        result = 31 * result + recipientNodeId.contentHashCode()
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + retryCount.hashCode()
        result = 31 * result + nextRetryAt.hashCode()
        result = 31 * result + createdAt.hashCode()
        return result
    }
}
