/*
 * Shows a long toast summarizing this session's ratchet state, or a legacy notice when no state is
 * stored.
 */
package org.miledex.amar.ui

import android.content.Context
import android.widget.Toast
import org.miledex.amar.chat.EdutSessionManager

internal class RatchetInfoAction(private val context: Context, private val fragment: ChatFragment) {
    suspend fun run() {
        val dao = EdutSessionManager.getInstance(context).dao
        val ratchet = dao.getRatchetState(fragment.sessionId)
        // Any non-null state gets the ratchet summary whatever its protocolVersion, whereas the
        // crypto bar labels versions below 2 as legacy.
        val info = if (ratchet != null) {
            "Double Ratchet activo\nEpoch: ${ratchet.epoch}\nSend: #${ratchet.sendN}\nRecv: #${ratchet.recvN}\nProtocolo: v${ratchet.protocolVersion}"
        } else {
            "Legacy ECDH (sin ratchet)"
        }
        Toast.makeText(context, info, Toast.LENGTH_LONG).show()
    }
}
