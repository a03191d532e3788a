package org.miledex.amar.chat

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.MessageEntity
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutSession
import org.miledex.edut.crypto.Sha3

/**
 * One instance per process; it holds the application context, never an Activity.
 */
class EdutSessionManager private constructor(context: Context) {

    companion object {
        private const val TAG = "EdutSessionManager"

        @Volatile
        private var instance: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager {
            return instance ?: synchronized(this) {
                instance ?: EdutSessionManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val appContext = context
    internal val dao: AmarDao
    @Volatile
    private var ratchetCipher: RatchetCipher
    @Volatile
    private var client: EdutClient
    private val activeSessions = mutableMapOf<Long, EdutSession>()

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
        // A sealed conversation is reopened under a new session id and the send restarts there, so
        // the returned message id belongs to the new session.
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

        var session = activeSessions[sessionId]
        if (session == null) {
            ensureSession(convo)
            // ensureSession must leave an entry for this id in activeSessions; otherwise this
            // throws a NullPointerException.
            session = activeSessions[sessionId]!!
        }

        // Obtener pubkey del peer
        val peerPubKey: ByteArray? = client.getPublicKey(convo.peerNodeId).getOrNull()
        if (peerPubKey == null) {
            Log.w(TAG, "No se pudo obtener llave pública del peer para media")
            // Returns -1 before any file is written or database row is inserted.
            return@withContext -1L
        }

        val blobDir = File(appContext.filesDir, "media")
        blobDir.mkdirs()

        // blob_id cegado a partir del SHA3 del contenido del archivo
        val blobSha3 = Sha3.hash256Bytes(fileBytes)
        val blobId = ratchetCipher.blindBlobId(sessionId, peerPubKey, blobSha3)

        // Guardar copia local del archivo en filesDir
        val blobFile = File(blobDir, blobId)
        // The blob id doubles as the local file name, and writeBytes replaces any existing file
        // with that name.
        blobFile.writeBytes(fileBytes)

        // Cifrar el blob para el peer
        val (blobCiphertext, blobNonce) = ratchetCipher.encryptBlob(sessionId, fileBytes, blobId, peerPubKey)

        // Construir media envelope
        val envelope = MediaMessage(
            type = mediaType,
            name = fileName,
            size = fileBytes.size,
            blobId = blobId,
            width = width,
            height = height,
            durationMs = duration,
        )
        val envelopeJson = envelope.toJson()

        // Body hash
        val bodySha3 = Sha3.hash256Bytes(envelopeJson.toByteArray(Charsets.UTF_8))

        // Subir blob cifrado
        val recipientNodeIdBlob = convo.peerNodeId.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()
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
        // A failed blob upload is only logged and the message is still stored.
        blobResult.exceptionOrNull()?.let { Log.w(TAG, "postBlob falló: ${it.message}") }

        // Guardar mensaje en DB
        val entity = MessageEntity(
            sessionId = sessionId,
            direction = "out",
            body = envelopeJson, // body es el envelope JSON
            bodySha3 = bodySha3.joinToString("") { "%02x".format(it) },
            senderId = nodeIdHex,
            kind = "media",
        )
        // Inserted before the event is sent, so a failed event leaves a stored, unconfirmed
        // message whose id is still returned.
        val msgId = dao.insertMessage(entity)

        // Registrar evento en la sesión EDUT
        val opcode26 = EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT
        val sendRes = session.sendEvent(
            opcode26,
            262145u,
            0u,
            System.currentTimeMillis() / 1000L,
        )
        if (sendRes.isFailure) {
            sendRes.exceptionOrNull()?.let { ex ->
                Log.w(TAG, "Media $msgId pendiente: ${ex.message}")
            }
            return@withContext msgId
        }

        val newTip = sendRes.getOrThrow()
        // Read only after a successful sendEvent, so the confirmed message gets the index of this
        // event.
        val dagIndex = session.lastDagIndex
        dao.confirmMessage(msgId, dagIndex)
        dao.updateConversationState(sessionId, session.state, newTip.toHex())
        dao.updateLamport(sessionId, session.currentLamport)
        dao.updateLastMessage(sessionId, envelope.preview())

        // Enviar envelope cifrado
        try {
            // Failures here are swallowed, and the message stays confirmed in the database.
            val (ciphertext, nonce) = ratchetCipher.encrypt(
                sessionId = sessionId,
                body = envelopeJson.toByteArray(Charsets.UTF_8),
                peerNodeId = convo.peerNodeId,
                peerPubKey = peerPubKey,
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
        msgId
    }

}
