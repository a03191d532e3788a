/*
 * Exercises the session calls of EdutClient against an EdutServerStub on a free port, started
 * before each test and stopped after it. Two identities share one session id and append events in
 * turn, each building on the tip the other produced; the server's verification result and its
 * refusal of a stale parent are then checked. Server errors are compared by the status code
 * carried in EdutServerException.
 */
package org.miledex.edut

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.miledex.stubs.EdutServerStub

class EdutClientSessionTest {

    private val port = ServerSocket(0).use { it.localPort }
    private val stub = EdutServerStub(port)
    private val client = EdutClient("http://127.0.0.1:$port")
    private val header = EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT

    @Before fun start() = stub.start(0, true)
    @After fun stop() = stub.stop()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    /**
     * Null when the call succeeded or failed with another exception, so an unexpected error shows
     * up as null in the assertion.
     */
    private fun code(r: Result<*>) = (r.exceptionOrNull() as? EdutServerException)?.code

    @Test
    fun eventsChainOnTheTipAndVerify() {
        val medic = EdutIdentity.generate()
        val patient = EdutIdentity.generate()
        client.registerIdentity(medic, "Medic").getOrThrow()
        client.registerIdentity(patient, "Patient").getOrThrow()
        val mine = EdutSession(7u, medic, client)
        mine.open(patient.nodeId.hex()).getOrThrow()
        assertEquals("Active", mine.state)

        val tip1 = mine.sendEvent(header, 262145u, 0u, 1L).getOrThrow()
        // The patient's copy of the session starts from the medic's tip, so its event chains after
        // it.
        val theirs = EdutSession(7u, patient, client).apply { advanceTip(tip1.hex()) }
        val tip2 = theirs.sendEvent(header, 0x00040003u, 0u, 1L).getOrThrow()
        // The second event of the session sits at index 1.
        assertEquals(1, theirs.lastDagIndex)
        // The medic opened the session toward the patient, so it appears in the patient's inbox.
        assertEquals(7L, client.inbox(patient.nodeId).getOrThrow().sessions.single().sessionId)

        val verify = client.verifySession(7u).getOrThrow()
        assertTrue(verify.valid)
        assertEquals(2, verify.eventCount)
        assertEquals(tip2.hex(), verify.tip)
        // The medic's session still points at tip1: its next event names a parent that is no longer the tip.
        assertEquals(422, code(mine.sendEvent(header, 262145u, 0u, 2L)))
    }

    @Test
    fun unregisteredSenderIsRefusedAndReopenIsFine() {
        val stranger = EdutIdentity.generate()
        val session = EdutSession(9u, stranger, client)
        // Opening succeeds for an unregistered identity, and opening the same session again also
        // succeeds.
        session.open("00").getOrThrow()
        assertTrue(session.open().isSuccess)
        // Only sending checks registration: the event is refused with 422, and the server holds no
        // public key for this identity.
        assertEquals(422, code(session.sendEvent(header, 262145u, 0u)))
        assertEquals(404, code(client.getPublicKey(stranger.nodeId.hex())))
    }
}
