/*
 * Coordinates encrypted chat conversations over eDUT event DAGs. Each conversation is a Room
 * ConversationEntity keyed by a 32-bit session id and is paired in memory with an EdutSession in
 * activeSessions. Sending stores the message in Room, appends an event to the session's DAG, then
 * encrypts the body with RatchetCipher and posts it separately under the event's dag index; failed
 * posts become PendingBodyEntity rows that flushPendingBodies retries. Receiving runs through
 * syncAll, which adopts sessions found in the server inbox and then calls syncIncoming per
 * conversation to insert placeholder rows, decrypt bodies, apply profiles and acks, and send
 * delivered acks back. ensureSession must rebuild a session's tip and lamport before any send, and
 * client and ratchetCipher are swapped by a startup thread once a connection is chosen.
 */
package org.miledex.amar.chat

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.data.ConversationEntity
import org.miledex.amar.data.MessageEntity
import org.miledex.amar.data.PendingBodyEntity
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutSession
import org.miledex.edut.crypto.Sha3

/**
 * EdutSessionManager — punto central de toda la lógica eDUT en amar.
 *
 * Uso:
 *   val mgr = EdutSessionManager.getInstance(context)
 *   mgr.ensureRegistered()
 *   val sessionId = mgr.openConversation(otherNodeId, "Contacto")
 *   mgr.sendMessage(sessionId, "Hola!", "text")
 */
class EdutSessionManager private constructor(context: Context) {

    /**
     * ATTR_CHAT_MSG_HASH is the attribute on every message event sent here. ATTR_CHAT_MSG_ACK
     * marks ack events, which syncIncoming turns into status updates instead of inserting them as
     * messages.
     */
    companion object {
        private const val TAG = "EdutSessionManager"
        private const val ATTR_CHAT_MSG_HASH: UInt = 262145u
        private const val ATTR_CHAT_MSG_ACK: UInt  = 262147u
        /**
         * Ack kinds as carried in an ack event's extended value: syncIncoming maps 2 to "read" and
         * any other value to "delivered", and sendDeliveredAcks sends 1.
         */
        private const val ACK_DELIVERED: ULong = 1u
        private const val ACK_READ: ULong      = 2u

        /**
         * Volatile so a thread that skips the lock in getInstance still sees a fully built
         * instance written by another thread.
         */
        @Volatile
        private var INSTANCE: EdutSessionManager? = null

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second read inside
         * synchronized stops two threads that race on the first call from each building a manager.
         * The instance keeps the application context, not the caller's.
         */
        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val appContext = context.applicationContext
    /**
     * Holds only the display_name setting read and written by displayName.
     */
    private val prefs = appContext.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE)

    /**
     * Loaded or created once per process. nodeIdHex is the form compared with event senders to
     * skip our own events and ordered against the peer id in newSessionId.
     */
    val identity: EdutIdentity = EdutIdentity.loadOrCreate(context)
    val nodeIdHex: String = identity.nodeId.toHex()
    val xtr: XtrManager = XtrManager(context)
    internal val dao: AmarDao = AmarDatabase.get(context).dao()
    /**
     * Session id → live EdutSession. Entries come from openConversation and ensureSession and are
     * dropped on seal or on DAG desync, so a missing entry means ensureSession has to rebuild it
     * from the server and Room.
     */
    private val activeSessions = ConcurrentHashMap<Long, EdutSession>()

    /**
     * Replaced by the startup thread while coroutines may be reading it, hence volatile. Calls
     * made before the replacement go through this initial client.
     */
    @Volatile private var client: EdutClient = EdutClient("https://0.0.0.0", null)

    /**
     * Built from the current client, so it is rebuilt every time the client is swapped.
     */
    @Volatile private var ratchetCipher: RatchetCipher = RatchetCipher(identity, client, dao)

    /**
     * Construction returns at once; network setup and registration finish later on a separate
     * thread, and their failures are only logged.
     */
    init {
        Log.i(TAG, "amar node_id: $nodeIdHex | xtr: initializing...")
        // Hands xtr the identity's private key as one string, each byte formatted by
        // HexStringFormatter.
        xtr.setIdentitySeedHex(
            identity.privateKeyBytes.joinToString("", transform = HexStringFormatter)
        )
        // Runs on a plain thread so getInstance does not wait for connection selection or
        // registration.
        Thread {
            val url = xtr.selectBestConnection()
            when {
                url != null -> {
                    // When xtr has a live transport the client uses it (logged as QUIC); otherwise
                    // the client talks HTTPS to the selected URL.
                    val t = xtr.activeTransport
                    if (t != null) {
                        client = EdutClient(t)
                        Log.i(TAG, "xtr QUIC client active: ${xtr.statusText()}")
                    } else {
                        client = EdutClient(url, null)
                        Log.i(TAG, "xtr HTTPS fallback: $url | ${xtr.statusText()}")
                    }
                    // Rebuilt after the client swap so encryption and prekey calls go through the
                    // new client.
                    ratchetCipher = RatchetCipher(identity, client, dao)
                    try {
                        // runBlocking is acceptable on this dedicated thread; it ties registration
                        // to the freshly chosen client. A failure leaves the manager usable but
                        // unregistered.
                        runBlocking { ensureRegistered() }
                        Log.i(TAG, "identity registered + prekeys published via xtr")
                    } catch (e: Exception) {
                        Log.w(TAG, "post-xtr registration failed: ${e.message}")
                    }
                }
                else -> Log.w(TAG, "xtr: OFFLINE — no ser available")
            }
        }.apply { start() }
    }

       /**
        * Falls back to the first 8 hex characters of the node id when no name is saved; the setter
        * writes asynchronously with apply().
        */
       var displayName: String
        get() = prefs.getString("display_name", null) ?: nodeIdHex.take(8)
        set(value) = prefs.edit().putString("display_name", value).apply()

    /**
     * Registers the identity with role "Patient", then publishes prekeys. Neither step throws to
     * the caller: registration returns a Result that is only logged, and any Throwable from
     * ensurePrekeys is caught.
     */
    suspend fun ensureRegistered(): Unit = withContext(Dispatchers.IO) {
        client.registerIdentity(identity, "Patient").onSuccess {
            Log.i(TAG, "Identidad registrada en edut-server: $nodeIdHex")
        }.onFailure {
            Log.w(TAG, "Registro de identidad fallido: ${it.message}")
        }
        try { ratchetCipher.ensurePrekeys() }
        catch (t: Throwable) { Log.w(TAG, "ensurePrekeys falló: ${t.message}") }
    }

    /**
     * Returns the session id to use with the peer: the latest conversation with that peer if it is
     * not Sealed, otherwise a freshly created one. A new conversation is stored in Room and then
     * greeted with a profile message carrying our display name.
     */
    suspend fun openConversation(
        peerNodeId: String,
        peerLabel: String
    ): Long = withContext(Dispatchers.IO) {
        val existing = dao.getLatestConversationWith(peerNodeId)
        // Sealed conversations are never resumed; any other state, including failed or unknown
        // ones, is resumed and its session rebuilt.
        if (existing != null && existing.state != "Sealed") {
            Log.d(TAG, "Reanudando conversación ${existing.sessionId} con $peerLabel")
            ensureSession(existing)
            return@withContext existing.sessionId
        }

        // newSessionId mixes in the current time, so each call yields a new id even for the same
        // peer.
        val sessionId = newSessionId(peerNodeId)
        val newSessionRaw = EdutSession(
            sessionId = sessionId.toUInt(),
            identity  = identity,
            client    = client,
        )
        // A failed open is only logged; the conversation is still stored with whatever state the
        // session reports.
        newSessionRaw.open(peerNodeId).onFailure {
            Log.d(TAG, "Sesión $sessionId: ${it.message}")
        }
        // If the local session is still "Init" after open, the server's view of the state is used;
        // when that lookup fails the local "Init" is kept.
        val state = if (newSessionRaw.state != "Init") newSessionRaw.state
                    else client.getSession(sessionId.toUInt()).getOrNull()?.state
                        ?: newSessionRaw.state

        val entity = ConversationEntity(
            sessionId = sessionId,
            peerNodeId = peerNodeId,
            peerLabel = peerLabel,
            state = state,
            dagTip = newSessionRaw.tip.toHex(),
        )
        // Must precede sendMessage below, which loads the conversation from Room and throws when
        // it is missing.
        dao.insertConversation(entity)
        activeSessions[sessionId] = newSessionRaw

        // The greeting is sent as type "profile"; the receiver renames its conversations with us
        // from it and does not show it as a chat body.
        val hello = ProfileMessage(name = displayName)
        sendMessage(sessionId, hello.toJson(), "profile")

        Log.i(TAG, "Nueva conversación $sessionId con $peerLabel")
        sessionId
    }

    // ── Enviar mensaje ────────────────────────────────────────────────────────

    /**
     * Envía un mensaje dentro de una sesión existente.
     * Guarda en Room ANTES de llamar al proto.
     * Actualiza estado y lamport post-envío.
     */
    suspend fun sendMessage(sessionId: Long, body: String, messageType: String? = null): Long = withContext(Dispatchers.IO) {
        // Unknown session ids throw rather than returning an id.
        val conv = dao.getConversation(sessionId)
            ?: throw IllegalStateException("Conversación $sessionId no encontrada")

        // Si la sesión en Room está Sealed, abrimos una sesión nueva automáticamente.
        if (conv.state == "Sealed") {
            // The recursive call sends on the replacement session, so the returned message id
            // belongs to newSessionId, not the sessionId passed in.
            val newSessionId = reopenConversation(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada → nueva sesión $newSessionId")
            return@withContext sendMessage(newSessionId, body, messageType)
        }

        // ensureSession ends by putting the session into activeSessions, so the !! holds whenever
        // it returns normally.
        val session = activeSessions[sessionId]
            ?: run { ensureSession(conv); activeSessions[sessionId]!! }

        // 1) Guardar en Room antes del envío
        val cargoHash = Sha3.hash256Bytes(body.toByteArray()).toHex()
        // Stored before any network call with the SHA3 hash of the plaintext; it has no dag index
        // until confirmMessage runs, so an unconfirmed row marks a message whose event was never
        // accepted.
        val localMsg = MessageEntity(
            sessionId         = sessionId,
            direction         = "out",
            body              = body,
            bodyHash          = cargoHash,
            senderNodeId      = nodeIdHex,
            messageType       = messageType ?: "text"
        )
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
            ATTR_CHAT_MSG_HASH,
            0u,
            System.currentTimeMillis() / 1000
        )

        // The DAG event carries only the attribute, value 0 and a seconds timestamp; the text
        // itself never enters the DAG and is posted separately, keyed by the dag index this event
        // receives.
        result
            .onSuccess { tip ->
                // 4a) Éxito: actualizar Room con tip, dag_index y lamport real
                val dagIdx = session.lastDagIndex
                dao.confirmMessage(msgId, dagIdx)
                dao.updateConversationState(
                    sessionId,
                    session.state,
                    tip.toHex()
                )
                dao.updateLamport(sessionId, session.currentLamport)
                // Preview para el inbox
                val preview = when (messageType) {
                    "media"   -> MediaMessage.fromJson(body)?.preview() ?: body.take(50)
                    "response",
                    "text",
                    "interactive" -> body.take(100)
                    else      -> null
                }
                // Profile messages and unknown types yield null and leave the inbox preview
                // untouched. Media uses the envelope's preview, falling back to 50 characters;
                // text, response and interactive keep the first 100 characters, so a 250-character
                // text shows its first 100.
                if (preview != null) dao.updateLastMessage(sessionId, preview)
                Log.d(TAG, "Mensaje $msgId confirmado en DAG dag_index=$dagIdx")

                // Cifrar el body y publicarlo para el peer
                if (recipientPubKey != null) {
                    // Converts the peer's hex id to bytes two characters at a time, e.g. "0aff"
                    // becomes [0x0a, 0xff].
                    val peerNodeIdBytes = conv.peerNodeId.chunked(2)
                        .map { it.toInt(16).toByte() }.toByteArray()
                    Log.i(TAG, "postBody: encrypting dag=$dagIdx for peer=${conv.peerNodeId.take(8)}")
                    // Encryption and posting are wrapped so a cipher failure is logged without
                    // undoing the confirmed message; the row stays confirmed even though no body
                    // was posted.
                    runCatching {
                        val (ciphertext, nonce) = ratchetCipher.encrypt(
                            sessionId, body.toByteArray(Charsets.UTF_8),
                            conv.peerNodeId, recipientPubKey
                        )
                        Log.i(TAG, "postBody: encrypted ${ciphertext.size}B, posting...")
                    // Posted to the same session and dag index as the event so the peer can match
                    // body to event. On failure the exact ciphertext and nonce are saved, letting
                    // flushPendingBodies resend without encrypting again.
                    client.postBody(sessionId.toUInt(), dagIdx, identity.nodeId, peerNodeIdBytes, ciphertext, nonce)
                            .onSuccess { Log.i(TAG, "postBody ok dag=$dagIdx") }
                            .onFailure { e ->
                                Log.e(TAG, "postBody FAILED dag=$dagIdx — queuing for retry: ${e.message}")
                                // First retry is allowed 30 seconds from now; later delays come
                                // from the backoff in flushPendingBodies.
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
                    // Without the peer's public key the body is neither posted nor queued, so the
                    // peer never gets this message's text.
                    Log.w(TAG, "postBody SKIPPED dag=$dagIdx — no peer public key")
                }
            }
            .onFailure { e ->
                val msg = e.message ?: ""
                // Desync is detected by substring match on the error text; any one of these
                // fragments, such as an error containing "404", triggers a rebuild and a single
                // retry.
                val isDesync = msg.contains("Hash del padre") || msg.contains("422") ||
                               msg.contains("lamport replay")  || msg.contains("404") ||
                               msg.contains("not found")
                if (isDesync) {
                    // DAG desincronizado en el servidor: reconstruir sesión desde Room.
                    Log.w(TAG, "DAG desincronizado para sesión $sessionId — resync automático")
                    // Dropping the cached session makes ensureSession build a new one from the
                    // server's current tip instead of returning early.
                    activeSessions.remove(sessionId)
                    // If the conversation or the rebuilt session is gone, the message id is
                    // returned with the row left unconfirmed.
                    val freshConv = dao.getConversation(sessionId) ?: return@withContext msgId
                    ensureSession(freshConv)
                    val freshSession = activeSessions[sessionId] ?: return@withContext msgId
                    // Exactly one retry; if it fails too the message stays unconfirmed in Room.
                    val retryResult = freshSession.sendEvent(
                        EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT,
                        ATTR_CHAT_MSG_HASH,
                        0u,
                        System.currentTimeMillis() / 1000
                    )
                    retryResult
                        .onSuccess { tip ->
                            val dagIdx = freshSession.lastDagIndex
                            dao.confirmMessage(msgId, dagIdx)
                            dao.updateConversationState(sessionId, freshSession.state, tip.toHex())
                            dao.updateLamport(sessionId, freshSession.currentLamport)
                            // This path stores the raw body as the preview rather than the typed
                            // preview used on the first attempt.
                            dao.updateLastMessage(sessionId, body)
                            Log.i(TAG, "Mensaje $msgId recuperado tras resync — dag_index=$dagIdx")

                            // Cifrar y publicar el body también tras el resync
                            if (recipientPubKey != null) {
                                val peerBytes = conv.peerNodeId.chunked(2)
                                    .map { it.toInt(16).toByte() }.toByteArray()
                                // The outcome of encryption and posting here is discarded, so a
                                // failure on this path is neither logged nor added to the pending
                                // queue.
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

        // Returned whether or not the event was confirmed; unconfirmed messages stay in Room
        // without a dag index.
        msgId
    }

    /**
     * Sends a file as an encrypted blob plus a message whose body is a JSON MediaMessage envelope.
     * Order: reopen if sealed, restore session, fetch the peer key, derive the blob id, save a
     * local copy, encrypt and upload the blob, store the message, append the DAG event, then
     * encrypt and post the envelope.
     */
    suspend fun sendMedia(
        sessionId: Long,
        fileBytes: ByteArray,
        fileName: String,
        mediaType: String,
        width: Int? = null,
        height: Int? = null,
        duration: Int? = null,
    ): Long = withContext(Dispatchers.IO) {

        val convo = dao.getConversation(sessionId)
            ?: throw IllegalStateException("Conversación $sessionId no encontrada")

        // Asegurar sesión EDUT
        val sessionWasSealed = convo.state == "Sealed"
        // As in sendMessage, a sealed conversation is replaced and the returned id belongs to the
        // new session.
        if (sessionWasSealed) {
            val newSessionId = reopenConversation(sessionId)
            return@withContext sendMedia(
                sessionId = newSessionId,
                fileBytes = fileBytes,
                fileName = fileName,
                mediaType = mediaType,
                width = width,
                height = height,
                duration = duration,
            )
        }

        // ensureSession fills activeSessions unless it throws, which the !! below relies on.
        var session = activeSessions[sessionId]
        if (session == null) {
            ensureSession(convo)
            session = activeSessions[sessionId]!!
        }

        // Obtener pubkey del peer
        val peerPubKey: ByteArray? = client.getPublicKey(convo.peerNodeId).getOrNull()
        // -1 signals that nothing was sent; at this point nothing has been written to Room or to
        // disk.
        if (peerPubKey == null) {
            Log.w(TAG, "No se pudo obtener llave pública del peer para media")
            return@withContext -1L
        }

        val blobDir = File(appContext.filesDir, "media")
        blobDir.mkdirs()

        // blob_id cegado a partir del SHA3 del contenido del archivo
        val blobSha3 = Sha3.hash256Bytes(fileBytes)
        // The blob id comes from the cipher using the session, peer key and content hash. The same
        // id names the local file, the uploaded blob and the envelope's blobHash, which is how the
        // receiver's downloadMedia finds it.
        val blobId = ratchetCipher.blindBlobId(sessionId, peerPubKey, blobSha3)

        // Guardar copia local del archivo en filesDir
        val blobFile = File(blobDir, blobId)
        // Writing the plaintext copy under the blob id means a later downloadMedia on this device
        // returns it from cache; a file already using that name is overwritten.
        blobFile.writeBytes(fileBytes)

        // Cifrar el blob para el peer
        val (blobCiphertext, blobNonce) = ratchetCipher.encryptBlob(sessionId, fileBytes, blobId, peerPubKey)

        // Construir media envelope
        val envelope = MediaMessage(
            mediaType = mediaType,
            fileName = fileName,
            size = fileBytes.size.toLong(),
            blobHash = blobId,
            width = width,
            height = height,
            duration = duration,
        )
        // This JSON is both the stored message body and the plaintext encrypted for the peer
        // below.
        val envelopeJson = envelope.toJson()

        // Body hash
        val bodySha3 = Sha3.hash256Bytes(envelopeJson.toByteArray(Charsets.UTF_8))

        // Subir blob cifrado
        val recipientNodeIdBlob = convo.peerNodeId.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
        // Upload failure is only logged; the message and event still go out, so the peer may get
        // an envelope whose blob cannot be fetched.
        val blobResult = client.postBlob(
            sessionId = sessionId.toUInt(),
            blobId = blobId,
            keyEpoch = 0u,
            senderId = identity.nodeId,
            fileType = mediaType,
            fileSize = fileBytes.size.toLong(),
            ciphertext = blobCiphertext,
            nonce = blobNonce,
        )
        if (blobResult.isSuccess) {
            Log.d(TAG, "Blob subido: $blobId")
        }
        blobResult.exceptionOrNull()?.let { Log.w(TAG, "postBlob falló: ${it.message}") }

        // Guardar mensaje en DB
        val entity = MessageEntity(
            sessionId = sessionId,
            direction = "out",
            body = envelopeJson, // body es el envelope JSON
            bodyHash = bodySha3.joinToString("", transform = MediaMessageHexFormatter),
            senderNodeId = nodeIdHex,
            messageType = "media",
        )
        // Unlike sendMessage, the Room row is written only after the blob work, so a failure
        // earlier in this method leaves no message row.
        val msgId = dao.insertMessage(entity)

        // Registrar evento en la sesión EDUT
        val sendRes = session.sendEvent(
            EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT,
            ATTR_CHAT_MSG_HASH,
            0u,
            System.currentTimeMillis() / 1000L,
        )
        // On event failure the message stays unconfirmed and is returned as is; this method has no
        // desync retry.
        if (sendRes.isFailure) {
            sendRes.exceptionOrNull()?.let { ex ->
                Log.w(TAG, "Media $msgId pendiente: ${ex.message}")
            }
            return@withContext msgId
        }

        // Cannot throw here because the failure case has already returned.
        val newTip = sendRes.getOrThrow()
        val dagIndex = session.lastDagIndex
        dao.confirmMessage(msgId, dagIndex)
        dao.updateConversationState(sessionId, session.state, newTip.toHex())
        dao.updateLamport(sessionId, session.currentLamport)
        // The inbox shows the envelope's preview, not its JSON.
        dao.updateLastMessage(sessionId, envelope.preview())

        // Enviar envelope cifrado
        try {
            // Any Throwable from encryption or posting is swallowed and the postBody Result is
            // ignored, so a failed envelope post is not queued for retry.
            val (ciphertext, nonce) = ratchetCipher.encrypt(
                sessionId = sessionId,
                plaintext = envelopeJson.toByteArray(Charsets.UTF_8),
                peerNodeId = convo.peerNodeId,
                peerEd25519Pub = peerPubKey,
            )
            client.postBody(
                sessionId = sessionId.toUInt(),
                dagIndex = dagIndex,
                senderId = identity.nodeId,
                recipientId = recipientNodeIdBlob,
                ciphertext = ciphertext,
                nonce = nonce,
            )
        } catch (_: Throwable) {
            // Envelope cifrado no enviado
        }

        Log.d(TAG, "Media enviado: $fileName ($mediaType) dag=$dagIndex blob=$blobId")
        // Returned once the event is confirmed, whether or not the envelope post succeeded.
        msgId
    }

    /**
     * Pulls events newer than lastSyncIndex, records acks, inserts placeholder rows for new peer
     * events, moves the sync index and tip forward, then decrypts bodies posted since the old
     * index, retrying once after two seconds. It finally updates the preview, seals locally if the
     * peer accepted a seal, sends delivered acks, and returns the number of new messages.
     */
    suspend fun syncIncoming(sessionId: Long, peerPublicKey: ByteArray): Int = withContext(Dispatchers.IO) {
        val c = dao.getConversation(sessionId) ?: return@withContext 0
        val session = activeSessions[sessionId] ?: run { ensureSession(c); activeSessions[sessionId]!! }

        // A failed fetch returns 0 and changes nothing, so the same window is fetched again next
        // time.
        val events = client.getEvents(sessionId.toInt().toUInt(), c.lastSyncIndex)
            .getOrElse { return@withContext 0 }

        var newMessages = 0
        val newDagIndexes = mutableListOf<Int>()

        for (ev in events.events) {
            // Each event is decoded to read its sender, attribute and values.
            val event = EdutEvent.fromBytes(Base64.decode(ev.eventBytes, Base64.NO_WRAP))

            val senderHex = event.nodeId.toHex()

            // Ignorar eventos propios
            if (senderHex == nodeIdHex) continue

            // ── Ack event (attribute 0x40003) ────
            // El peer acusa recibo de un mensaje nuestro. No lo insertamos como
            // mensaje — actualizamos el status del mensaje original por dag_index.
            if (event.attributeId == ATTR_CHAT_MSG_ACK) {
                // An ack's value holds the acknowledged dag index; an extended value of 2 means
                // read, anything else delivered.
                val ackedDagIndex = event.value.toInt()
                val newStatus = if (event.valueExt == 2L) "read" else "delivered"
                dao.updateMessageStatus(sessionId, ackedDagIndex, newStatus)
                Log.d(TAG, "Ack recibido: dag_index=$ackedDagIndex → $newStatus")
                continue
            }

            // Deduplicated by session, dag index and direction, so syncing an overlapping window
            // inserts nothing twice.
            val already = dao.messageExists(sessionId, ev.dagIndex, "in")
            if (already > 0) continue

            // Placeholder with an empty body and the event's self hash; the decrypt step below
            // fills the body by dag index.
            dao.insertMessage(
                MessageEntity(
                    sessionId = sessionId,
                    direction = "in",
                    body = "",
                    bodyHash = ev.selfHash,
                    dagIndex = ev.dagIndex,
                    senderNodeId = senderHex,
                )
            )

            newMessages++
            newDagIndexes.add(ev.dagIndex)
        }

        // Captured before updateSyncIndex so bodies are fetched for the same window: with
        // lastSyncIndex 5 and events 5 to 7, the sync index becomes 8 while bodies are requested
        // from 5.
        val fromDagIndex = c.lastSyncIndex  // guardar antes de actualizarlo
        if (events.events.isNotEmpty()) {
            val lastIndex = events.events.last().dagIndex
            // Stored as last index plus one so the next getEvents starts after the last event
            // seen.
            dao.updateSyncIndex(sessionId, lastIndex + 1)
            // The tip follows the last event of any kind, including our own and acks, so our next
            // event chains onto it.
            session.advanceTip(events.events.last().selfHash)
        }

        if (newMessages > 0) {
            // Counts every placeholder just inserted, profile messages included.
            dao.incrementUnread(sessionId, newMessages)
            var lastDecryptedBody: String? = null
            // Descargar y descifrar los cuerpos
            val peerPub = client.getPublicKey(c.peerNodeId).getOrNull()
            Log.d(TAG, "Descifrar bodies sesión $sessionId: sinceIndex=$fromDagIndex, peerPubKey=${peerPub != null}")
            if (peerPub != null) {
                // Bodies are requested from the window's start and for our node as recipient.
                val bodies = client.getBodies(sessionId.toInt().toUInt(), fromDagIndex, identity.nodeId).getOrNull()
                Log.d(TAG, "getBodies: ${bodies?.bodies?.size ?: "null"} bodies")
                bodies?.bodies?.forEach { body ->
                    val ctBytes = Base64.decode(body.ciphertext, Base64.NO_WRAP)
                    val rndBytes = Base64.decode(body.nonce, Base64.NO_WRAP)
                    // decrypt returns null on failure; such a body is skipped here and its row
                    // stays empty for the retry below.
                    val plain = ratchetCipher.decrypt(sessionId, ctBytes, rndBytes, peerPub)
                    if (plain != null) {
                        val text = String(plain, Charsets.UTF_8)
                        // Checks run in order and the first match wins, so text that passes
                        // several checks gets the earliest type.
                        val type = when {
                            ProfileMessage.isProfile(text)         -> "profile"
                            MediaMessage.isMedia(text)             -> "media"
                            InteractiveMessage.isInteractive(text) -> "interactive"
                            InteractiveResponse.isResponse(text)   -> "response"
                            else                                   -> "text"
                        }
                        // A profile renames this conversation and every conversation with the
                        // peer, but its row keeps an empty body, so the retry check below also
                        // counts it as empty.
                        if (type == "profile") {
                            val prof = ProfileMessage.fromJson(text)
                            if (prof != null && prof.name.isNotBlank()) {
                                dao.renameConversation(sessionId, prof.name)
                                dao.renameAllForPeer(c.peerNodeId, prof.name)
                                Log.i(TAG, "Perfil recibido: ${prof.name} para peer ${c.peerNodeId}")
                            }
                            dao.updateMessageType(sessionId, body.dagIndex, "profile")
                        } else {
                            dao.updateMessageBody(sessionId, body.dagIndex, text)
                            // "text" is the default type, so only other types are written.
                            if (type != "text") dao.updateMessageType(sessionId, body.dagIndex, type)
                            // Media blobs are fetched right away; any failure is ignored and
                            // downloadMedia can be called again later.
                            if (type == "media") {
                                MediaMessage.fromJson(text)?.let { media ->
                                    runCatching { downloadMedia(sessionId, media.blobHash) }
                                }
                            }
                            // Overwritten by each later body, so the preview reflects the last
                            // decrypted non-profile body in server order.
                            lastDecryptedBody = when (type) {
                                "media" -> MediaMessage.fromJson(text)?.preview() ?: text
                                "interactive" -> InteractiveMessage.fromJson(text)?.title ?: text
                                "response" -> {
                                    val r = InteractiveResponse.fromJson(text)
                                    // A response that touches the "seal" component is previewed
                                    // with the sealed label instead of its text.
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
            // Runs only once per sync: delay suspends for two seconds, then bodies are fetched
            // again. This pass renames nothing and downloads no media.
            if (stillEmpty > 0) {
                Log.d(TAG, "$stillEmpty messages still empty — scheduling body retry in 2s")
                kotlinx.coroutines.delay(2000)
                val retryBodies = client.getBodies(sessionId.toInt().toUInt(), fromDagIndex, identity.nodeId).getOrNull()
                retryBodies?.bodies?.forEach { body ->
                    val ctB = Base64.decode(body.ciphertext, Base64.NO_WRAP)
                    val rndB = Base64.decode(body.nonce, Base64.NO_WRAP)
                    // Without the peer key nothing can be decrypted in the retry.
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
                        // Sets the preview only when the first pass produced none, using the first
                        // retried body cut to 100 characters.
                        if (lastDecryptedBody == null) lastDecryptedBody = text.take(100)
                    }
                    Log.d(TAG, "Body retry ok dag=${body.dagIndex}")
                }
            }

            lastDecryptedBody?.let { dao.updateLastMessage(sessionId, it) }

            // Aceptación recibida del peer → sellamos la sesión localmente también.
            val allMsgs = dao.getMessages(sessionId)
            // Scans every message of the session, not just new ones: any incoming response
            // choosing "accept" on the "seal" component means the peer agreed to seal.
            val peerAccepted = allMsgs.any { m ->
                m.messageType == "response" && m.direction == "in" &&
                        InteractiveResponse.fromJson(m.body)?.selections?.any {
                            it.componentId == "seal" &&
                                    it.value   == "accept"
                        } == true
            }
            // sealLocal updates Room and local state only; no seal event is sent.
            if (peerAccepted) sealLocal(sessionId)
        }

        // One delivered ack per new placeholder, each sent as its own event; any failure is
        // swallowed so the sync result still returns.
        if (newDagIndexes.isNotEmpty()) {
            runCatching { sendDeliveredAcks(sessionId, newDagIndexes) }
        }
        Log.d(TAG, "Sync sesión $sessionId: $newMessages mensajes nuevos")
        newMessages
    }

    // ── Sellar sesión ──
    suspend fun sealSession(sessionId: Long): Boolean = withContext(Dispatchers.IO) {
        // Unknown sessions return false without any network call.
        val entity = dao.getConversation(sessionId)
        if (entity == null) return@withContext false
        val session = activeSessions[sessionId] ?: run {
            ensureSession(entity)
            activeSessions[sessionId]!!
        }

        // Sellar vía Edut
        val result = session.seal()
        // The Sealed state is recorded in Room only when the seal call succeeds; otherwise the
        // session stays cached.
        if (result.isSuccess) {
            // Keeps the tip loaded before sealing; the seal event's hash is not stored.
            dao.updateConversationState(sessionId, "Sealed", entity.dagTip)
            activeSessions.remove(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada (tav)")
        }
        result.exceptionOrNull()?.let { err ->
            Log.w(TAG, "Error sellando sesión $sessionId: ${err.message}")
        }
        // The result comes from the session's own state, not from the seal Result.
        session.state == "Sealed"
    }

    // ── Reabrir conversación ──
    suspend fun reopenConversation(sessionId: Long): Long = withContext(Dispatchers.IO) {
        // Delegates to openConversation, which may return another non-Sealed conversation with the
        // same peer instead of creating a new one.
        val old = dao.getConversation(sessionId)
            ?: throw IllegalStateException("Conversación $sessionId no encontrada")
        openConversation(old.peerNodeId, old.peerLabel)
    }

    // ── Sellar localmente (actualiza BD + cierra sesión, sin enviar SEAL) ──
    suspend fun sealLocal(sessionId: Long) {
        // Marks the conversation Sealed without sending a seal event, drops the live session and
        // clears the cipher's state for this session id.
        withContext(Dispatchers.IO) {
            val entity = dao.getConversation(sessionId) ?: return@withContext
            dao.updateConversationState(sessionId, "Sealed", entity.dagTip)
            activeSessions.remove(sessionId)
            ratchetCipher.clearSession(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada localmente (tav)")
        }
    }

    // ── Descargar y desencriptar un blob de media ──
    suspend fun downloadMedia(sessionId: Long, blobId: String): File? = withContext(Dispatchers.IO) {
        // Returns the decrypted file for a blob id, from cache if present, otherwise by fetching,
        // decrypting and saving it; every failure yields null.
        val mediaDir = File(appContext.filesDir, "media")
        mediaDir.mkdirs()
        val cachedFile = File(mediaDir, blobId)
        // Rejects blob ids whose canonical path leaves the media directory, such as one containing
        // "../".
        if (!isInsideDir(mediaDir, cachedFile)) {
            Log.w(TAG, "blobId inválido: $blobId"); return@withContext null
        }
        // A non-empty cached file is returned without touching the network, including copies
        // written by sendMedia.
        if (cachedFile.exists() && cachedFile.length() > 0) {
            return@withContext cachedFile
        }

        // Unknown sessions yield null before any request is made.
        val entity = dao.getConversation(sessionId) ?: return@withContext null

        // 1) Obtener blob cifrado
        val blobResult = client.getBlob(sessionId.toUInt(), blobId)
        val blob = blobResult.getOrNull() ?: run {
            Log.w(TAG, "getBlob falló: blobId=$blobId"); return@withContext null
        }

        // 2) Obtener llave pública del sender
        val ciphertext = Base64.decode(blob.ciphertext, Base64.NO_WRAP)
        val nonce = Base64.decode(blob.nonce, Base64.NO_WRAP)
        // The key comes from the sender the server reports for the blob, not from the
        // conversation's peer.
        val senderPubKey = client.getPublicKey(blob.senderId).getOrNull() ?: run {
            Log.w(TAG, "No se pudo obtener llave pública del sender ${blob.senderId}")
            return@withContext null
        }

        // 3) Desencriptar el blob
        val decryptedBytes = ratchetCipher.decryptBlob(
            sessionId, ciphertext, nonce, blobId, senderPubKey
        ) ?: run {
            Log.w(TAG, "Decrypt blob falló: blobId=$blobId"); return@withContext null
        }

        // 4) Guardar el archivo en disco
        cachedFile.writeBytes(decryptedBytes)
        // The file is written only after a successful decrypt, so a failed download leaves no
        // partial cache entry.
        Log.d(TAG, "Media descargado: $blobId (${decryptedBytes.size} bytes)")
        cachedFile
    }

    /**
     * Appending the separator stops a sibling such as "media2/x" from matching the prefix of
     * "media".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalFile.path + File.separator
        return file.canonicalFile.path.startsWith(basePath)
    }

    /**
     * Sends an ACK of the given type for a given dag_index.
     */
    suspend fun sendAck(sessionId: Long, dagIndex: Int, type: Long): Unit = withContext(Dispatchers.IO) {
        // Sealed conversations send no acks.
        val entity = dao.getConversation(sessionId) ?: return@withContext
        if (entity.state == "Sealed") return@withContext

        var session = activeSessions[sessionId]
        if (session == null) {
            ensureSession(entity)
            // Returns quietly if the session still cannot be restored.
            session = activeSessions[sessionId] ?: return@withContext
        }

        val header = EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT
        // The ack event carries the acknowledged dag index as its value and the ack kind as its
        // extended value; failures are ignored, and only success updates the tip and lamport in
        // Room.
        session.sendEvent(header, ATTR_CHAT_MSG_ACK, dagIndex.toUInt(), type)
            .onSuccess { hash ->
                dao.updateConversationState(
                    sessionId,
                    session.state,
                    hash.toHex()
                )
                dao.updateLamport(sessionId, session.currentLamport)
            }.onFailure { }
    }

    /**
     * Sends Delivered ACKs (type 1) for each given dag_index.
     */
    suspend fun sendDeliveredAcks(sessionId: Long, dagIndices: List<Int>) {
        // Sent one after another, each a separate event that moves the tip and lamport.
        dagIndices.forEach { dagIndex ->
            sendAck(sessionId, dagIndex, 1L)
        }
    }

    /**
     * Flow of messages of a session.
     */
    fun observeMessages(sessionId: Long): Flow<List<MessageEntity>> = dao.observeMessages(sessionId)
    /**
     * Exposes the DAO's conversation stream unchanged.
     */
    fun observeConversations() = dao.observeConversations()

    /**
     * First adopts sessions from the server inbox that other nodes created with us, importing
     * their events and bodies, then polls each existing conversation through syncIncoming. Returns
     * the total of new messages.
     */
    suspend fun syncAll(): Int = withContext(Dispatchers.IO) {
        var totalNew = 0

        // 1. Descubrir sesiones nuevas desde el servidor
        val inboxResult = client.inbox(identity.nodeId)
        // A failed inbox call is treated as an empty inbox, so only polling runs.
        val inboxSessions = inboxResult.getOrNull()?.sessions ?: emptyList()
        Log.d(TAG, "Inbox: ${inboxSessions.size} sesiones del servidor (error: ${inboxResult.exceptionOrNull()?.message})")

        for (inboxSession in inboxSessions) {
            val sid = inboxSession.sessionId
            // Sessions already in Room are left to the polling step.
            if (dao.getConversation(sid) != null) continue
            // Sessions with no events are skipped because the creator is read from the first
            // event.
            if (inboxSession.eventCount <= 0) continue

            val eventsResp = client.getEvents(sid.toUInt(), 0).getOrNull() ?: continue
            val firstEvent = eventsResp.events.firstOrNull() ?: continue

            // Obtener nodeId del creador desde el primer evento
            val creatorEvent = EdutEvent.fromBytes(
                Base64.decode(firstEvent.eventBytes, Base64.NO_WRAP)
            )
            // The first event's sender is taken as the peer for the whole conversation.
            val creatorHex = creatorEvent.nodeId.toHex()
            // Sesiones creadas por este mismo nodo no se registran
            if (creatorHex == nodeIdHex) continue

            // Reutilizar la etiqueta de una conversación previa con el mismo peer
            val existingPeerConvo = dao.getLatestConversationWith(creatorHex)
            // Reuses the label of an earlier conversation with the same peer, else the first 8 hex
            // characters of its id.
            val derivedName = existingPeerConvo?.peerLabel ?: creatorHex.take(8)

            val conversation = ConversationEntity(
                sessionId = sid,
                peerNodeId = creatorHex,
                peerLabel = derivedName,
                state = inboxSession.state
            )
            // Stored before ensureSession, which reads the conversation's tip and lamport fields.
            dao.insertConversation(conversation)

            // Rebuilds the live session so later sends chain onto the server's tip.
            ensureSession(conversation)
            Log.i(TAG, "Inbox: nueva conversación $sid de $creatorHex")

            // 2. Eventos de esta sesión
            val allEvents = eventsResp.events
            var sessionNew = 0

            // 3. Guardar índice de cada evento remoto
            for (ev in allEvents) {
                val evPub = (
                    EdutEvent.fromBytes(
                        Base64.decode(ev.eventBytes, Base64.NO_WRAP)
                    ).nodeId
                ).toHex()
                // Our own events in the adopted session are not imported as messages.
                if (evPub == nodeIdHex) continue
                val exists = dao.messageExists(sid, ev.dagIndex, "in") > 0
                if (!exists) {
                    dao.insertMessage(
                        MessageEntity(
                            sessionId = sid,
                            direction = "in",
                            body = "",
                            bodyHash = ev.selfHash,
                            dagIndex = ev.dagIndex,
                            senderNodeId = evPub
                        )
                    )
                    // Counted in both the overall total and this session's unread count.
                    totalNew++
                    sessionNew++
                }
            }
            // 4. Avanzar el tip del DAG para que los enviados posteriores sean correctos
            val tipEvent = allEvents.last()
            // Set past the last imported event so syncIncoming later fetches only newer events.
            dao.updateSyncIndex(sid, tipEvent.dagIndex + 1)
            // Tip advanced only if ensureSession left a session in the map.
            activeSessions[sid]?.advanceTip(tipEvent.selfHash)

            // Clave pública del remitente
            val senderPub = client.getPublicKey(creatorHex).getOrNull()

            // 5. Descargar blobs y detectar perfil (texto, media, interactive, response)
            if (senderPub != null) {
                // Fetches every body for us from index 0, matching the full event import above.
                val bodyResp = client.getBodies(sid.toUInt(), 0, identity.nodeId).getOrNull()
                bodyResp?.bodies?.forEach { bodyEntry ->
                    val ciphertext = Base64.decode(bodyEntry.ciphertext, Base64.NO_WRAP)
                    val nonce      = Base64.decode(bodyEntry.nonce, Base64.NO_WRAP)
                    // Bodies that fail to decrypt are skipped; this path has no retry, so their
                    // rows stay empty.
                    val plaintext  = ratchetCipher.decrypt(sid, ciphertext, nonce, senderPub) ?: return@forEach
                    val plainStr   = String(plaintext, Charsets.UTF_8)

                    val msgType = when {
                        ProfileMessage.isProfile(plainStr)               -> "profile"
                        MediaMessage.isMedia(plainStr)                   -> "media"
                        InteractiveMessage.isInteractive(plainStr)       -> "interactive"
                        InteractiveResponse.isResponse(plainStr)         -> "response"
                        else                                             -> "text"
                    }

                    // Same handling as syncIncoming: profiles rename conversations and keep an
                    // empty body.
                    if (msgType == "profile") {
                        // Guarda el perfil; no actualiza el cuerpo ni la vista previa del chat
                        val profile = ProfileMessage.fromJson(plainStr)
                        if (profile != null && profile.name.isNotBlank()) {
                            dao.renameConversation(sid, profile.name)
                            dao.renameAllForPeer(creatorHex, profile.name)
                            Log.i(TAG, "Perfil recibido (inbox): ${profile.name}")
                        }
                        dao.updateMessageType(sid, bodyEntry.dagIndex, "profile")
                    } else {
                        dao.updateMessageBody(sid, bodyEntry.dagIndex, plainStr)
                        if (msgType != "text") {
                            dao.updateMessageType(sid, bodyEntry.dagIndex, msgType)
                        }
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
                        // Written per body, so the last decrypted non-profile body sets the
                        // preview.
                        dao.updateLastMessage(sid, preview)
                    }
                }
            }
            // Unread count rises by the messages imported for this session only.
            dao.incrementUnread(sid, sessionNew)
        }

        // 6. Polling de sesiones existentes
        val existing = dao.getActiveConversations()
        // Each conversation is synced independently; a Throwable from one is logged and the loop
        // moves on.
        for (convo in existing) {
            try {
                totalNew += syncIncoming(convo.sessionId, ByteArray(32))
            } catch (e: Throwable) {
                Log.w(TAG, "Sync sesión ${convo.sessionId} falló: ${e.message}")
            }
        }

        Log.d(TAG, "syncAll: $totalNew mensajes nuevos")
        totalNew
    }

    // Uploads pending message bodies and retries failed ones with backoff.
    suspend fun flushPendingBodies(): Int = withContext(Dispatchers.IO) {
        // Stale rows are purged before listing, so they are never retried.
        dao.deleteStalePendingBodies()
        val pending = dao.getPendingBodies()
        if (pending.isEmpty()) return@withContext 0
        Log.i(TAG, "Flushing ${pending.size} pending bodies...")
        var uploaded = 0
        for (pb in pending) {
            // Resends the stored ciphertext and nonce unchanged, so no new encryption is needed.
            val result = client.postBody(
                pb.sessionId.toLong().toUInt(), pb.dagIndex,
                pb.senderNodeId, pb.recipientNodeId,
                pb.ciphertext, pb.nonce
            )
            if (result.isSuccess) {
                dao.deletePendingBody(pb.id)
                uploaded++
                Log.d(TAG, "Pending body uploaded: session=${pb.sessionId} dag=${pb.dagIndex}")
            } else {
                // Exponential backoff: 30s, 60s, 120s, ... cap at 15m
                val backoffMs = minOf(30_000L * (1L shl minOf(pb.retryCount, 5)), 15 * 60_000L)
                // Delay doubles with retryCount up to a shift of 5 and is capped at 15 minutes:
                // retryCount 2 gives 120 s, while retryCount 5 gives 960 s, cut to 900 s.
                dao.updatePendingBodyRetry(pb.id, System.currentTimeMillis() + backoffMs)
                Log.d(TAG, "Pending body retry #${pb.retryCount + 1} in ${backoffMs/1000}s")
            }
        }
        if (uploaded > 0) Log.i(TAG, "$uploaded/${pending.size} pending bodies uploaded")
        // Only successful uploads count; rows that fail stay queued.
        uploaded
    }

    /**
     * Restaura en memoria la sesión EDUT de una conversación guardada y sincroniza
     * su tip y lamport con el estado del servidor (o con el estado local si falla).
     */
    private suspend fun ensureSession(conversation: ConversationEntity) {
        // Does nothing if the session is already cached, so callers may call it freely.
        if (activeSessions.containsKey(conversation.sessionId)) return

        val session = EdutSession(
            sessionId = conversation.sessionId.toUInt(),
            identity = identity,
            client = client
        )

        // Restores the saved lamport first; it is overwritten below if the server reports events.
        if (conversation.sentLamport > 0) {
            session.restoreLamport(conversation.sentLamport.toULong())
            Log.d(TAG, "Sesión ${conversation.sessionId}: lamport restaurado a ${conversation.sentLamport}")
        }

        // Open failures are only logged, since the server may already hold the session.
        session.open().onFailure { e ->
            Log.d(TAG, "ensureSession open ${conversation.sessionId}: ${e.message}")
        }

        try {
            val serverSession = client.getSession(conversation.sessionId.toUInt()).getOrNull()
            // When the server has events, its last event becomes the tip and the lamport is set to
            // the event count: with 12 events, events are fetched from index 11, that event's hash
            // becomes the tip and the lamport becomes 12. Room's state and tip are updated to
            // match.
            if (serverSession != null && serverSession.eventCount > 0) {
                val lastEventPage = client.getEvents(
                    conversation.sessionId.toUInt(),
                    sinceIndex = serverSession.eventCount - 1
                ).getOrNull()

                val lastEvent = lastEventPage?.events?.lastOrNull()
                if (lastEvent != null) {
                    session.advanceTip(lastEvent.selfHash)
                    session.restoreLamport(serverSession.eventCount.toULong())

                    dao.updateConversationState(
                        conversation.sessionId,
                        serverSession.state,
                        lastEvent.selfHash
                    )

                    Log.d(
                        TAG,
                        "Sesión ${conversation.sessionId}: tip servidor → ${lastEvent.selfHash.take(16)}… " +
                            "(${serverSession.eventCount} eventos)"
                    )
                } else if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                    // Falls back to the stored tip when the last event page is empty, unless that
                    // tip is empty or all zeros.
                    session.advanceTip(conversation.dagTip)
                }
            } else if (serverSession != null && serverSession.eventCount == 0) {
                // An empty server session resets local state to Active with an all-zero tip, sync
                // index 0 and lamport 0.
                Log.w(TAG, "Sesión ${conversation.sessionId}: servidor vacío — reseteando estado local")

                dao.updateConversationState(
                    conversation.sessionId,
                    "Active",
                    "0".repeat(64)
                )
                dao.updateSyncIndex(conversation.sessionId, 0)
                dao.updateLamport(conversation.sessionId, 0L)

                session.restoreLamport(0u)
            } else {
                // With no server answer the stored tip is used, unless it is empty or all zeros.
                if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                    session.advanceTip(conversation.dagTip)
                }
            }
        } catch (e: Exception) {
            // Same local fallback when any server call throws.
            if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                session.advanceTip(conversation.dagTip)
            }
            Log.d(
                TAG,
                "Sesión ${conversation.sessionId}: tip local (server: ${e.message})"
            )
        }

        // Reached on every path, so callers can count on the map holding the session once this
        // returns.
        activeSessions[conversation.sessionId] = session
        Log.d(TAG, "Sesión ${conversation.sessionId} restaurada en memoria")
    }

    /**
     * Genera un session_id de 32 bits a partir de la identidad de ambos participantes
     * y de la hora actual.
     */
    private fun newSessionId(peerNodeId: String): Long {
        // Ordenar las identidades lexicográficamente para que el orden no dependa
        // de quién sea "yo" y quién sea "el otro peer".
        val (first, second) = if (nodeIdHex < peerNodeId) nodeIdHex to peerNodeId
                     else peerNodeId to nodeIdHex
        // Incluye la hora actual, así que cada llamada produce un id distinto.
        val input = "$first:$second:${System.currentTimeMillis()}"
        // Masking each byte with 0xFF keeps it unsigned, so the id lies in 0 to 4294967295 and
        // fits the toUInt() conversions made by callers. For hash bytes 01 02 03 04 the id is
        // 0x04030201.
        val hash = Sha3.hash256Bytes(input.toByteArray())

        // Primeros 4 bytes del hash (little-endian) → Long positivo de 32 bits.
        return (hash[0].toLong() and 0xFF) or
               ((hash[1].toLong() and 0xFF) shl 8) or
               ((hash[2].toLong() and 0xFF) shl 16) or
               ((hash[3].toLong() and 0xFF) shl 24)
    }
}
