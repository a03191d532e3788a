/*
 * Runs a foreground service that keeps a MeshServer listening on MESH_PORT and shows an ongoing
 * low-priority notification that opens the conversation list. onCreate registers the notification
 * channel before onStartCommand posts the foreground notification on it. The first start creates
 * the MeshDao and server and keeps them in fields, and onDestroy stops the server and closes the
 * DAO.
 */
package org.miledex.amar.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import org.miledex.amar.R
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.ui.ConversationListActivity

/**
 * Servicio en primer plano que:
 * 1. Activa el HTTP server del protocolo mesh (accesible por WiFi local)
 * 2. Muestra notificación persistente
 */
class MeshService : Service() {

    companion object {
        private const val TAG = "MeshService"
        private const val CHANNEL_ID = "amar_mesh"
        private const val NOTIF_ID = 2001
        const val MESH_PORT = 8443
        /**
         * Derived from MESH_PORT, so changing the port also changes this URL.
         */
        const val MESH_URL = "http://192.168.43.1:$MESH_PORT"
    }

    /**
     * Both fields stay null until the first onStartCommand, so onDestroy uses safe calls and skips
     * them if the service never started.
     */
    private var server: MeshServer? = null
    private var meshDao: MeshDao? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start request, including repeated ones, before the early return
        // below.
        startForeground(NOTIF_ID, buildNotification())
        // A repeated start request keeps the server that already listens on MESH_PORT.
        if (server != null) return START_STICKY
        meshDao = MeshDao(this)
        val amarDao = AmarDatabase.get(this).dao()
        val srv = MeshServer(this, amarDao, meshDao!!, MESH_PORT)
        srv.start()
        Log.i(TAG, "Mesh server arrancado en puerto $MESH_PORT")
        // The field is set only after start() returns, so the null check above treats the server
        // as running only from that point.
        server = srv
        return START_STICKY   // el sistema reinicia si lo mata
    }

    override fun onDestroy() {
        super.onDestroy()
        server?.stop()
        meshDao?.close()
        Log.i(TAG, "Mesh server detenido")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, ConversationListActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Modo Mesh activo")
            .setContentText("Otros dispositivos pueden conectarse a tu WiFi")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Modo Mesh",
                NotificationManager.IMPORTANCE_LOW).also {
                it.description = "Servidor local para zonas sin internet"
            }
        )
    }
}
