/*
 * Screen that shows the local node's identity as a QR code and lets the user share it. onCreate
 * reads the node id and display name from EdutSessionManager, builds an add link with
 * buildAmarUri, encodes that link into a 600x600 QR bitmap, shows the raw values beneath it and
 * wires the share button to send the same link as plain text.
 */
package org.miledex.amar.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager

class QrActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.my_qr)
        }

        val sessionManager = EdutSessionManager.getInstance(this)
        val nodeId = sessionManager.nodeIdHex
        val displayName = sessionManager.displayName
        val amarUri = buildAmarUri(nodeId, displayName)

        // Generar QR
        val encoder = BarcodeEncoder()
        val bitmap = encoder.encodeBitmap(amarUri, BarcodeFormat.QR_CODE, 600, 600)
        findViewById<ImageView>(R.id.imageQr).setImageBitmap(bitmap)

        // Mostrar datos
        findViewById<TextView>(R.id.textDisplayName).text = displayName
        findViewById<TextView>(R.id.textNodeId).text = nodeId

        // Botón compartir
        findViewById<MaterialButton>(R.id.btnShare).setOnClickListener {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, amarUri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_contact))
            }
            // The chooser makes the user pick a target app each time rather than using a
            // remembered default.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_contact)))
        }

    }

    /**
     * Up simply finishes the activity, returning to whichever screen started it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        /**
         * Only the label is URI-encoded, e.g. "My Node" becomes "My%20Node"; the node id is
         * inserted unencoded.
         */
        fun buildAmarUri(nodeId: String, label: String): String =
            "amar://add?node_id=$nodeId&label=${Uri.encode(label)}"
    }
}
