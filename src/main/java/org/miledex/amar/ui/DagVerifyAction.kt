/*
 * Asks the server at the manager's active URL to verify this session's event chain. On success it
 * shows a dialog with validity, event count and tip prefix. On failure it shows a long toast with
 * the error message.
 */
package org.miledex.amar.ui

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miledex.edut.EdutClient
import org.miledex.amar.chat.EdutSessionManager

internal class DagVerifyAction(private val context: Context, private val fragment: ChatFragment) {
    suspend fun run() {
        val manager = EdutSessionManager.getInstance(context)
        val client = EdutClient(manager.xtr.activeUrl ?: "")
        // The network call runs on the IO dispatcher, while the dialog or toast below runs back on
        // the caller's context.
        val result = withContext(Dispatchers.IO) { client.verifySession(fragment.sessionId.toInt().toUInt()) }
        result.onSuccess { resp ->
            val status = if (resp.valid) "✅ VALIDA" else "❌ CORRUPTA"
            // The tip is cut to its first 24 characters and always gets "..." appended, even when
            // it is shorter.
            AlertDialog.Builder(context)
                .setTitle("Verificacion DAG")
                .setMessage("Cadena Merkle: $status\nEventos: ${resp.eventCount}\nTip: ${resp.tip.take(24)}...")
                .setPositiveButton("OK", null).show()
        }
        // Only one of onSuccess and onFailure runs for a given Result.
        result.onFailure { e ->
            Toast.makeText(context, "Verificacion: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
