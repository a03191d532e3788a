package org.miledex.amar.chat

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.MessageEntity
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutSession

// This file shows part of the class EdutSessionManager. This part holds the
// singleton access, the acknowledgement sending and the message and
// conversation observation.
// Members used here but declared in other parts:
//   private constructor(context: Context)
//   private suspend fun ensureSession(entity: ConversationEntity)
//   private fun toHex(bytes: ByteArray): String
class EdutSessionManager private constructor(context: Context) {

    internal val dao: AmarDao = EdutDatabase.getInstance(context).edutDao()

    // Active in-memory sessions, keyed by session id
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    companion object {
        @Volatile
        private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding on to an Activity; the
                // second null check stops two threads that both passed the first from each
                // building an instance.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Sends an ACK of the given type for a given dag_index.
     */
    suspend fun sendAck(sessionId: Long, dagIndex: Int, type: Long): Unit = withContext(Dispatchers.IO) {
        val entity = dao.getConversation(sessionId) ?: return@withContext
        // Sealed conversations never send ACKs.
        if (entity.state == "Sealed") return@withContext

        var session = activeSessions[sessionId]
        if (session == null) {
            ensureSession(entity)
            // Relies on ensureSession putting the session into activeSessions; if it does not, the
            // ACK is dropped without error.
            session = activeSessions[sessionId] ?: return@withContext
        }

        val header = EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_PATIENT
        // toUInt keeps the bit pattern, so a negative dagIndex such as -1 becomes 4294967295.
        session.sendEvent(header, 0x00040003u, dagIndex.toUInt(), type)
            .onSuccess { hash ->
                dao.updateConversationState(
                    sessionId,
                    session.state,
                    hash.toHex()
                )
                // Only runs on success; on failure nothing is persisted and the error is
                // swallowed.
                dao.updateLamport(sessionId, session.currentLamport)
            }.onFailure { }
    }

    /**
     * Sends Delivered ACKs (type 1) for each given dag_index.
     */
    suspend fun sendDeliveredAcks(sessionId: Long, dagIndices: List<Int>) {
        // ACKs go out one after another in list order; an empty list sends nothing.
        dagIndices.forEach { dagIndex ->
            sendAck(sessionId, dagIndex, 1L)
        }
    }

    /**
     * Flow of messages of a session.
     */
    fun observeMessages(sessionId: Long): Flow<List<MessageEntity>> = dao.observeMessages(sessionId)
    fun observeConversations() = dao.observeConversations()
}
