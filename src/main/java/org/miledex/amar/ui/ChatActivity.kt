/*
 * Hosts the ChatFragment for one conversation and adds toolbar actions for renaming the contact
 * and requesting a seal. The session id, peer label and peer node id are read lazily from the
 * intent. The toolbar title starts as the peer label and is saved in the instance state, so a
 * rename survives recreation. Rename updates the title at once and stores the name through
 * EdutSessionManager's dao in a lifecycle-bound coroutine. Seal sends an interactive message with
 * accept and decline buttons through the fragment's vm.
 */
package org.miledex.amar.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.miledex.amar.R
import org.miledex.amar.chat.Component
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.chat.InteractiveMessage
import org.miledex.amar.chat.Option

class ChatActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SESSION_ID   = "session_id"
        const val EXTRA_PEER_LABEL   = "peer_label"
        const val EXTRA_PEER_NODE_ID = "peer_node_id"
    }

    /**
     * This is read from the intent on first access and is -1 when the extra is missing.
     */
    val sessionId  by lazy { intent.getLongExtra(EXTRA_SESSION_ID, -1L) }
    /**
     * Both string extras fall back to an empty string when they are absent.
     */
    private val peerLabel   by lazy { intent.getStringExtra(EXTRA_PEER_LABEL) ?: "" }
    private val peerNodeId  by lazy { intent.getStringExtra(EXTRA_PEER_NODE_ID) ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("allow_screenshots", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_chat)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // A name set through Rename outlives recreation; the intent keeps the one the chat opened with.
            title = savedInstanceState?.getString(EXTRA_PEER_LABEL) ?: peerLabel
        }

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one, and replacing it again would discard that fragment's
        // state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.chatFragmentContainer,
                    ChatFragment.newInstance(sessionId, peerLabel, peerNodeId))
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This saves the current title, which may be a renamed one, under the same key as the
        // intent extra; onCreate reads it back before falling back to the intent.
        outState.putString(EXTRA_PEER_LABEL, supportActionBar?.title?.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true marks Rename or Seal as handled; any other item falls through to the
        // superclass.
        when (item.itemId) {
            R.id.action_rename -> { showRenameDialog(); return true }
            R.id.action_seal -> { confirmSeal(); return true }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation just finishes this activity instead of starting a parent activity.
        finish()
        return true
    }

    private fun confirmSeal() {
        AlertDialog.Builder(this)
            .setMessage(R.string.seal_confirm)
            .setPositiveButton(R.string.seal) { _, _ ->
                val fragment = supportFragmentManager.findFragmentById(R.id.chatFragmentContainer)
                // The request is sent only when the container holds a ChatFragment; it is
                // serialized with toJson and passed to the fragment's vm.send as a string.
                if (fragment is ChatFragment) {
                    // The message carries one "buttons" component with id "seal" and two options
                    // tagged SEAL_CONFIRM and SEAL_DECLINE; this dialog itself only sends the
                    // request.
                    val request = InteractiveMessage(
                        title = "Solicitud de sellado",
                        body = "Se solicita sellar esta conversacion. Una vez sellada, no se podran enviar mas mensajes.",
                        components = listOf(
                            Component(
                                type = "buttons",
                                id = "seal",
                                options = listOf(
                                    Option(id = "accept", label = "Aceptar ✓", action = "SEAL_CONFIRM"),
                                    Option(id = "decline", label = "Declinar ✗", action = "SEAL_DECLINE")
                                )
                            )
                        )
                    )
                    fragment.vm.send(request.toJson())
                }
                Toast.makeText(this, "Solicitud de sellado enviada", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showRenameDialog() {
        val editText = EditText(this).apply {
            // The field is pre-filled with the current title, or the intent label when there is no
            // title, and selectAll lets typing replace the whole name.
            setText(supportActionBar?.title ?: peerLabel)
            selectAll()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val wrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // This converts 16 dp to pixels, so a density of 2.0 gives 32 px; the bottom edge gets
            // no padding.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(editText)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_contact)
            .setView(wrapper)
            .setPositiveButton(R.string.set_name) { _, _ ->
                val newName = editText.text.toString().trim()
                // Input that is blank or only whitespace is ignored, so both the title and the
                // stored name stay unchanged.
                if (newName.isNotEmpty()) {
                    supportActionBar?.title = newName
                    // The database write runs in a coroutine tied to this activity's lifecycle. It
                    // takes the session id from the hosted fragment rather than from this
                    // activity's own property.
                    lifecycleScope.launch {
                        EdutSessionManager.getInstance(this@ChatActivity).dao.renameConversation((supportFragmentManager.findFragmentById(R.id.chatFragmentContainer) as ChatFragment).sessionId, newName)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
