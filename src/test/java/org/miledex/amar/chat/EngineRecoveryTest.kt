/*
 * Exercises the chat engine's failure paths between two devices on the local stub server: a body
 * post that fails and is queued for retry, a send on a DAG tip the peer already moved, a peer with
 * no registered key, bodies that fail to decrypt, and a legacy body with no version byte. Each
 * test opens a session from A to B and then disturbs one step. It does so by swapping a private
 * field through reflection, or by appending raw events and bodies with a separate EdutSession. It
 * then checks the local rows through each device's dao and the relay's state through the
 * EdutClient.
 */
package org.miledex.amar.chat

import java.io.IOException
import java.nio.ByteBuffer
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutSession
import org.miledex.edut.HttpTransport
import org.miledex.edut.Transport
import org.miledex.edut.crypto.AmarCipher
import org.miledex.edut.crypto.RatchetHeader

class EngineRecoveryTest : TwoDevices() {

    @Test
    fun failedBodyPostIsQueuedAndFlushedStaleOnesDropped() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        // The network drops right after the event: the body post fails.
        val http = HttpTransport(url)
        // Replaces A's private client with one that passes every call to the real HTTP transport,
        // except posts whose path ends in "/body", which throw. The event chain therefore reaches
        // the server while the encrypted body does not.
        setField(a, "client", EdutClient(object : Transport by http {
            override fun post(path: String, jsonBody: String) =
                if (path.endsWith("/body")) throw IOException("sin red") else http.post(path, jsonBody)
        }))
        a.sendMessage(sid, "Pendiente", "text")
        // single() also asserts that the failed send left exactly one queued body.
        val queued = a.dao.getPendingBodies(Long.MAX_VALUE).single()
        a.dao.updatePendingBodyRetry(queued.id, 0)   // its backoff has run out
        // Adds a second copy of the queued body dated 25 hours back (25 × 3,600,000 ms). Passing
        // id 0 keeps it from reusing the first row's id.
        a.dao.insertPendingBody(queued.copy(id = 0, createdAt = System.currentTimeMillis() - 25 * 3_600_000L))
        // Restores a working client so that the flush can reach the server.
        setField(a, "client", EdutClient(url))

        // Only the fresh body counts as flushed, and the queue is then empty. The 25-hour-old copy
        // therefore leaves the queue without being delivered.
        assertEquals(1, a.flushPendingBodies())
        assertEquals(0, a.dao.pendingBodyCount())
        b.syncAll()
        // B can read the text only if the flushed body was posted for the right event.
        assertEquals("Pendiente", b.dao.getConversation(sid)!!.lastMessageBody)
    }

    @Test
    fun sendOnAMovedTipResyncsAndKeepsThePeersMessage() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        b.syncAll()
        // B's text takes dag index 1, after the profile event at 0, while A's local tip still
        // points at 0.
        b.sendMessage(sid, "Tengo fiebre", "text")   // A does not know the tip moved

        val msgId = a.sendMessage(sid, "¿Desde cuándo?", "text")
        // A's message still lands at index 2. So the send must pick up the moved tip and chain
        // after B's event instead of failing or reusing index 1.
        assertEquals(2, a.dao.getMessages(sid).single { it.id == msgId }.dagIndex)
        // A receives B's message as one new message, which shows that the resync did not skip it.
        assertEquals(1, a.syncIncoming(sid, ByteArray(32)))
        assertEquals("Tengo fiebre", a.dao.getMessageBody(sid, 1))
        assertEquals(1, b.syncIncoming(sid, ByteArray(32)))
        assertEquals("¿Desde cuándo?", b.dao.getMessageBody(sid, 2))
    }

    @Test
    fun peerWithoutKeyGetsEventsButNoBody() = runBlocking {
        // A freshly generated identity that was never registered with the relay, so it has no
        // public key or prekeys to encrypt to.
        val stranger = EdutIdentity.generate().nodeId
        val hex = stranger.joinToString("") { "%02x".format(it) }
        val sid = a.openConversation(hex, "Desconocido")
        val msgId = a.sendMessage(sid, "Hola", "text")

        assertEquals(1, a.dao.getMessages(sid).single { it.id == msgId }.dagIndex)
        // Both the profile event and the text event still reach the server even though no body can
        // be sealed for this peer.
        assertEquals(2, server.getEvents(sid.toUInt(), 0).getOrThrow().events.size)
        assertTrue(server.getBodies(sid.toUInt(), 0, stranger).getOrThrow().bodies.isEmpty())
        // sendMedia reports -1 when the peer has no key, instead of uploading a blob.
        assertEquals(-1L, a.sendMedia(sid, byteArrayOf(1, 2), "informe.pdf", "application/pdf"))
    }

    @Test
    fun bodyThatFailsToDecryptLeavesRowEmptyAndRatchetUsable() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        b.syncAll()
        // Events of A's whose bodies arrive damaged: a ratchet message, and a handshake whose
        // init length is garbled.
        val session = EdutSession(sid.toUInt(), a.identity, server).apply { advanceTip(a.dao.getConversation(sid)!!.dagTip) }
        // For version byte 2 (a ratchet message) and 3 (an X3DH init), appends an event through a
        // session placed at A's tip. It then posts 120 random bytes as that event's body, with the
        // version in the first byte.
        val damaged = listOf(2, 3).map { version ->
            session.sendEvent(EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT, 262145u, 0u).getOrThrow()
            val garbage = Random.nextBytes(120).also { it[0] = version.toByte() }
            // For the init, writes Int.MAX_VALUE - 40 at offset 1, a length far beyond the 120
            // bytes present. Adding 41 or more to it overflows an Int, so the parser has to reject
            // it without reading out of range.
            if (version == 3) ByteBuffer.wrap(garbage).putInt(1, Int.MAX_VALUE - 40).putInt(45, 0)
            server.postBody(sid.toUInt(), session.lastDagIndex, a.identity.nodeId, b.identity.nodeId, garbage, Random.nextBytes(24))
            session.lastDagIndex
        }

        // Both damaged events still count as received, with an empty body stored for each.
        assertEquals(2, b.syncIncoming(sid, ByteArray(32)))
        damaged.forEach { assertEquals("", b.dao.getMessageBody(sid, it)) }
        a.sendMessage(sid, "Sigue funcionando", "text")
        // A later ratchet message decrypts normally, so the failed attempts left B's ratchet state
        // unchanged.
        assertEquals(1, b.syncIncoming(sid, ByteArray(32)))
        assertEquals("Sigue funcionando", b.dao.getConversation(sid)!!.lastMessageBody)
    }

    @Test
    fun legacyBodyWhoseFirstByteIsTheInitVersionArrives() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        b.syncAll()
        // A legacy body carries no version byte: its first byte is random, here the X3DH init's.
        val session = EdutSession(sid.toUInt(), a.identity, server).apply { advanceTip(a.dao.getConversation(sid)!!.dagTip) }
        session.sendEvent(EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT, 262145u, 0u).getOrThrow()
        // Encrypts with the legacy AmarCipher until the ciphertext's first byte happens to equal
        // the init version. With a random first byte this takes about 256 tries on average.
        val (ciphertext, nonce) = generateSequence {
            AmarCipher.encrypt("Mensaje numero 200".toByteArray(), a.identity.privateKeyBytes, b.identity.publicKeyBytes)
        }.first { it.first[0] == RatchetHeader.VERSION_INIT }
        server.postBody(sid.toUInt(), session.lastDagIndex, a.identity.nodeId, b.identity.nodeId, ciphertext, nonce)

        // B must still recover the plaintext once the body fails to parse as an init.
        assertEquals(1, b.syncIncoming(sid, ByteArray(32)))
        assertEquals("Mensaje numero 200", b.dao.getMessageBody(sid, session.lastDagIndex))
    }
}
