package org.miledex.amar.chat

import android.content.Context
import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.data.ConversationEntity
import org.miledex.amar.data.MessageEntity
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutSession

// This excerpt shows part of EdutSessionManager: the companion accessor and the
// inbox and incoming-message sync that runs over all sessions.
// Members used here but declared elsewhere in the class:
//   val nodeIdHex: String
//   suspend fun syncIncoming(sessionId: Long, peerPublicKey: ByteArray): Int
//   private suspend fun ensureSession(entity: ConversationEntity)
//   private fun toHex(bytes: ByteArray): String
class EdutSessionManager private constructor(private val context: Context) {

    internal val dao: AmarDao = AmarDatabase.getInstance(context).amarDao()

    // Identidad
    val identity = EdutIdentity(context)
    private val keyManager = EdutKeyManager(context)
    @Volatile private var ratchetCipher = RatchetCipher(keyManager)

    // Sesiones activas en memoria
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    @Volatile private var client: EdutClient = EdutClient()

    companion object {
        @Volatile private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance. applicationContext keeps the singleton from holding a shorter-lived
                // context.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    suspend fun syncAll(): Int = withContext(Dispatchers.IO) {
        var totalNew = 0

        // 1. Descubrir sesiones nuevas desde el servidor
        val inboxResult = client.inbox(identity.nodeId)
        // A failed inbox call is treated as empty and only logged, so existing sessions are still
        // polled.
        val inboxSessions = inboxResult.getOrNull()?.sessions ?: emptyList()
        Log.d("EdutSessionManager", "Inbox: ${inboxSessions.size} sesiones del servidor (error: ${inboxResult.exceptionOrNull()?.message})")

        for (inboxSession in inboxSessions) {
            val sid = inboxSession.sessionId
            // Sessions already stored locally are skipped here and picked up by the polling pass
            // over active conversations below.
            if (dao.getConversation(sid) != null) continue
            // The creator is read from the first event, so a session with no events cannot be
            // registered.
            if (inboxSession.eventCount <= 0) continue

            val eventsResp = client.getEvents(sid.toUInt(), 0).getOrNull() ?: continue
            val firstEvent = eventsResp.events.firstOrNull() ?: continue

            // Obtener nodeId del creador desde el primer evento
            val creatorEvent = EdutEvent.fromBytes(
                Base64.decode(firstEvent.eventBytes, Base64.NO_WRAP)
            )
            val creatorHex = toHex(creatorEvent.nodeId)
            // Sesiones creadas por este mismo nodo no se registran
            if (creatorHex == nodeIdHex) continue

            // Reutilizar la etiqueta de una conversación previa con el mismo peer
            val existingPeerConvo = dao.getLatestConversationWith(creatorHex)
            // With no earlier conversation, the label is the first 8 hex characters of the creator
            // id.
            val derivedName = existingPeerConvo?.peerLabel ?: creatorHex.take(8)

            val conversation = ConversationEntity(
                sessionId = sid,
                peerNodeId = creatorHex,
                peerLabel = derivedName,
                sessionState = inboxSession.state
            )
            dao.insertConversation(conversation)

            ensureSession(conversation)
            Log.i("EdutSessionManager", "Inbox: nueva conversación $sid de $creatorHex")

            // 2. Eventos de esta sesión
            val allEvents = eventsResp.events
            var sessionNew = 0

            // 3. Guardar índice de cada evento remoto
            for (ev in allEvents) {
                val evPub = toHex(
                    EdutEvent.fromBytes(
                        Base64.decode(ev.eventBytes, Base64.NO_WRAP)
                    ).nodeId
                )
                if (evPub == nodeIdHex) continue
                // Matching on session, dagIndex and direction "in" keeps a rerun from inserting
                // the same incoming event twice.
                val exists = dao.messageExists(sid, ev.dagIndex, "in") > 0
                if (!exists) {
                    // The row starts with an empty body. The decrypted text is written later,
                    // matched by dagIndex, when its body is downloaded.
                    dao.insertMessage(
                        MessageEntity(
                            sessionId = sid,
                            direction = "in",
                            plaintext = "",
                            prevHash = ev.selfHash,
                            dagIndex = ev.dagIndex,
                            fromNodeId = evPub
                        )
                    )
                    totalNew++
                    sessionNew++
                }
            }
            // 4. Avanzar el tip del DAG para que los enviados posteriores sean correctos
            val tipEvent = allEvents.last()
            // allEvents is never empty here because the loop moves on when there is no first
            // event, so last() cannot throw. The stored index is one past the tip: a tip at
            // dagIndex 4 stores 5.
            dao.updateSyncIndex(sid, tipEvent.dagIndex + 1)
            // This has no effect unless the session is in activeSessions.
            activeSessions[sid]?.advanceTip(tipEvent.selfHash)

            // Clave pública del remitente
            val senderPub = client.getPublicKey(creatorHex).getOrNull()

            // 5. Descargar blobs y detectar perfil (texto, media, interactive, response)
            if (senderPub != null) {
                val bodyResp = client.getBodies(sid.toUInt(), 0, identity.nodeId).getOrNull()
                bodyResp?.bodies?.forEach { bodyEntry ->
                    val ciphertext = Base64.decode(bodyEntry.ciphertext, Base64.NO_WRAP)
                    val nonce      = Base64.decode(bodyEntry.nonce, Base64.NO_WRAP)
                    // A body that fails to decrypt is skipped, and its row keeps the empty
                    // plaintext.
                    val plaintext  = ratchetCipher.decrypt(sid, ciphertext, nonce, senderPub) ?: return@forEach
                    val plainStr   = String(plaintext, Charsets.UTF_8)

                    // The first matching check wins, so a string accepted by several checks gets
                    // the earliest type in this list.
                    val msgType = when {
                        ProfileMessage.isProfile(plainStr)               -> "profile"
                        MediaMessage.isMedia(plainStr)                   -> "media"
                        InteractiveMessage.isInteractive(plainStr)       -> "interactive"
                        InteractiveResponse.isResponse(plainStr)         -> "response"
                        else                                             -> "text"
                    }

                    if (msgType == "profile") {
                        // Guarda el perfil; no actualiza el cuerpo ni la vista previa del chat
                        val profile = ProfileMessage.fromJson(plainStr)
                        // Blank names are ignored, so a profile cannot clear the label; the
                        // message is still marked as profile.
                        if (profile != null && profile.name.isNotBlank()) {
                            dao.renameConversation(sid, profile.name)
                            // Renaming every conversation with this peer keeps labels consistent,
                            // since new conversations reuse the latest label.
                            dao.renameAllForPeer(creatorHex, profile.name)
                            Log.i("EdutSessionManager", "Perfil recibido (inbox): ${profile.name}")
                        }
                        dao.updateMessageType(sid, bodyEntry.dagIndex, "profile")
                    } else {
                        dao.updateMessageBody(sid, bodyEntry.dagIndex, plainStr)
                        if (msgType != "text") {
                            dao.updateMessageType(sid, bodyEntry.dagIndex, msgType)
                        }
                        // A response holding a "seal" selection shows a fixed label, and other
                        // responses show their first 50 characters. Media and interactive fall
                        // back to the raw string when parsing fails.
                        val preview = when (msgType) {
                            "response"    -> {
                                val resp = InteractiveResponse.fromJson(plainStr)
                                if (resp?.selections?.any { it.componentId == "seal" } == true)
                                    "Sesión sellada \uD83D\uDD12"
                                else plainStr.take(50)
                            }
                            "media"       -> MediaMessage.fromJson(plainStr)
                                                 ?.preview() ?: plainStr
                            "interactive" -> InteractiveMessage.fromJson(plainStr)
                                                 ?.title ?: plainStr
                            else          -> plainStr
                        }
                        dao.updateLastMessage(sid, preview)
                    }
                }
            }
            // sessionNew counts only rows inserted in this pass, so a rerun adds zero.
            dao.incrementUnread(sid, sessionNew)
        }

        // 6. Polling de sesiones existentes
        val existing = dao.getActiveConversations()
        for (convo in existing) {
            // A failure in one session is logged and skipped so the remaining sessions still sync.
            try {
                totalNew += syncIncoming(convo.sessionId, ByteArray(32))
            } catch (e: Throwable) {
                Log.w("EdutSessionManager", "Sync sesión ${convo.sessionId} falló: ${e.message}")
            }
        }

        Log.d("EdutSessionManager", "syncAll: $totalNew mensajes nuevos")
        totalNew
    }

}
