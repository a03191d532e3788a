/*
 * Styles the chat's crypto status bar from this session's stored ratchet state. It reads that
 * state through the session manager's DAO, then picks one of three label schemes by protocol
 * version. It writes the label text, colors and shield tint into views found under the given root
 * view. Views are changed directly, so the calling coroutine must run on the main thread.
 */
package org.miledex.amar.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager

internal class CryptoBarUpdater(private val context: Context, private val fragment: ChatFragment, private val view: View) {
    suspend fun run() {
        val dao = EdutSessionManager.getInstance(context).dao
        // A null state takes the same legacy branch as a protocol version of 0 or 1.
        val ratchet = dao.getRatchetState(fragment.sessionId)

        val cryptoBar = view.findViewById<LinearLayout>(R.id.cryptoBar)

        // Protocol v3 is the hybrid post-quantum mode, v2 the Double Ratchet, anything else legacy ECDH
        if (ratchet != null && ratchet.protocolVersion >= 2) {
            // Version 3 or higher only replaces the two texts. Background, text colors and icon
            // tint keep whatever values they already had.
            if (ratchet.protocolVersion >= 3) {
                view.findViewById<TextView>(R.id.textCryptoLabel).text = "Hybrid Post-Quantum"
                view.findViewById<TextView>(R.id.textCryptoDetail).text = "X3DH + ML-KEM-768 + XChaCha20-Poly1305"
            } else {
                // Colors are opaque ARGB literals. Literals above 0x7FFFFFFF are Long in Kotlin,
                // so .toInt() is needed to pass them as Int color values.
                cryptoBar.setBackgroundColor(0xFFE3F2FD.toInt())
                val label = view.findViewById<TextView>(R.id.textCryptoLabel)
                label.text = "Double Ratchet"
                label.setTextColor(0xFF1565C0.toInt())
                val detail = view.findViewById<TextView>(R.id.textCryptoDetail)
                detail.text = "Forward secrecy · X3DH + XChaCha20-Poly1305"
                detail.setTextColor(0xFF1976D2.toInt())
                view.findViewById<ImageView>(R.id.iconCryptoShield).setColorFilter(0xFF1565C0.toInt())
            }
        } else {
            // For example, a stored protocolVersion of 1 lands here and shows the legacy label,
            // even though a ratchet state exists.
            cryptoBar.setBackgroundColor(0xFFFFF3E0.toInt())
            val label = view.findViewById<TextView>(R.id.textCryptoLabel)
            label.text = "Legacy ECDH"
            label.setTextColor(0xFFE65100.toInt())
            val detail = view.findViewById<TextView>(R.id.textCryptoDetail)
            detail.text = "Cifrado E2E sin forward secrecy"
            detail.setTextColor(0xFFF57C00.toInt())
            view.findViewById<ImageView>(R.id.iconCryptoShield).setColorFilter(0xFFFF9800.toInt())
        }
    }
}
