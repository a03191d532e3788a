/*
 * Covers messaging end to end between two managers on the stub server. It tests startup
 * registration and prekeys, a migration from database version 4, the event and body chain of a
 * first message, the peer's sync and its delivered ack, encrypted media, and sealing that makes
 * the next send open a new session. The tests check the relay through EdutClient calls and each
 * device's local state through its dao.
 */
package org.miledex.amar.chat

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miledex.amar.data.AmarDatabase
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutEvent

class MessagingTest : TwoDevices() {

    /**
     * Server responses carry ciphertexts and event bytes as Base64; this decodes them for
     * byte-level checks.
     */
    private fun unb64(s: String) = Base64.getDecoder().decode(s)

    @Test
    fun startupRegistersIdentityAndPublishesPrekeys() {
        assertArrayEquals(a.identity.publicKeyBytes, server.getPublicKey(a.nodeIdHex).getOrThrow())
        // Startup must have published one-time prekeys, without which a peer cannot open an X3DH
        // session.
        assertTrue(server.getPrekeyCount(b.nodeIdHex).getOrThrow() > 0)
        assertEquals("Dra. Ana", a.displayName)
    }

    @Test
    fun startupOnADatabaseFromVersion4MigratesAndStoresPrekeys() {
        val ctx = DeviceContext(app, "c_")
        // Clears the database singleton so that get() opens the database at this device's prefixed
        // path.
        setStatic(AmarDatabase::class.java, null)
        AmarDatabase.get(ctx).openHelper.writableDatabase.apply {
            // Rolls the new database back to a version-4 shape by dropping the four later tables
            // and messages.status, then setting user_version to 4. The next open therefore runs
            // the migrations from 4.
            listOf("ratchet_states", "skipped_keys", "local_prekeys", "pending_bodies").forEach { execSQL("DROP TABLE $it") }
            execSQL("ALTER TABLE messages DROP COLUMN status")
            version = 4
        }
        AmarDatabase.get(ctx).close()
        // start clears the singleton again, so the manager reopens the downgraded file and
        // migrates it.
        val c = start(ctx, url) { newManager(ctx) }
        // A current signed prekey and a working pending_bodies count show that the migration
        // recreated the dropped tables.
        assertNotNull(runBlocking { c.dao.getCurrentSpk() })
        assertEquals(0, runBlocking { c.dao.pendingBodyCount() })
    }

    @Test
    fun sendChainsEventsAndPostsHybridThenRatchetBodies() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        val msgId = a.sendMessage(sid, "Hola", "text")

        // The profile event takes dag index 0, so the first text is at 1.
        assertEquals(1, a.dao.getMessages(sid).single { it.id == msgId }.dagIndex)
        assertEquals(2, server.getEvents(sid.toUInt(), 0).getOrThrow().events.size)
        // The profile opens the session with X3DH (version byte 3), the text rides the ratchet (2).
        val bodies = server.getBodies(sid.toUInt(), 0, b.identity.nodeId).getOrThrow().bodies
        assertEquals(listOf<Byte>(3, 2), bodies.map { unb64(it.ciphertext)[0] })
        // What the ratchet info and the crypto bar read: hybrid PQ state with a media root key.
        val ratchet = a.dao.getRatchetState(sid)!!
        // The checks use protocol version 3, a media root key and a send counter of 2 after the
        // profile and the text.
        assertEquals(3, ratchet.protocolVersion)
        assertNotNull(ratchet.mediaRootKey)
        assertEquals(2, ratchet.sendN)
        // As the DAG check does it.
        val verify = EdutClient(a.xtr.activeUrl!!).verifySession(sid.toInt().toUInt()).getOrThrow()
        assertTrue(verify.valid)
        assertEquals(2, verify.eventCount)
        assertEquals(a.dao.getConversation(sid)!!.dagTip, verify.tip)
        assertEquals("Hola", a.dao.getConversation(sid)!!.lastMessageBody)
    }

    @Test
    fun peerFindsSessionDecryptsAndAcks() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        a.sendMessage(sid, "Hola", "text")

        // B's first sync finds the session in its inbox and imports both messages, and it labels
        // the peer with A's display name.
        assertEquals(2, b.syncAll())
        val conv = b.dao.getConversation(sid)!!
        assertEquals(a.nodeIdHex, conv.peerNodeId)
        assertEquals("Dra. Ana", conv.peerLabel)
        assertEquals("Hola", conv.lastMessageBody)
        // The unread count includes the profile message as well as the text.
        assertEquals(2, conv.unreadCount)
        assertEquals(listOf("profile", "text"), b.dao.getMessages(sid).sortedBy { it.dagIndex }.map { it.messageType })

        a.sendMessage(sid, "¿Cómo sigue?", "text")
        assertEquals(1, b.syncIncoming(sid, ByteArray(32)))
        assertEquals("¿Cómo sigue?", b.dao.getMessageBody(sid, 2))
        assertEquals(3, b.dao.getConversation(sid)!!.unreadCount)

        // The delivered ack is B's event 3 naming dag_index 2.
        val ack = server.getEvents(sid.toUInt(), 3).getOrThrow().events.single()
        val event = EdutEvent.fromBytes(unb64(ack.eventBytes))
        assertArrayEquals(b.identity.nodeId, event.nodeId)
        // The ack event uses attribute 0x40003 and names the delivered dag index 2 in its value,
        // with 1 expected in valueExt.
        assertEquals(0x40003u, event.attributeId)
        assertEquals(2, event.value)
        assertEquals(1L, event.valueExt)
        // A reads the ack (no new message) and chains its next event on it.
        assertEquals(0, a.syncIncoming(sid, ByteArray(32)))
        val next = a.sendMessage(sid, "Gracias", "text")
        assertEquals(4, a.dao.getMessages(sid).single { it.id == next }.dagIndex)
    }

    @Test
    fun mediaIsUploadedEncryptedAndPeerDecryptsIt() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        // A fixed 5000-byte pattern lets the download be compared byte for byte.
        val photo = ByteArray(5000) { (it * 7).toByte() }
        a.sendMedia(sid, photo, "rx.jpg", "image/jpeg")

        assertEquals(2, b.syncAll())
        val media = MediaMessage.fromJson(b.dao.getMessages(sid).single { it.messageType == "media" }.body)!!
        assertEquals("rx.jpg", media.fileName)
        // The conversation preview shows a media label instead of the media JSON.
        assertEquals("📷 Imagen", b.dao.getConversation(sid)!!.lastMessageBody)
        val stored = server.getBlob(sid.toUInt(), media.blobHash).getOrThrow()
        // The stored blob's first 5000 bytes differ from the photo, so the server never held the
        // plaintext.
        assertFalse(unb64(stored.ciphertext).copyOf(photo.size).contentEquals(photo))
        assertArrayEquals(photo, b.downloadMedia(sid, media.blobHash)!!.readBytes())
    }

    @Test
    fun acceptedSealRequestSealsBothSidesAndNextSendOpensNewSession() = runBlocking {
        val sid = a.openConversation(b.nodeIdHex, "Beto")
        // A seal request is an interactive message with a "seal" buttons component whose options
        // carry the confirm and decline actions.
        val request = InteractiveMessage(title = "Solicitud de sellado", components = listOf(
            Component(type = "buttons", id = "seal", options = listOf(
                Option("accept", "Aceptar", "SEAL_CONFIRM"), Option("decline", "Declinar", "SEAL_DECLINE")))))
        a.sendMessage(sid, request.toJson(), "interactive")
        b.syncAll()
        val asked = b.dao.getMessages(sid).single { it.messageType == "interactive" }
        assertEquals("Solicitud de sellado", b.dao.getConversation(sid)!!.lastMessageBody)

        // B taps "accept": the response goes out, then B seals locally.
        val response = InteractiveResponse(refDagIndex = asked.dagIndex, selections = listOf(Selection("seal", "accept")))
        b.sendMessage(sid, response.toJson(), "response")
        // B answers first and only then seals locally. Sealing removes B's ratchet state, so
        // sending after it could not encrypt.
        b.sealLocal(sid)
        assertEquals("Sealed", b.dao.getConversation(sid)!!.state)
        assertEquals(null, b.dao.getRatchetState(sid))

        // A takes B's accept response as one message and marks its own side sealed as well.
        assertEquals(1, a.syncIncoming(sid, ByteArray(32)))
        assertEquals("Sealed", a.dao.getConversation(sid)!!.state)
        assertEquals("Sesión sellada 🔒", a.dao.getConversation(sid)!!.lastMessageBody)
        // sealSession then closes the session on the server too.
        assertTrue(a.sealSession(sid))
        assertEquals("Sealed", server.getSession(sid.toUInt()).getOrThrow().state)

        // Sending to a sealed conversation opens a new session with the same peer instead of
        // appending to the old one.
        a.sendMessage(sid, "Nueva consulta", "text")
        val fresh = a.dao.getLatestConversationWith(b.nodeIdHex)!!
        assertNotEquals(sid, fresh.sessionId)
        assertEquals("Nueva consulta", fresh.lastMessageBody)
        // B imports the new session with its profile and text, two messages in total.
        assertEquals(2, b.syncAll())
        assertEquals("Nueva consulta", b.dao.getConversation(fresh.sessionId)!!.lastMessageBody)
    }
}
