/*
 * Fetches the version JSON from baseUrl and compares its version_code with the installed one. If
 * it is higher, shows a dialog whose Descargar button opens the APK url through an ACTION_VIEW
 * intent.
 */
package org.miledex.amar.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Consulta GET /app/version del servidor activo y, si hay una versión más nueva que la instalada,
 * ofrece descargarla.
 */
object AppUpdater {
    private const val TAG = "AppUpdater"

    suspend fun checkForUpdate(activity: Activity, baseUrl: String) {
        // An empty base url means no server is known, so nothing is checked.
        if (baseUrl.isEmpty()) return
        val info = withContext(Dispatchers.IO) {
            // Network or JSON errors are logged and end the check quietly.
            runCatching { JSONObject(URL(baseUrl.trimEnd('/') + "/app/version").readText()) }
                .onFailure { Log.d(TAG, "Sin información de versión: ${it.message}") }
                .getOrNull()
        } ?: return
        val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        @Suppress("DEPRECATION")
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode
                        else pInfo.versionCode.toLong()
        // A missing version_code reads as 0 and never triggers the dialog.
        if (info.optLong("version_code") <= installed) return
        // La url puede ser relativa al servidor (el servidor mesh da "/app/amar.apk").
        val url = URL(URL(baseUrl), info.optString("url")).toString()
        AlertDialog.Builder(activity)
            .setTitle("Nueva versión ${info.optString("version_name")}")
            .setMessage(info.optString("notes"))
            .setPositiveButton("Descargar") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .setNegativeButton("Más tarde", null)
            .show()
    }
}
