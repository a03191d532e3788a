package org.miledex.amar.data

/**
 * Estado del Double Ratchet para una sesión dada.
 */
data class RatchetStateEntity(
    val sessionId: Long,
    val rootKey: ByteArray,
    val chainKeySend: ByteArray?,
    val chainKeyRecv: ByteArray?,
    val dhSelfPriv: ByteArray,
    val dhSelfPub: ByteArray,
    val dhPeerPub: ByteArray?,
    val sendN: Int = 0,
    val recvN: Int = 0,
    val prevChainLen: Int = 0,
    val epoch: Int = 0,
    val protocolVersion: Int = 2,
    val mediaRootKey: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RatchetStateEntity) return false
        return sessionId == other.sessionId
    }

    override fun hashCode(): Int = sessionId.hashCode()
}
