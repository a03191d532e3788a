package org.miledex.amar.chat

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.data.MessageEntity
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutSession

class EdutSessionManager private constructor(context: Context) {

    internal val dao: AmarDao = AmarDatabase.getInstance(context).amarDao()
    @Volatile private lateinit var client: EdutClient
    @Volatile private lateinit var ratchetCipher: RatchetCipher

    /** sessionId → EdutSession (one per active conversation). */
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    companion object {
        @Volatile private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                // Only the application context is kept. The second null check inside the lock
                // ensures that a single instance is ever created.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    suspend fun syncIncoming(sessionId: Long, peerPublicKey: ByteArray): Int = withContext(Dispatchers.IO) {
        val c = dao.getConversation(sessionId) ?: return@withContext 0
        // ensureSession must leave an entry in activeSessions for this id; otherwise the !!
        // throws.
        val session = activeSessions[sessionId] ?: run { ensureSession(c); activeSessions[sessionId]!! }

        // Only the low 32 bits of sessionId are sent. If the fetch fails, the method returns 0 and
        // changes no stored state.
        val events = client.getEvents(sessionId.toInt().toUInt(), c.lastSyncIndex)
            .getOrElse { return@withContext 0 }

        var newMessages = 0
        val newDagIndexes = mutableListOf<Int>()

        for (ev in events.events) {
            val event = EdutEvent.fromBytes(Base64.decode(ev.eventBytes, Base64.NO_WRAP))

            val senderHex = event.nodeId.toHex()

            // Ignorar eventos propios
            if (senderHex == nodeIdHex) continue

            // ── Ack event (attribute 0x40003) ────
            // El peer acusa recibo de un mensaje nuestro. No lo insertamos como
            // mensaje — actualizamos el status del mensaje original por dag_index.
            if (event.attributeId == 0x40003u) {
                val ackedDagIndex = event.value.toInt()
                // A valueExt of 2 means "read"; any other value means "delivered". Acks are never
                // counted as new messages.
                val newStatus = if (event.valueExt == 2L) "read" else "delivered"
                dao.updateMessageStatus(sessionId, ackedDagIndex, newStatus)
                Log.d("EdutSessionManager", "Ack recibido: dag_index=$ackedDagIndex → $newStatus")
                continue
            }

            // Deduplication is by session, dag_index and direction, so fetching an overlapping
            // range again inserts no duplicate rows. The body starts empty and is filled once the
            // ciphertext is decrypted.
            val already = dao.messageExists(sessionId, ev.dagIndex, "in")
            if (already > 0) continue

            dao.insertMessage(
                MessageEntity(
                    sessionId = sessionId,
                    direction = "in",
                    body = "",
                    selfHash = ev.selfHash,
                    dagIndex = ev.dagIndex,
                    peerNodeId = senderHex,
                )
            )

            newMessages++
            newDagIndexes.add(ev.dagIndex)
        }

        // The same start index feeds both body fetches below, so they cover exactly the events
        // just read, even though the stored cursor moves first.
        val fromDagIndex = c.lastSyncIndex  // guardar antes de actualizarlo
        if (events.events.isNotEmpty()) {
            val lastIndex = events.events.last().dagIndex
            // The cursor moves past the last event of any kind, including own and ack events, so
            // they are not fetched again. For example, if the last dag_index is 41, the next sync
            // starts at 42.
            dao.updateSyncIndex(sessionId, lastIndex + 1)
            session.advanceTip(events.events.last().selfHash)
        }

        if (newMessages > 0) {
            dao.incrementUnread(sessionId, newMessages)
            var lastDecryptedBody: String? = null
            // Descargar y descifrar los cuerpos
            val peerPub = client.getPublicKey(c.peerNodeId).getOrNull()
            Log.d("EdutSessionManager", "Descifrar bodies sesión $sessionId: sinceIndex=$fromDagIndex, peerPubKey=${peerPub != null}")
            if (peerPub != null) {
                // The bodies may include messages stored in earlier syncs; updateMessageBody
                // simply overwrites them.
                val bodies = client.getBodies(sessionId.toInt().toUInt(), fromDagIndex, identity.nodeId).getOrNull()
                Log.d("EdutSessionManager", "getBodies: ${bodies?.bodies?.size ?: "null"} bodies")
                bodies?.bodies?.forEach { body ->
                    val ctBytes = Base64.decode(body.ciphertext, Base64.NO_WRAP)
                    val rndBytes = Base64.decode(body.nonce, Base64.NO_WRAP)
                    val plain = ratchetCipher.decrypt(sessionId, ctBytes, rndBytes, peerPub)
                    if (plain != null) {
                        val text = String(plain, Charsets.UTF_8)
                        val type = when {
                            ProfileMessage.isProfile(text)         -> "profile"
                            MediaMessage.isMedia(text)             -> "media"
                            InteractiveMessage.isInteractive(text) -> "interactive"
                            InteractiveResponse.isResponse(text)   -> "response"
                            else                                   -> "text"
                        }
                        // Profile payloads rename the conversation but never become the visible
                        // body.
                        if (type == "profile") {
                            val prof = ProfileMessage.fromJson(text)
                            if (prof != null && prof.name.isNotBlank()) {
                                dao.renameConversation(sessionId, prof.name)
                                dao.renameAllForPeer(c.peerNodeId, prof.name)
                                Log.i("EdutSessionManager", "Perfil recibido: ${prof.name} para peer ${c.peerNodeId}")
                            }
                            dao.updateMessageType(sessionId, body.dagIndex, "profile")
                        } else {
                            dao.updateMessageBody(sessionId, body.dagIndex, text)
                            if (type != "text") dao.updateMessageType(sessionId, body.dagIndex, type)
                            if (type == "media") {
                                MediaMessage.fromJson(text)?.let { media ->
                                    runCatching { downloadMedia(sessionId, media.blobHash) }
                                }
                            }
                            // Each decrypted body overwrites this, so the preview shows the last
                            // one in the list.
                            lastDecryptedBody = when (type) {
                                "media" -> MediaMessage.fromJson(text)?.preview() ?: text
                                "interactive" -> InteractiveMessage.fromJson(text)?.title ?: text
                                "response" -> {
                                    val r = InteractiveResponse.fromJson(text)
                                    if (r?.selections?.any { it.componentId == "seal" } == true)
                                        "Sesión sellada 🔒" else text.take(50)
                                }
                                else -> text
                            }
                        }
                    }
                }
            }

            // ── Retry: si algún mensaje nuevo sigue sin body, re-sync en 2s ──
            val stillEmpty = newDagIndexes.count { idx ->
                dao.getMessageBody(sessionId, idx).isNullOrEmpty()
            }
            // There is a single retry, and the 2 s delay suspends this call before it returns.
            if (stillEmpty > 0) {
                Log.d("EdutSessionManager", "$stillEmpty messages still empty — scheduling body retry in 2s")
                kotlinx.coroutines.delay(2000)
                val retryBodies = client.getBodies(sessionId.toInt().toUInt(), fromDagIndex, identity.nodeId).getOrNull()
                retryBodies?.bodies?.forEach { body ->
                    val ctB = Base64.decode(body.ciphertext, Base64.NO_WRAP)
                    val rndB = Base64.decode(body.nonce, Base64.NO_WRAP)
                    // Without the peer key nothing can be decrypted, so every body is skipped.
                    val peerPubLocal = peerPub ?: return@forEach
                    val plain = ratchetCipher.decrypt(sessionId, ctB, rndB, peerPubLocal) ?: return@forEach
                    val text = String(plain, Charsets.UTF_8)
                    val jsonType = when {
                        ProfileMessage.isProfile(text)         -> "profile"
                        MediaMessage.isMedia(text)             -> "media"
                        InteractiveMessage.isInteractive(text) -> "interactive"
                        InteractiveResponse.isResponse(text)   -> "response"
                        else                                   -> "text"
                    }
                    if (jsonType == "profile") {
                        dao.updateMessageType(sessionId, body.dagIndex, "profile")
                    } else {
                        dao.updateMessageBody(sessionId, body.dagIndex, text)
                        if (jsonType != "text") dao.updateMessageType(sessionId, body.dagIndex, jsonType)
                        // Unlike the first pass, the first decrypted body wins here, cut to 100
                        // characters.
                        if (lastDecryptedBody == null) lastDecryptedBody = text.take(100)
                    }
                    Log.d("EdutSessionManager", "Body retry ok dag=${body.dagIndex}")
                }
            }

            lastDecryptedBody?.let { dao.updateLastMessage(sessionId, it) }

            // Aceptación recibida del peer → sellamos la sesión localmente también.
            val allMsgs = dao.getMessages(sessionId)
            // This scans every stored message, so an acceptance received earlier calls sealLocal
            // again on each sync that brings new messages.
            val peerAccepted = allMsgs.any { m ->
                m.messageType == "response" && m.direction == "in" &&
                        InteractiveResponse.fromJson(m.body)?.selections?.any {
                            it.componentId == "seal" &&
                                    it.value   == "accept"
                        } == true
            }
            if (peerAccepted) sealLocal(sessionId)
        }

        if (newDagIndexes.isNotEmpty()) {
            // Delivery acks go out only after bodies and any retry are done. A failure here is
            // swallowed and does not change the returned count.
            runCatching { sendDeliveredAcks(sessionId, newDagIndexes) }
        }
        Log.d("EdutSessionManager", "Sync sesión $sessionId: $newMessages mensajes nuevos")
        newMessages
    }

}
