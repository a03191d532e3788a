/*
 * Runs a foreground service that fetches new messages in two ways: a WebSocket push channel and a
 * 15-second polling loop that is started every time. onStartCommand puts the service in the
 * foreground and then launches both loops. The WebSocket coroutine waits up to 30 seconds for an
 * xtr URL, builds a ws/wss base URL from it and connects, then reconnects with a backoff that
 * grows from 2 s to 60 s. Each push message, and each poll, runs a full syncAll; the poll loop
 * also flushes mesh events and pending bodies. The listener sets the shared wsConnected flag, and
 * the poll loop reads it to decide whether to notify.
 */
package org.miledex.amar.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.mesh.MeshDao
import org.miledex.amar.mesh.MeshSyncer
import org.miledex.amar.ui.ConversationListActivity
import org.miledex.edut.EdutClient
import org.json.JSONObject

/**
 * amar sync service.
 *
 * Orden:
 *  1. Espera a que xtr conecte.
 *  2. WebSocket → edut-server para recibir avisos push.
 *  3. Polling cada 15s como respaldo (siempre activo).
 */
class AmarSyncService : Service() {

    /**
     * Companion fields are shared by every instance of the service; startWebSocket rewrites
     * wsBaseUrl and connectWebSocket reads it.
     */
    companion object {
        private const val TAG             = "AmarSyncService"
        private const val CHANNEL_SERVICE = "amar_service"
        private const val CHANNEL_MESSAGES = "amar_messages"
        private const val NOTIF_SERVICE   = 1001
        private const val NOTIF_MESSAGE   = 1002
        private const val POLL_INTERVAL_MS = 15_000L
        /**
         * Backoff sequence: 2000, 4000, 8000, 16000, 32000, then 60000, because doubling 32000
         * gives 64000, which is capped at the maximum.
         */
        private const val WS_RECONNECT_BASE_MS = 2_000L
        private const val WS_RECONNECT_MAX_MS  = 60_000L

        /** URL base del WebSocket; se recalcula a partir de la URL activa de xtr. */
        private var wsBaseUrl = "wss://203.0.113.10/ws/"
    }

    /**
     * A read timeout of 0 disables it, so an idle push socket is not dropped for silence; the 25 s
     * ping keeps the link alive and detects dead connections instead.
     */
    private val wsClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    private var serviceJob: Job? = null
    private var wsJob: Job? = null
    private var webSocket: WebSocket? = null
    /**
     * Written from OkHttp listener callbacks and read by the polling coroutine to suppress
     * duplicate notifications.
     */
    private var wsConnected = false
    /**
     * Reset to the base value in onOpen, and doubled after each scheduled reconnect has waited.
     */
    private var reconnectDelay = WS_RECONNECT_BASE_MS

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service is promoted to the foreground with the low-importance channel before any
        // network work starts.
        startForeground(NOTIF_SERVICE, buildServiceNotification())
        // 1. WebSocket push vía xtr.
        startWebSocket()
        // 2. Polling periódico como respaldo.
        startPollingFallback()
        // START_STICKY lets the system recreate the service after killing it; onStartCommand then
        // runs again and restarts both loops.
        return START_STICKY
    }

    // ── WebSocket push ────────────────────────────────────────────────────

    private fun startWebSocket() {
        // Cancelling the previous waiter stops repeated start commands from stacking several
        // connection attempts.
        wsJob?.cancel()
        wsJob = CoroutineScope(Dispatchers.IO).launch {
            val manager = EdutSessionManager.getInstance(this@AmarSyncService)
            val nodeIdHex = manager.nodeIdHex

            // Esperar a que xtr conecte (hasta 30s)
            for (i in 1..15) {
                val url = manager.xtr.activeUrl
                if (!url.isNullOrEmpty()) {
                    // When xtr has a native transport, no socket is opened and polling alone
                    // delivers messages.
                    if (manager.xtr.activeTransport != null) {
                        Log.i(TAG, "xtr native active — WS disabled, polling only")
                        return@launch
                    }
                    val wsScheme = if (url.startsWith("https")) "wss" else "ws"
                    val host     = url.removePrefix("https://").removePrefix("http://")
                    wsBaseUrl = "$wsScheme://$host/ws/"
                    Log.i(TAG, "xtr WS: $wsBaseUrl")
                    connectWebSocket(nodeIdHex, manager)
                    return@launch
                }
                delay(2_000); Log.d(TAG, "WS waiting for xtr... ($i)")
            }
            Log.w(TAG, "WS: no xtr connection after 30s — using polling only")
        }
    }

    /**
     * The old socket is closed and the field cleared first, so its later onClosed sees a different
     * reference and does not start a second reconnect. The field is only reassigned in onOpen.
     */
    private suspend fun connectWebSocket(nodeIdHex: String, manager: EdutSessionManager) {
        webSocket?.close(1000, "reconnecting")
        webSocket = null
        wsConnected = false

        val url = "$wsBaseUrl$nodeIdHex"
        Log.i(TAG, "WS conectando: $url")

        val request = Request.Builder().url(url).build()
        wsClient.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "WS conectado")
                webSocket     = ws
                wsConnected   = true
                reconnectDelay = WS_RECONNECT_BASE_MS
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Ejemplo: {"type":"new_event","session_id":123,"dag_index":456}
                handleWsMessage(text, manager)
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Replying with status 1000 completes the close handshake that the server started.
                ws.close(1000, null)
                wsConnected = false
                Log.d(TAG, "WS cerrando: $code $reason")
            }

            // Every failure schedules a reconnect using the current backoff, including a failed
            // handshake.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                wsConnected = false
                Log.w(TAG, "WS error: ${t.message}")
                scheduleReconnect(nodeIdHex, manager)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                wsConnected = false
                Log.d(TAG, "WS cerrado: $code")
                // Only the current socket reconnects: one closed by a reconnect or by onDestroy does not.
                if (ws === webSocket) scheduleReconnect(nodeIdHex, manager)
            }
        })
    }

    /**
     * Message types other than the two handled are ignored. A missing session_id or dag_index
     * makes getLong or getInt throw, and the catch below only logs it.
     */
    private fun handleWsMessage(text: String, manager: EdutSessionManager) {
        try {
            val json = JSONObject(text)
            when (json.optString("type")) {
                "new_event" -> {
                    val sessionId = json.getLong("session_id")
                    val dagIndex  = json.getInt("dag_index")
                    Log.d(TAG, "WS push: sesión=$sessionId dag_index=$dagIndex")
                    // Sync inmediato de esta sesión
                    CoroutineScope(Dispatchers.IO).launch {
                        syncNewEvent(manager, sessionId)
                    }
                }
                // Notificación perdida por backpressure → sync completo
                "lagged" -> {
                    val missed = json.optInt("missed", 0)
                    Log.w(TAG, "WS lagged: $missed notificaciones perdidas — syncAll")
                    CoroutineScope(Dispatchers.IO).launch {
                        syncAllLagged(manager)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "WS parse error: ${e.message}")
        }
    }

    /** Sincroniza tras un aviso push de evento nuevo. */
    private suspend fun syncNewEvent(manager: EdutSessionManager, sessionId: Long) {
        // sessionId appears only in the warning log; the sync itself covers all sessions.
        try {
            val total = manager.syncAll()
            // A notification is shown only when syncAll reports at least one new message.
            if (total > 0) showMessageNotification(total)
        } catch (e: Exception) {
            Log.w(TAG, "syncNewEvent($sessionId): ${e.message}")
        }
    }

    /** Sync completo ante eventos perdidos por backpressure. */
    private suspend fun syncAllLagged(manager: EdutSessionManager) {
        try {
            val total = manager.syncAll()
            if (total > 0) showMessageNotification(total)
            Log.i(TAG, "syncAllLagged: $total mensajes")
        } catch (e: Exception) {
            Log.e(TAG, "syncAllLagged: ${e.message}")
        }
    }

    /**
     * Each call launches its own delayed coroutine. The current delay is used first and doubled
     * afterwards, so the first reconnect waits 2 s and the next one waits 4 s.
     */
    private fun scheduleReconnect(nodeIdHex: String, manager: EdutSessionManager) {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "WS reconectando en ${reconnectDelay}ms")
            delay(reconnectDelay)
            reconnectDelay = minOf(reconnectDelay * 2, WS_RECONNECT_MAX_MS)
            connectWebSocket(nodeIdHex, manager)
        }
    }

    // ── Polling fallback (siempre activo, 15s) ────────────────────────────

    private fun startPollingFallback() {
        serviceJob?.cancel()
        serviceJob = CoroutineScope(Dispatchers.IO).launch {
            val mgr = EdutSessionManager.getInstance(this@AmarSyncService)
            // Esperar a que xtr conecte (hasta 30s)
            for (i in 1..15) {
                // The wait ends as soon as either a transport or a URL exists; after 30 s the loop
                // continues without them.
                if (mgr.xtr.activeTransport != null || mgr.xtr.activeUrl != null) break
                delay(2_000); Log.d(TAG, "Poll waiting for xtr... ($i)")
            }
            while (true) {
                // The delay comes before each sync, so the first poll runs 15 s after the wait
                // ends.
                delay(POLL_INTERVAL_MS)
                try {
                    val manager = EdutSessionManager.getInstance(this@AmarSyncService)
                    val total = manager.syncAll()
                    // Notificar si hay mensajes nuevos Y el WS no estuvo activo
                    // (si WS estaba up habría llegado push con syncNewEvent ya)
                    if (total > 0 && !wsConnected) showMessageNotification(total)

                    // ── Mesh sync: flush eventos acumulados al servidor ──
                    val meshDao = MeshDao(this@AmarSyncService)
                    // finally closes the DAO even if the mesh sync throws. The outer catch then
                    // logs the error, and flushPendingBodies is skipped for that cycle.
                    try {
                        val transport = manager.xtr.activeTransport
                        // Without a transport, the client falls back to the active URL, or to an
                        // empty string when there is none.
                        val client = if (transport != null)
                            EdutClient(transport)
                        else
                            EdutClient(manager.xtr.activeUrl ?: "")
                        val syncer = MeshSyncer(this@AmarSyncService, meshDao, client)
                        val meshSynced = syncer.sync()
                        if (meshSynced > 0) Log.i(TAG, "Mesh sync: $meshSynced events flushed to arun")
                    } finally {
                        meshDao.close()
                    }

                    // Flush bodies pendientes
                    manager.flushPendingBodies()
                } catch (e: Exception) {
                    // An error does not end the loop; the next attempt comes after another
                    // interval.
                    Log.w(TAG, "Poll sync error: ${e.message}")
                }
            }
        }
    }

    /**
     * Clearing webSocket makes the later onClosed of the closed socket fail its identity check, so
     * no reconnect is scheduled. Coroutines started by scheduleReconnect or handleWsMessage run on
     * their own scopes and are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        webSocket?.close(1000, "service destroyed")
        webSocket = null
        serviceJob?.cancel()
        wsJob?.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Notificaciones ────────────────────────────────────────────────────

    private fun buildServiceNotification(): Notification {
        // Tapping the persistent notification opens the conversation list.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, ConversationListActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Mensajería segura activa")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * The fixed id NOTIF_MESSAGE makes each call replace the previous message notification, so it
     * shows the latest sync total rather than a running sum.
     */
    fun showMessageNotification(count: Int, senderName: String? = null) {
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, ConversationListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = senderName ?: getString(R.string.app_name)
        // A count of 1 gives the singular text; for example, 3 gives "3 mensajes cifrados 🔒".
        val text  = if (count == 1) "Mensaje cifrado 🔒" else "$count mensajes cifrados 🔒"
        // setDefaults(0) turns off the default sound and vibration, so only the explicit sound and
        // the 0/250/100/250 ms vibration pattern apply where the channel does not govern them.
        val notif = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setVibrate(longArrayOf(0, 250, 100, 250))
            .setDefaults(0)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_MESSAGE, notif)
    }

    /**
     * Creating a channel whose id already exists does not change its importance, sound or
     * vibration, so edits to these values do not reach existing installs.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SERVICE, "Servicio amar",
                NotificationManager.IMPORTANCE_LOW)
        )
        // High importance lets new-message notifications make sound and appear as heads-up, unlike
        // the low-importance service channel.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "Mensajes nuevos",
                NotificationManager.IMPORTANCE_HIGH).apply {
                enableLights(true); enableVibration(true)
                vibrationPattern = longArrayOf(0, 250, 100, 250)
                setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .build())
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                setShowBadge(true)
            }
        )
    }
}
