package org.miledex.amar.chat

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.miledex.amar.data.AmarDao
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.data.ConversationEntity
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutSession
import org.miledex.edut.Transport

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

    companion object {
        private const val TAG = "EdutSessionManager"
        private const val ATTR_CHAT_MSG_HASH: UInt = 262145u
        private const val ATTR_CHAT_MSG_ACK: UInt  = 262147u
        private const val ACK_DELIVERED: ULong = 1u
        private const val ACK_READ: ULong      = 2u

        @Volatile
        private var INSTANCE: EdutSessionManager? = null

        fun getInstance(context: Context): EdutSessionManager =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance. The application context is held, so no Activity is retained.
                INSTANCE ?: EdutSessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE)

    val identity: EdutIdentity = EdutIdentity.loadOrCreate(context)
    val nodeIdHex: String = identity.nodeId.toHex()
    val xtr: XtrManager = XtrManager(context)
    internal val dao: AmarDao = AmarDatabase.get(context).dao()
    private val activeSessions = mutableMapOf<Long, EdutSession>()

    /**
     * Volatile because the background thread in init replaces it.
     */
    @Volatile private var client: EdutClient = EdutClient("https://0.0.0.0", null)

    @Volatile private var ratchetCipher: RatchetCipher = RatchetCipher(identity, client, dao)

    init {
        Log.i(TAG, "amar node_id: $nodeIdHex | xtr: initializing...")
        xtr.setIdentitySeedHex(
            identity.privateKeyBytes.joinToString("") { "%02x".format(it) }
        )
        // The connection is chosen off the calling thread. Until this thread finishes, client and
        // ratchetCipher keep the values set at construction.
        Thread {
            val url = xtr.selectBestConnection()
            when {
                url != null -> {
                    val t = xtr.activeTransport as Transport?
                    if (t != null) {
                        client = EdutClient(t)
                        Log.i(TAG, "xtr QUIC client active: ${xtr.statusText()}")
                    } else {
                        client = EdutClient(url, null)
                        Log.i(TAG, "xtr HTTPS fallback: $url | ${xtr.statusText()}")
                    }
                    // Rebuilt because RatchetCipher takes the client at construction and would
                    // otherwise keep the old one.
                    ratchetCipher = RatchetCipher(identity, client, dao)
                    try {
                        // Blocks only this worker thread. A failure is logged and the thread ends
                        // without rethrowing.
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
        * With no saved name, this falls back to the first 8 hex characters of the node id.
        */
       var displayName: String
        get() = prefs.getString("display_name", null) ?: nodeIdHex.take(8)
        set(value) = prefs.edit().putString("display_name", value).apply()

    suspend fun ensureRegistered(): Unit = withContext(Dispatchers.IO) {
        client.registerIdentity(identity, "Patient").onSuccess {
            Log.i(TAG, "Identidad registrada en edut-server: $nodeIdHex")
        }.onFailure {
            Log.w(TAG, "Registro de identidad fallido: ${it.message}")
        }
        // Prekey failures are logged and not rethrown, as are registration failures, so callers
        // never see an error from here.
        try { ratchetCipher.ensurePrekeys() }
        catch (t: Throwable) { Log.w(TAG, "ensurePrekeys falló: ${t.message}") }
    }

    suspend fun openConversation(
        peerNodeId: String,
        peerLabel: String
    ): Long = withContext(Dispatchers.IO) {
        val existing = dao.getLatestConversationWith(peerNodeId)
        // Any conversation not "Sealed" is resumed and keeps its id. A sealed one falls through
        // and gets a new session.
        if (existing != null && existing.state != "Sealed") {
            Log.d(TAG, "Reanudando conversación ${existing.sessionId} con $peerLabel")
            ensureSession(existing)
            return@withContext existing.sessionId
        }

        val sessionId = newSessionId(peerNodeId)
        val newSessionRaw = EdutSession(
            sessionId = sessionId.toUInt(),
            identity  = identity,
            client    = client,
        )
        newSessionRaw.open(peerNodeId).onFailure {
            Log.d(TAG, "Sesión $sessionId: ${it.message}")
        }
        // A session still in "Init" after open() takes the server's state instead. If that lookup
        // fails or returns null, the local "Init" state is kept.
        val state = if (newSessionRaw.state != "Init") newSessionRaw.state
                    else client.getSession(sessionId.toUInt()).getOrNull()?.state
                        ?: newSessionRaw.state

        val entity = ConversationEntity(
            sessionId = sessionId,
            peerNodeId = peerNodeId,
            peerLabel = peerLabel,
            state = state,
            lastTipHex = newSessionRaw.tip.toHex(),
        )
        dao.insertConversation(entity)
        activeSessions[sessionId] = newSessionRaw

        val hello = ProfileMessage(name = displayName)
        // The profile is sent only for new conversations, never for resumed ones.
        sendMessage(sessionId, hello.toJson(), "profile")

        Log.i(TAG, "Nueva conversación $sessionId con $peerLabel")
        sessionId
    }

}
