package org.miledex.amar.chat

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutSession

class EdutSessionManager private constructor(private val appContext: Context) {

    internal val dao: AmarDao = AmarDatabase.getInstance(appContext).amarDao()

    // ── Cliente Edut nativo ──
    @Volatile
    private var client: EdutClient? = null
    /** sessionId → EdutSession activa */
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    @Volatile
    private var ratchetCipher: RatchetCipher = RatchetCipher.getInstance(appContext)

    // ── Singleton ──
    companion object {
        private const val TAG = "EdutSessionManager"

        @Volatile
        private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is held, so the singleton never keeps an Activity
                // alive.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // ── Sellar sesión ──
    suspend fun sealSession(sessionId: Long): Boolean = withContext(Dispatchers.IO) {
        val entity = dao.getConversation(sessionId)
        if (entity == null) return@withContext false
        val session = activeSessions[sessionId] ?: run {
            ensureSession(entity)
            // This expects ensureSession to have registered the session, and !! throws if it did
            // not.
            activeSessions[sessionId]!!
        }

        // Sellar vía Edut
        val result = session.seal()
        if (result.isSuccess) {
            // The stored dagTip is kept unchanged when the state changes to Sealed.
            dao.updateConversationState(sessionId, "Sealed", entity.dagTip)
            activeSessions.remove(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada (tav)")
        }
        result.exceptionOrNull()?.let { err ->
            Log.w(TAG, "Error sellando sesión $sessionId: ${err.message}")
        }
        // The result follows the session's state rather than result.isSuccess.
        session.state == "Sealed"
    }

    // ── Reabrir conversación ──
    suspend fun reopenConversation(sessionId: Long): Long = withContext(Dispatchers.IO) {
        val old = dao.getConversation(sessionId)
            ?: throw IllegalStateException("Conversación $sessionId no encontrada")
        // A new conversation is opened with the same peer, and the old row is left as it is.
        val newId = openConversation(old.peerNodeId, old.peerLabel)
        newId
    }

    // ── Sellar localmente (actualiza BD + cierra sesión, sin enviar SEAL) ──
    suspend fun sealLocal(sessionId: Long) {
        withContext(Dispatchers.IO) {
            // A missing conversation makes this a silent no-op.
            val entity = dao.getConversation(sessionId) ?: return@withContext
            dao.updateConversationState(sessionId, "Sealed", entity.dagTip)
            activeSessions.remove(sessionId)
            // Ratchet state is dropped here as well, unlike sealSession.
            ratchetCipher.clearSession(sessionId)
            Log.i(TAG, "Sesión $sessionId sellada localmente (tav)")
        }
    }

    // ── Descargar y desencriptar un blob de media ──
    suspend fun downloadMedia(sessionId: Long, blobId: String): File? = withContext(Dispatchers.IO) {
        val mediaDir = File(appContext.filesDir, "media")
        mediaDir.mkdirs()
        val cachedFile = File(mediaDir, blobId)
        if (!isInsideDir(mediaDir, cachedFile)) {
            Log.w(TAG, "blobId inválido: $blobId"); return@withContext null
        }
        // A non-empty cached file is returned without fetching again, while an empty file is
        // treated as absent and downloaded again.
        if (cachedFile.exists() && cachedFile.length() > 0) {
            return@withContext cachedFile
        }

        val entity = dao.getConversation(sessionId) ?: return@withContext null

        // 1) Obtener blob cifrado
        val blobResult = client!!.getBlob(sessionId.toUInt(), blobId)
        val blob = blobResult.getOrNull() ?: run {
            Log.w(TAG, "getBlob falló: blobId=$blobId"); return@withContext null
        }

        // 2) Obtener llave pública del sender
        val ciphertext = Base64.decode(blob.ciphertext, Base64.NO_WRAP)
        val nonce = Base64.decode(blob.nonce, Base64.NO_WRAP)
        val senderPubKey = client!!.getPublicKey(blob.senderId).getOrNull() ?: run {
            Log.w(TAG, "No se pudo obtener llave pública del sender ${blob.senderId}")
            return@withContext null
        }

        // 3) Desencriptar el blob
        val decryptedKey = ratchetCipher.decryptBlob(
            sessionId, ciphertext, nonce, blobId, senderPubKey
        ) ?: run {
            Log.w(TAG, "Decrypt blob falló: blobId=$blobId"); return@withContext null
        }

        // 4) Guardar el archivo en disco
        cachedFile.writeBytes(decryptedKey)
        Log.d(TAG, "Media descargado: $blobId (${decryptedKey.size} bytes)")
        cachedFile
    }

    /**
     * Canonical paths resolve "..", "." and symlinks, so a blobId such as "../x" is rejected
     * because it lands outside mediaDir.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        // The trailing separator stops a sibling such as "media2/f" from passing the prefix test
        // against "media".
        val basePath = dir.canonicalFile.path + File.separator
        return file.canonicalFile.path.startsWith(basePath)
    }

}
