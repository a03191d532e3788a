package org.miledex.amar.edut

import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutNode

/**
 * DAG Lineal - Cadena de hashes pura.
 * Cada nodo referencia el hash de su predecesor.
 */
class EdutDag {
    private val nodes = mutableListOf<EdutNode>()

    val size: Int
        get() = nodes.size

    /**
     * Recupera el hash más reciente (cabeza del DAG).
     */
    fun getHeadHash(): ByteArray {
        return nodes.lastOrNull()?.selfHash ?: EdutNode.GENESIS_PARENT
    }

    /**
     * Añade un evento localmente, encadenándolo al nodo actual.
     */
    fun append(event: EdutEvent, identity: EdutIdentity): EdutNode {
        require(event.nodeId.contentEquals(identity.nodeId)) {
            "event.nodeId (${event.nodeId.toHex()}) != identity.nodeId (${identity.nodeId.toHex()})"
        }
        
        val parentHash = getHeadHash()
        val newNode = EdutNode.create(event, parentHash, identity)
        nodes.add(newNode)
        return newNode
    }

    /**
     * Importa un nodo recibido externamente.
     * Valida firma y continuidad estricta de parent_hash.
     */
    fun importNode(node: EdutNode, pubKeyBytes: ByteArray) {
        require(node.verify(pubKeyBytes)) { "Nodo inválido: firma o hash incorrecto" }
        
        val currentHead = getHeadHash()
        require(node.parentHash.contentEquals(currentHead)) {
            "Nodo rechazado: parent_hash no encadena con la cabeza actual"
        }
        
        nodes.add(node)
    }

    fun toList(): List<EdutNode> = nodes.toList()
    fun findByHash(hash: ByteArray): EdutNode? = nodes.find { it.selfHash.contentEquals(hash) }

    /**
     * Verifica la integridad de toda la cadena.
     */
    fun verifyAll(pubKeyBytes: ByteArray): Boolean {
        var expectedParent = EdutNode.GENESIS_PARENT
        for (node in nodes) {
            if (!node.parentHash.contentEquals(expectedParent)) return false
            if (!node.verify(pubKeyBytes)) return false
            expectedParent = node.selfHash
        }
        return true
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
