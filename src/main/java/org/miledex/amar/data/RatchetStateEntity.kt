/*
 * Room entity holding one row of Double Ratchet state per session, keyed by session_id. It stores
 * root, chain and DH key bytes, the message counters, epoch, protocol version and an optional
 * media root key. Chain keys and the peer public key may be null, counters default to 0 and
 * protocol version defaults to 2.
 */
package org.miledex.amar.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Estado del Double Ratchet para una sesión dada.
 */
@Entity(tableName = "ratchet_states")
data class RatchetStateEntity(
    @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: Long,
    @ColumnInfo(name = "root_key") val rootKey: ByteArray,
    @ColumnInfo(name = "chain_key_send") val chainKeySend: ByteArray?,
    @ColumnInfo(name = "chain_key_recv") val chainKeyRecv: ByteArray?,
    @ColumnInfo(name = "dh_self_priv") val dhSelfPriv: ByteArray,
    @ColumnInfo(name = "dh_self_pub") val dhSelfPub: ByteArray,
    @ColumnInfo(name = "dh_peer_pub") val dhPeerPub: ByteArray?,
    @ColumnInfo(name = "send_n") val sendN: Int = 0,
    @ColumnInfo(name = "recv_n") val recvN: Int = 0,
    @ColumnInfo(name = "prev_chain_len") val prevChainLen: Int = 0,
    val epoch: Int = 0,
    @ColumnInfo(name = "protocol_version") val protocolVersion: Int = 2,
    @ColumnInfo(name = "media_root_key") val mediaRootKey: ByteArray? = null
) {
    /**
     * Equality uses only sessionId, the primary key. Two rows for the same session compare equal
     * even when their key bytes or counters differ, and no ByteArray field is ever compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RatchetStateEntity) return false
        return sessionId == other.sessionId
    }

    /**
     * Kept consistent with equals by hashing sessionId alone.
     */
    override fun hashCode(): Int = sessionId.hashCode()
}
