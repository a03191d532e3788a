package org.miledex.amar.chat

import android.content.Context
import android.util.Log
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.data.ConversationEntity
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutSession
import org.miledex.edut.crypto.Sha3

@OptIn(ExperimentalUnsignedTypes::class)
class EdutSessionManager private constructor(context: Context) {

    private val dao: AmarDao = AmarDatabase.getInstance(context).amarDao()
    private val identity: EdutIdentity
    private val nodeIdHex: String

    @Volatile
    private var client: EdutClient = EdutClient()

    private val activeSessions = mutableMapOf<Long, EdutSession>()

    companion object {
        private const val TAG = "EdutSessionManager"

        @Volatile
        private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager {
            return INSTANCE ?: synchronized(this) {
                // Keeps only the application context, so the singleton holds no Activity.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    init {
        identity = EdutIdentity.create()
        // Fixed 16-char lowercase hex (e.g. nodeId 0xAB gives "00000000000000ab"), so string
        // comparison in newSessionId matches numeric order.
        nodeIdHex = identity.nodeId.toULong()
            .toString(16)
            .padStart(16, '0')
    }

    /**
     * Restaura en memoria la sesión EDUT de una conversación guardada y sincroniza
     * su tip y lamport con el estado del servidor (o con el estado local si falla).
     */
    private suspend fun ensureSession(conversation: ConversationEntity) {
        // A session already in memory is never re-synced with the server.
        if (activeSessions.containsKey(conversation.sessionId)) return

        val session = EdutSession(
            sessionId = conversation.sessionId.toUInt(),
            identity = identity,
            client = client
        )

        // A stored lamport of 0 means nothing was sent, so the session's own starting value is
        // kept.
        if (conversation.sentLamport > 0) {
            session.restoreLamport(conversation.sentLamport.toULong())
            Log.d(TAG, "Sesión ${conversation.sessionId}: lamport restaurado a ${conversation.sentLamport}")
        }

        // A failed open is only logged; syncing and registration still go ahead.
        session.open().onFailure { e ->
            Log.d(TAG, "ensureSession open ${conversation.sessionId}: ${e.message}")
        }

        try {
            val serverSession = client.getSession(conversation.sessionId.toUInt()).getOrNull()
            if (serverSession != null && serverSession.eventCount > 0) {
                // Offset eventCount - 1 asks for the page that starts at the last event;
                // lastOrNull takes it.
                val lastEventPage = client.getEvents(
                    conversation.sessionId.toUInt(),
                    offset = serverSession.eventCount - 1
                ).getOrNull()

                val lastEvent = lastEventPage?.events?.lastOrNull()
                if (lastEvent != null) {
                    session.advanceTip(lastEvent.selfHash)
                    // The server's event count replaces the lamport restored from sentLamport.
                    session.restoreLamport(serverSession.eventCount.toULong())

                    dao.updateConversationState(
                        conversation.sessionId,
                        serverSession.state,
                        lastEvent.selfHash
                    )
                    dao.updateSyncIndex(conversation.sessionId, serverSession.eventCount)

                    Log.d(
                        TAG,
                        "Sesión ${conversation.sessionId}: tip servidor → ${lastEvent.selfHash.take(16)}… " +
                            "(${serverSession.eventCount} eventos)"
                    )
                } else if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                    session.advanceTip(conversation.dagTip)
                }
            } else if (serverSession != null && serverSession.eventCount == 0) {
                // The server has the session but no events, so local state returns to Active, a
                // zero tip, sync index 0 and lamport 0.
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
                if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                    session.advanceTip(conversation.dagTip)
                }
            }
        } catch (e: Exception) {
            // Any failure while syncing falls back to the stored tip.
            if (conversation.dagTip.isNotEmpty() && conversation.dagTip != "0".repeat(64)) {
                session.advanceTip(conversation.dagTip)
            }
            Log.d(
                TAG,
                "Sesión ${conversation.sessionId}: tip local (server: ${e.message})"
            )
        }

        // Registered even when open or sync failed.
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
        // The first 4 bytes, little-endian, give 0..2^32-1, which fits the toUInt() in
        // ensureSession. Bytes 01 02 03 04 give 0x04030201.
        val hash = Sha3.hash256Bytes(input.toByteArray())

        // Primeros 4 bytes del hash (little-endian) → Long positivo de 32 bits.
        return (hash[0].toLong() and 0xFF) or
               ((hash[1].toLong() and 0xFF) shl 8) or
               ((hash[2].toLong() and 0xFF) shl 16) or
               ((hash[3].toLong() and 0xFF) shl 24)
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { "%02x".format(it) }
}
