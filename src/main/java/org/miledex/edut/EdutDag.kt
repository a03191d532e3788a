/*
 * Holds an in-memory, append-only chain of EdutNode records. append builds a node from a local
 * event through EdutNode.create and hands it the current head hash. importNode accepts a foreign
 * node only if it verifies against the given public key and its parent hash equals that head. Both
 * clear any head override left by setHeadHash, and verifyAll walks the list again from
 * GENESIS_PARENT, checking each link and each node's verification.
 */
package org.miledex.edut

class EdutDag {

    private val nodes: MutableList<EdutNode> = mutableListOf()

    private var headHashOverride: ByteArray? = null

    /**
     * An override from setHeadHash wins until the next node is added; otherwise the last node's
     * hash, or GENESIS_PARENT while the DAG is empty.
     */
    val headHash: ByteArray
        get() = headHashOverride ?: nodes.lastOrNull()?.selfHash ?: EdutNode.GENESIS_PARENT

    val size: Int get() = nodes.size


    fun append(event: EdutEvent, identity: EdutIdentity): EdutNode {
        // Rejects events whose 8-byte node id differs from the identity's node id, comparing by
        // content rather than by reference.
        require(event.nodeId.contentEquals(identity.nodeId)) {
            "event.nodeId (${event.nodeId.toHex()}) != identity.nodeId (${identity.nodeId.toHex()})"
        }

        val node = EdutNode.create(event, headHash, identity)
        nodes.add(node)
        headHashOverride = null
        return node
    }


    fun importNode(node: EdutNode, pubKeyBytes: ByteArray) {
        require(node.verify(pubKeyBytes))            { "Nodo inválido: firma o hash incorrecto" }
        // Refuses a node that verifies correctly but would branch off instead of extending the
        // current head.
        require(node.parentHash.contentEquals(headHash)) {
            "Nodo rechazado: parent_hash no encadena con la cabeza actual"
        }
        nodes.add(node)
        headHashOverride = null
    }


    fun toList(): List<EdutNode> = nodes.toList()


    internal fun setHeadHash(hash: ByteArray) { headHashOverride = hash }

    fun findByHash(hash: ByteArray): EdutNode? =
        nodes.firstOrNull { it.selfHash.contentEquals(hash) }

    fun verifyAll(pubKeyBytes: ByteArray): Boolean {
        var expectedParent = EdutNode.GENESIS_PARENT
        for (node in nodes) {
            if (!node.parentHash.contentEquals(expectedParent)) return false
            if (!node.verify(pubKeyBytes))                      return false
            expectedParent = node.selfHash
        }
        return true
    }


    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }
}
