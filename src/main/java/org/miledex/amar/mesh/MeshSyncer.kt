package org.miledex.amar.mesh

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutEvent

/**
 * Sincroniza sesiones mesh con arun cuando hay internet disponible.
 *
 * Por cada sesión no sincronizada en mesh.db:
 *   1. Crea la sesión en arun
 *   2. Sube cada evento (una llamada por evento)
 *   3. Marca la sesión como sincronizada en mesh.db
 */
class MeshSyncer(
    private val context: Context,
    private val meshDao: MeshDao,
    private val client: EdutClient
) {
    companion object {
        private const val TAG = "MeshSyncer"
    }

    /**
     * Intenta sincronizar todas las sesiones pendientes.
     *
     * @return número de eventos sincronizados
     */
    suspend fun sync(): Int {
        // With no active internet-capable network, return 0 without reading mesh.db.
        if (!hasInternet()) return 0

        val pending = meshDao.getUnsyncedSessions()
        if (pending.isEmpty()) return 0

        Log.i(TAG, "Syncing ${pending.size} mesh sessions to arun")
        var totalEvents = 0

        for (sessionId in pending) {
            try {
                // A session that no longer exists is skipped and is not marked synced.
                val session = meshDao.getSessionParties(sessionId) ?: continue
                val sid = sessionId.toUInt()

                // 1. Crear sesión en arun
                val initiator = session["initiator_node_id"] as? String
                val peer      = session["peer_node_id"]      as? String
                client.newSession(sid, initiator, peer)

                // 2. Subir cada evento local → remoto, desde los que arun ya tiene de un ciclo anterior
                val events = meshDao.getEvents(sessionId, sinceIndex = client.getSession(sid).getOrNull()?.eventCount ?: 0)
                var failed = false
                for (event in events) {
                    val eventBytes = Base64.decode(event["event_bytes"] as String, Base64.NO_WRAP)
                    val parsedEvent = EdutEvent.fromBytes(eventBytes)
                    // parent_hash is stored as hex, with every two characters becoming one byte.
                    // For example, "0aff" becomes [0x0A, 0xFF].
                    val parentHash = (event["parent_hash"] as String)
                        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                    val sig = Base64.decode(event["signature"] as String, Base64.NO_WRAP)

                    val result = client.addEvent(sid, parsedEvent, parentHash, sig)
                    // A failed addEvent is not counted and does not stop the remaining uploads.
                    if (result.isSuccess) totalEvents++ else failed = true
                }

                // This is reached only without an exception, and the session is marked synced only
                // when every event was uploaded. Otherwise it is sent again on the next sync.
                if (failed) continue
                meshDao.markSynced(sessionId)
                Log.d(TAG, "Session $sessionId synced (${events.size} events)")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to sync session $sessionId: ${e.message}")
                // se reintentará en el siguiente ciclo
            }
        }

        Log.i(TAG, "Mesh sync complete: $totalEvents events")
        return totalEvents
    }

    private fun hasInternet(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // This checks only the declared capability, not whether the network has been validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
