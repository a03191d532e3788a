package org.miledex.edut

/**
 * Una sesión eDUT vista desde este nodo: encadena cada evento propio sobre el tip conocido,
 * lo firma y lo publica en el edut-server.
 */
class EdutSession(
    val sessionId: UInt,
    private val identity: EdutIdentity,
    private val client: EdutClient
) {
    /** "Init" until the server reports the session's state. */
    var state: String = "Init"
        private set

    /** self_hash of the last known node; GENESIS_PARENT while the DAG is empty. */
    var tip: ByteArray = EdutNode.GENESIS_PARENT
        private set

    /** dag_index of the last event this node sent; -1 before any. */
    var lastDagIndex: Int = -1
        private set

    var currentLamport: Long = 0
        private set

    /**
     * Creates the session on the server; one that already exists (409) is not an error.
     */
    fun open(peerNodeId: String? = null): Result<Unit> =
        client.newSession(sessionId, identity.nodeId.toHex(), peerNodeId).map { state = it.state }
            .recoverCatching { if ((it as? EdutServerException)?.code != 409) throw it }

    /**
     * Builds the event with the next Lamport counter, chains and signs it on the tip and posts it.
     * Returns the new tip.
     */
    fun sendEvent(header: EdutHeader, attributeId: UInt, value: UInt, valueExt: Long = 0L): Result<ByteArray> =
        runCatching {
            val event = EdutEvent(
                header = header, nodeId = identity.nodeId, lamport = (currentLamport + 1).toULong(),
                sessionId = sessionId, attributeId = attributeId, value = value.toInt(), valueExt = valueExt
            )
            val node = EdutNode.create(event, tip, identity)
            val resp = client.addEvent(sessionId, event, node.parentHash, node.signature).getOrThrow()
            tip = node.selfHash
            lastDagIndex = resp.dagIndex
            state = resp.state
            currentLamport = event.lamport.toLong()
            tip
        }

    /** Moves the tip to a node seen on the server (self_hash in hex). */
    fun advanceTip(selfHashHex: String) {
        tip = selfHashHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    fun restoreLamport(lamport: ULong) {
        currentLamport = lamport.toLong()
    }

    fun seal(): Result<SealResponse> = client.sealSession(sessionId).onSuccess { state = it.state }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
