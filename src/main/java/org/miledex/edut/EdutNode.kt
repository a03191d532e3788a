/*
 * Links each signed event to a parent hash. create signs the event bytes followed by the parent
 * hash, then hashes event, parent and signature into the self hash. verify rebuilds both of these
 * from the stored fields. fromBytes and toBytes move between a node and its fixed byte layout.
 */
package org.miledex.edut

import org.miledex.edut.crypto.Sha3

/**
 * Un nodo del DAG AMAR: 192 bytes exactos.
 *
 * [event (64B)] [parent_hash (32B)] [signature (64B)] [self_hash (32B)]
 *
 * El self_hash es SHA3-256(event || parent_hash || signature).
 */
data class EdutNode(
    val event: EdutEvent,
    val parentHash: ByteArray,  // 32 bytes
    val signature: ByteArray,   // 64 bytes Ed25519
    val selfHash: ByteArray     // 32 bytes SHA3-256(event||parent||sig)
) {
    /**
     * Fixed sizes keep the byte offsets used by fromBytes and toBytes valid.
     */
    init {
        require(parentHash.size == 32) { "parentHash debe ser 32 bytes" }
        require(signature.size == 64) { "signature debe ser 64 bytes" }
        require(selfHash.size == 32) { "selfHash debe ser 32 bytes" }
    }

    /** 192 bytes — longitud exacta del nodo AMAR */
    fun toBytes(): ByteArray =
        event.toBytes() + parentHash + signature + selfHash

    /** Verifica que self_hash corresponde al contenido y que la firma es válida */
    fun verify(pubKeyBytes: ByteArray): Boolean {
        val eventBytes = event.toBytes()
        val expectedHash = computeHash(eventBytes, parentHash, signature)
        // The hash check runs first and returns false before any signature work when the content
        // has changed.
        if (!expectedHash.contentEquals(selfHash)) return false
        // The signature covers only the event and parent, because the self hash itself depends on
        // the signature.
        val signingPayload = eventBytes + parentHash
        return EdutIdentity.verify(signingPayload, signature, pubKeyBytes)
    }

    /**
     * Overridden because the default data class equality compares ByteArray fields by reference,
     * not by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EdutNode) return false
        return event == other.event &&
            parentHash.contentEquals(other.parentHash) &&
            signature.contentEquals(other.signature) &&
            selfHash.contentEquals(other.selfHash)
    }

    /**
     * Uses content hashes to stay consistent with equals.
     */
    override fun hashCode(): Int {
        var result = event.hashCode()
        result = result * 31 + parentHash.contentHashCode()
        result = result * 31 + signature.contentHashCode()
        result = result * 31 + selfHash.contentHashCode()
        return result
    }

    companion object {
        /** Parent hash de ceros para el nodo génesis */
        val GENESIS_PARENT = ByteArray(32)  // 32 bytes de 0x00

        /**
         * Crea y firma un nuevo nodo.
         */
        fun create(
            event: EdutEvent,
            parentHash: ByteArray,
            identity: EdutIdentity
        ): EdutNode {
            val eventBytes = event.toBytes()
            val signingPayload = eventBytes + parentHash
            val signature = identity.sign(signingPayload)
            val selfHash = computeHash(eventBytes, parentHash, signature)
            return EdutNode(
                event = event,
                parentHash = parentHash.copyOf(),
                signature = signature,
                selfHash = selfHash
            )
        }

        fun fromBytes(bytes: ByteArray): EdutNode {
            require(bytes.size == 192) { "EdutNode requiere exactamente 192 bytes" }
            // The first 64 bytes are handed to EdutEvent.fromBytes, and copyOfRange gives each
            // field its own array.
            val eventBytes = bytes.copyOfRange(0, 64)
            val parentHash = bytes.copyOfRange(64, 96)
            val signature = bytes.copyOfRange(96, 160)
            val selfHash = bytes.copyOfRange(160, 192)
            return EdutNode(
                event = EdutEvent.fromBytes(eventBytes),
                parentHash = parentHash,
                signature = signature,
                selfHash = selfHash
            )
        }

        /**
         * The concatenation order must match in create and verify, or every stored node would fail
         * verification.
         */
        fun computeHash(eventBytes: ByteArray, parentHash: ByteArray, signature: ByteArray): ByteArray =
            Sha3.hash256Bytes(eventBytes + parentHash + signature)
    }
}
