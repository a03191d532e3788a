package org.miledex.amar.prescription

import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.security.SecureRandom
import org.miledex.amar.R
import org.miledex.edut.crypto.Sha3

class DispenseQrActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SESSION_ID   = "session_id"
        const val EXTRA_DAG_INDEX    = "dag_index"
        const val EXTRA_PRESCRIPTION_JSON = "prescription_json"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("allow_screenshots", false)) {
            // FLAG_SECURE blocks screenshots and hides the screen in the recents preview; because
            // the preference defaults to false, it is set unless the user has opted in.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_dispense_qr)

        // Missing extras become -1, and that value still goes into the seed and the URI, for
        // example s=-1&d=-1.
        val sessionId  = intent.getLongExtra(EXTRA_SESSION_ID, -1L)
        val dagIndex   = intent.getIntExtra(EXTRA_DAG_INDEX, -1)
        val prescJson  = intent.getStringExtra(EXTRA_PRESCRIPTION_JSON) ?: ""

        // Generate a one-time nullifier: H(sessionId:dagIndex:nonce)
        val nonce     = SecureRandom().generateSeed(16)
        // The seed is the UTF-8 text "sessionId:dagIndex:" followed by the raw nonce bytes;
        // session 42 and index 3 give "42:3:" plus 16 random bytes, so each opening of this screen
        // yields a different hash for the same entry.
        val seed      = "$sessionId:$dagIndex:".toByteArray(Charsets.UTF_8) + nonce
        val nullifier = Sha3.hash256Hex(seed)

        // QR payload
        val qrData = "amar://dispense?s=$sessionId&d=$dagIndex&n=$nullifier"

        val imageView = findViewById<ImageView>(R.id.imgDispenseQr)
        try {
            // If encoding throws any exception, the platform alert icon is shown instead and the
            // activity does not crash.
            val bitmap = BarcodeEncoder().encodeBitmap(qrData, BarcodeFormat.QR_CODE, 600, 600)
            imageView.setImageBitmap(bitmap)
        } catch (_: Exception) {
            imageView.setImageResource(android.R.drawable.ic_dialog_alert)
        }

        findViewById<TextView>(R.id.textDispenseInfo).text =
            "Muestre este QR al droguista para dispensar su prescripcion"
        findViewById<TextView>(R.id.textDispenseSession).text =
            "Sesion: $sessionId · dag:$dagIndex"

        // Extract title from prescription JSON if present
        try {
            // Empty or malformed JSON, a non-object, or a title that cannot be read as a string
            // all end in the catch; a valid object with no title key shows the default text
            // instead.
            val obj = JsonParser.parseString(prescJson).asJsonObject
            val title = obj.get("title")?.asString ?: "Prescripcion"
            findViewById<TextView>(R.id.textDispenseTitle).text = title
        } catch (_: Exception) {
            findViewById<TextView>(R.id.textDispenseTitle).text = "Prescripcion Medica"
        }

        findViewById<TextView>(R.id.btnDispenseClose).setOnClickListener { finish() }
    }
}
