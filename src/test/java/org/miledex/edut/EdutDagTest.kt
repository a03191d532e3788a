/*
 * Builds EdutDag chains locally, with no server, and checks how parent hashes link nodes and when
 * verification of the whole chain passes or fails. Events share every field except author and
 * Lamport counter, so node contents differ only where a test needs them to.
 */
package org.miledex.edut

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EdutDagTest {

    private val me = EdutIdentity.generate()
    private val header = EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT

    /**
     * Only the signer's node id and the Lamport value vary between events.
     */
    private fun event(id: EdutIdentity, lamport: ULong) = EdutEvent.new(header, id.nodeId, lamport, 7u, 1u, 42)

    @Test
    fun appendedEventsChainAndVerify() {
        val dag = EdutDag()
        val first = dag.append(event(me, 1u), me)
        val second = dag.append(event(me, 2u), me)

        // The first node's parent is the genesis constant, and each later node names the previous
        // node's self hash.
        assertTrue(first.parentHash.contentEquals(EdutNode.GENESIS_PARENT))
        assertTrue(second.parentHash.contentEquals(first.selfHash))
        // A serialized node is expected to take 192 bytes.
        assertEquals(192, second.toBytes().size)
        assertTrue(dag.verifyAll(me.publicKeyBytes))

        // After a head set from outside, the chain goes on from each node added.
        val moved = EdutDag().apply { setHeadHash(second.selfHash) }
        val third = moved.append(event(me, 3u), me)
        assertTrue(moved.append(event(me, 4u), me).parentHash.contentEquals(third.selfHash))
        // Nodes built outside with EdutNode.create on the current headHash are imported with the
        // signer's public key.
        moved.importNode(EdutNode.create(event(me, 5u), moved.headHash, me), me.publicKeyBytes)
        moved.importNode(EdutNode.create(event(me, 6u), moved.headHash, me), me.publicKeyBytes)
    }

    @Test
    fun brokenChainOrForeignSignatureFailsVerification() {
        // Nodo con parent que no es la cabeza real
        val wrongParent = EdutDag()
        wrongParent.append(event(me, 1u), me)
        // Overwriting the head with a made-up hash makes the next append name a parent that no
        // node has, so verifyAll fails.
        wrongParent.setHeadHash(ByteArray(32) { 1 })
        wrongParent.append(event(me, 2u), me)
        assertFalse(wrongParent.verifyAll(me.publicKeyBytes))

        // Nodo bien encadenado pero firmado por otra identidad
        val other = EdutIdentity.generate()
        val foreign = EdutDag()
        foreign.append(event(me, 1u), me)
        // The node is imported under the other identity's key, but verifyAll checks every node
        // with this identity's key and fails on it.
        foreign.importNode(EdutNode.create(event(other, 2u), foreign.headHash, other), other.publicKeyBytes)
        assertFalse(foreign.verifyAll(me.publicKeyBytes))
    }
}
