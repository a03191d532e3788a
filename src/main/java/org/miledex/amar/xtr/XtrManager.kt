package org.miledex.amar.xtr

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.miledex.amar.mesh.MeshService
import org.miledex.edut.Transport

/**
 * xtr — elige por dónde habla amar: primero los relays ("ser"), luego el servidor mesh local.
 *
 * Los relays y la dirección mesh salen de "amar_prefs": "xtr_relays" (URLs separadas por comas)
 * y "xtr_mesh_url". Cada candidato se prueba con un GET a /app/version.
 */
class XtrManager(context: Context) {

    enum class ConnectionLevel { RELAY, MESH, OFFLINE }

    data class Ser(val url: String, val name: String, val jurisdiction: String)

    companion object {
        private const val TAG = "XtrManager"
        const val KEY_RELAYS = "xtr_relays"
        const val KEY_MESH_URL = "xtr_mesh_url"
        const val DEFAULT_RELAYS = "https://203.0.113.10"
        private const val PROBE_PATH = "/app/version"
        private const val PROBE_TIMEOUT_MS = 3_000
    }

    private val prefs = context.applicationContext.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE)

    /** Se lee en cada prueba, así un cambio del ajuste vale en la siguiente selección. */
    private val sers: List<Ser>
        get() = (prefs.getString(KEY_RELAYS, null) ?: DEFAULT_RELAYS)
            .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
            .map { Ser(it, URL(it).host, "") }

    private val meshUrl: String
        get() = prefs.getString(KEY_MESH_URL, null) ?: MeshService.MESH_URL

    /** Índice del relay actual en [sers]; la selección empieza por él, así una rotación se mantiene. */
    @Volatile private var index = 0
    @Volatile private var identitySeedHex: String? = null

    @Volatile var connectionLevel = ConnectionLevel.OFFLINE
        private set
    @Volatile var activeUrl: String? = null
        private set
    @Volatile var activeSer: Ser? = null
        private set

    /** No hay transporte nativo: queda null y los clientes usan HTTP(S) sobre [activeUrl]. */
    val activeTransport: Transport? = null

    val serCount: Int get() = sers.size

    /** La semilla de identidad del nodo, para un transporte que autentique al nodo. */
    fun setIdentitySeedHex(hex: String) { identitySeedHex = hex }

    /** Bloquea mientras prueba: llamar fuera del hilo principal. */
    fun selectBestConnection(): String? = connect(index)

    /** Pasa al siguiente relay que responda; null si ningún relay responde. */
    fun rotate(): String? = connect(index + 1).takeIf { connectionLevel == ConnectionLevel.RELAY }

    fun statusText(): String = when (connectionLevel) {
        ConnectionLevel.RELAY -> "RELAY ${activeSer?.name} (${sers.size} ser)"
        ConnectionLevel.MESH -> "MESH $activeUrl"
        ConnectionLevel.OFFLINE -> "OFFLINE"
    }

    private fun connect(start: Int): String? {
        val list = sers
        for (i in list.indices) {
            val k = (start + i) % list.size
            if (answers(list[k].url)) {
                index = k
                return use(ConnectionLevel.RELAY, list[k].url, list[k])
            }
        }
        if (answers(meshUrl)) return use(ConnectionLevel.MESH, meshUrl, null)
        return use(ConnectionLevel.OFFLINE, null, null)
    }

    private fun use(level: ConnectionLevel, url: String?, ser: Ser?): String? {
        connectionLevel = level
        activeUrl = url
        activeSer = ser
        Log.i(TAG, "xtr: ${statusText()}")
        return url
    }

    private fun answers(baseUrl: String): Boolean = try {
        val conn = URL(baseUrl.trimEnd('/') + PROBE_PATH).openConnection() as HttpURLConnection
        conn.connectTimeout = PROBE_TIMEOUT_MS
        conn.readTimeout = PROBE_TIMEOUT_MS
        try { conn.responseCode in 200..499 } finally { conn.disconnect() }
    } catch (e: Exception) {
        Log.d(TAG, "xtr: $baseUrl no responde: ${e.message}")
        false
    }
}
