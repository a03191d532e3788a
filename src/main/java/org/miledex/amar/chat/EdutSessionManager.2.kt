package org.miledex.amar.chat

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.MessageEntity
import org.miledex.amar.data.PendingBodyEntity
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutSession
import org.miledex.edut.crypto.Sha3

class EdutSessionManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "EdutSessionManager"

        @Volatile private var INSTANCE: EdutSessionManager? = null

        /**
         * Double-checked locking keeps one instance per process. The application context is held
         * so no Activity is retained.
         */
        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    internal val dao = AmarDatabase.getInstance(context).amarDao()

    // sessionId → EdutSession
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    @Volatile private var client: EdutClient = EdutClient(context)

    // Cache del ratchet
    @Volatile private var ratchetCipher: RatchetCipher = RatchetCipher(context)

    /**
     * This is computed once at construction and reused as the sender id of every outgoing row.
     */
    val nodeIdHex: String = identity.nodeId.toHex()

    // ── Enviar mensaje ────────────────────────────────────────────────────────

    /**
     * Envía un mensaje dentro de una sesión existente.
     * Guarda en Room ANTES de llamar al proto.
     * Actualiza estado y lamport post-envío.
     */
    suspend fun sendMessage(sessionId: Long, body: String, messageType: String? = null): Long = withContext(Dispatchers.IO) {
        val conv = dao.getConversation(sessionId)
            ?: throw IllegalStateException("Conversación $sessionId no encontrada")

        // Si la sesión en Room está Sealed, abrimos una sesión nueva automáticamente.
        if (conv.state == "Sealed") {
            // A sealed conversation is replaced by a new session, and the send repeats on the new
            // id.
            val newSessionId = reopenConversation(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada → nueva sesión $newSessionId")
            return@withContext sendMessage(newSessionId, body)
        }

        // ensureSession is expected to add the session to activeSessions. If it does not, the !!
        // throws.
        val session = activeSessions[sessionId]
            ?: run { ensureSession(conv); activeSessions[sessionId]!! }

        // 1) Guardar en Room antes del envío
        val cargoHash = Sha3.hash256Bytes(body.toByteArray()).toHex()
        val localMsg = MessageEntity(
            sessionId         = sessionId,
            direction         = "out",
            body              = body,
            cargoHash         = cargoHash,
            sentBy            = nodeIdHex,
            type              = messageType
        )
        // The row is stored before any network call, so a failed send still leaves the message in
        // Room, and msgId is returned on every path below.
        val msgId = dao.insertMessage(localMsg)

        // 2) Prefetch del public key del peer (usado para cifrar el body)
        val recipientPubKey = client.getPublicKey(conv.peerNodeId)
            .onFailure { e ->
                Log.w(TAG, "getPublicKey(${conv.peerNodeId}) falló: ${e.message}")
            }.onSuccess { key ->
                Log.d(TAG, "getPublicKey(${conv.peerNodeId}) ok — ${key.size} bytes")
            }.getOrNull()

        // 3) Enviar evento
        val result = session.sendEvent(
            EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT,
            262145,
            0,
            System.currentTimeMillis() / 1000
        )

        result
            .onSuccess { tip ->
                // 4a) Éxito: actualizar Room con tip, dag_index y lamport real
                val dagIdx = session.getLastDagIndex()
                // The local row is marked confirmed with the DAG index the session just assigned.
                dao.confirmMessage(msgId, dagIdx)
                dao.updateConversationState(
                    sessionId,
                    session.getState(),
                    tip.toHex()
                )
                dao.updateLamport(sessionId, session.getCurrentLamport())
                // Preview para el inbox
                val preview = when (messageType) {
                    "media"   -> MediaMessage.fromJson(body)?.preview() ?: body.take(50)
                    "response",
                    "text",
                    "interactive" -> body.take(100)
                    else      -> null
                }
                if (preview != null) dao.updateLastMessage(sessionId, preview)
                Log.d(TAG, "Mensaje $msgId confirmado en DAG dag_index=$dagIdx")

                // Cifrar el body y publicarlo para el peer
                if (recipientPubKey != null) {
                    // This turns the hex node id into bytes, two characters per byte, so "0a1f"
                    // becomes [0x0a, 0x1f]. A non-hex pair throws NumberFormatException.
                    val peerNodeIdBytes = conv.peerNodeId.chunked(2)
                        .map { it.toInt(16).toByte() }.toByteArray()
                    Log.i(TAG, "postBody: encrypting dag=$dagIdx for peer=${conv.peerNodeId.take(8)}")
                    // Encryption or posting errors are caught here, so the message stays confirmed
                    // in the DAG even if its body never reaches the peer.
                    runCatching {
                        val (ciphertext, nonce) = ratchetCipher.encrypt(
                            sessionId, body.toByteArray(Charsets.UTF_8),
                            conv.peerNodeId, recipientPubKey
                        )
                        Log.i(TAG, "postBody: encrypted ${ciphertext.size}B, posting...")
                    client.postBody(sessionId.toUInt(), dagIdx, identity.nodeId, peerNodeIdBytes, ciphertext, nonce)
                            .onSuccess { Log.i(TAG, "postBody ok dag=$dagIdx") }
                            .onFailure { e ->
                                Log.e(TAG, "postBody FAILED dag=$dagIdx — queuing for retry: ${e.message}")
                                // A failed post is queued with its ciphertext and nonce so it can
                                // be resent without encrypting again. The first retry is due 30
                                // 000 ms from now.
                                dao.insertPendingBody(PendingBodyEntity(
                                    sessionId      = sessionId,
                                    dagIndex       = dagIdx,
                                    senderNodeId   = identity.nodeId,
                                    recipientNodeId = peerNodeIdBytes,
                                    nonce          = nonce,
                                    ciphertext     = ciphertext,
                                    nextRetryAt    = System.currentTimeMillis() + 30_000L
                                ))
                            }
                    }.onFailure { e ->
                        Log.e(TAG, "encrypt FAILED dag=$dagIdx: ${e.message}", e)
                    }
                } else {
                    Log.w(TAG, "postBody SKIPPED dag=$dagIdx — no peer public key")
                }
            }
            .onFailure { e ->
                val msg = e.message ?: ""
                // Desync is detected only by substrings of the error text. Any message containing
                // "404", "422" or "not found" takes the resync path, and anything else leaves the
                // message unconfirmed.
                val isDesync = msg.contains("Hash del padre") || msg.contains("422") ||
                               msg.contains("lamport replay")  || msg.contains("404") ||
                               msg.contains("not found")
                if (isDesync) {
                    // DAG desincronizado en el servidor: reconstruir sesión desde Room.
                    Log.w(TAG, "DAG desincronizado para sesión $sessionId — resync automático")
                    // The cached session is dropped so that ensureSession rebuilds it from the
                    // state stored in Room, not from the stale in-memory one.
                    activeSessions.remove(sessionId)
                    // If the conversation vanished meanwhile, the unconfirmed msgId is returned
                    // without a retry.
                    val freshConv = dao.getConversation(sessionId) ?: return@withContext msgId
                    ensureSession(freshConv)
                    val freshSession = activeSessions[sessionId] ?: return@withContext msgId
                    // Only one retry is made. If it also fails, the message stays in Room
                    // unconfirmed.
                    val retryResult = freshSession.sendEvent(
                        EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT,
                        262145,
                        0,
                        System.currentTimeMillis() / 1000
                    )
                    retryResult
                        .onSuccess { tip ->
                            val dagIdx = freshSession.getLastDagIndex()
                            dao.confirmMessage(msgId, dagIdx)
                            dao.updateConversationState(sessionId, freshSession.getState(), tip.toHex())
                            dao.updateLamport(sessionId, freshSession.getCurrentLamport())
                            dao.updateLastMessage(sessionId, body)
                            Log.i(TAG, "Mensaje $msgId recuperado tras resync — dag_index=$dagIdx")

                            // Cifrar y publicar el body también tras el resync
                            if (recipientPubKey != null) {
                                val peerBytes = conv.peerNodeId.chunked(2)
                                    .map { it.toInt(16).toByte() }.toByteArray()
                                runCatching {
                                    val (ciphertext, nonce) = ratchetCipher.encrypt(
                                        sessionId, body.toByteArray(Charsets.UTF_8),
                                        conv.peerNodeId, recipientPubKey
                                    )
                                    client.postBody(sessionId.toUInt(), dagIdx, identity.nodeId, peerBytes, ciphertext, nonce)
                                }
                            }
                        }
                        .onFailure { e2 ->
                            Log.w(TAG, "Mensaje $msgId falló tras resync: ${e2.message}")
                        }
                } else {
                    // El mensaje ya está en Room, no se pierde.
                    Log.w(TAG, "Mensaje $msgId pendiente (sin confirmación): $msg")
                }
            }

        // This returns the local id whether or not the event was confirmed.
        msgId
    }

}
