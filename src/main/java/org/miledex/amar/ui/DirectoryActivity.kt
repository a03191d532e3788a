/*
 * Shows a searchable directory of providers, filtered by a row of specialty chips, and opens a
 * chat with the provider the user taps. Specialty and search calls go to an EdutClient built from
 * the session manager's active URL and run on the IO dispatcher; results come back to the main
 * thread to update the views. The chip handlers, the search field and the initial load all go
 * through search, which reads the selectedSpecialty field those chips set. Tapping an entry asks
 * the server to connect, opens a conversation through the session manager and then starts
 * ChatActivity.
 */
package org.miledex.amar.ui

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.edut.DirectoryEntryDto
import org.miledex.edut.EdutClient

class DirectoryActivity : AppCompatActivity() {

    private lateinit var adapter: DirectoryAdapter
    private var selectedSpecialty: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        // Screenshots are blocked by default: FLAG_SECURE is set unless the user has stored
        // allow_screenshots as true.
        if (!prefs.getBoolean("allow_screenshots", false)) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        setContentView(R.layout.activity_directory)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each row click hands its entry to connectToProvider.
        adapter = DirectoryAdapter { entry -> connectToProvider(entry) }
        val recycler = findViewById<RecyclerView>(R.id.recyclerDirectory)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        val editSearch = findViewById<EditText>(R.id.editSearch)
        // Only the keyboard's search action triggers a query; returning false for other actions
        // leaves them to the default handling.
        editSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                search(editSearch.text.toString().trim())
                true
            } else false
        }

        // Specialties load first so the chip row exists, then an unfiltered search with no query
        // and no specialty fills the list.
        lifecycleScope.launch {
            loadSpecialties()
            search(null)
        }
    }

    /**
     * On failure the chip row is left as it was, with no error shown.
     */
    private suspend fun loadSpecialties() {
        val mgr = EdutSessionManager.getInstance(this@DirectoryActivity)
        val client = EdutClient(mgr.xtr.activeUrl ?: "")
        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
            client.directorySpecialties()
        }
        if (result.isSuccess) {
            val specialties = result.getOrThrow().specialties
            val container = findViewById<LinearLayout>(R.id.chipContainer)
            // Clearing first keeps a repeated load from duplicating chips.
            container.removeAllViews()
            val allChip = Chip(this@DirectoryActivity).apply {
                text = "Todos"
                isCheckable = true
                isChecked = true
                setOnClickListener {
                    selectedSpecialty = null
                    // Only the tapped chip stays checked.
                    (0 until container.childCount).forEach { (container.getChildAt(it) as Chip).isChecked = container.getChildAt(it) === this }
                    // The search field lives in the activity layout, not inside the chip
                    search(this@DirectoryActivity.findViewById<EditText>(R.id.editSearch).text.toString().trim().ifEmpty { null })
                }
            }
            container.addView(allChip)
            specialties.forEach { spec ->
                val chip = Chip(this@DirectoryActivity).apply {
                    text = spec
                    isCheckable = true
                    setOnClickListener {
                        // Picking a specialty searches with the query in the search field.
                        selectedSpecialty = spec
                        (0 until container.childCount).forEach { (container.getChildAt(it) as Chip).isChecked = container.getChildAt(it) === this }
                        search(this@DirectoryActivity.findViewById<EditText>(R.id.editSearch).text.toString().trim().ifEmpty { null })
                    }
                }
                container.addView(chip)
            }
        }
    }

    /**
     * Each call launches its own coroutine, so overlapping searches update the list in whatever
     * order their responses arrive.
     */
    private fun search(query: String?) {
        lifecycleScope.launch {
            val mgr = EdutSessionManager.getInstance(this@DirectoryActivity)
            val client = EdutClient(mgr.xtr.activeUrl ?: "")
            val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
                // selectedSpecialty is read here, after the switch to IO, not when search was
                // called.
                client.directorySearch(query, selectedSpecialty)
            }
            if (result.isSuccess) {
                val resp = result.getOrThrow()
                adapter.submitList(resp.entries)
                // Plural suffix follows total: 1 gives "1 disponible", while 0 or 3 give "0
                // disponibles" and "3 disponibles".
                findViewById<TextView>(R.id.textResultCount).text =
                    "${resp.total} disponible${if (resp.total != 1) "s" else ""}"
            }
            // A failed result leaves the current list and count in place and only shows a toast.
            result.exceptionOrNull()?.let {
                Toast.makeText(this@DirectoryActivity, "Error: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The connect response supplies the node id used both to open the conversation and as the chat
     * peer.
     */
    private fun connectToProvider(entry: DirectoryEntryDto) {
        lifecycleScope.launch {
            val mgr = EdutSessionManager.getInstance(this@DirectoryActivity)
            val client = EdutClient(mgr.xtr.activeUrl ?: "")
            val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
                client.directoryConnect(entry.entryId)
            }
            if (result.isSuccess) {
                val resp = result.getOrThrow()
                Toast.makeText(
                    this@DirectoryActivity,
                    "Conectando con ${entry.displayName}...",
                    Toast.LENGTH_SHORT,
                ).show()
                // The session id returned by openConversation is passed to ChatActivity, so the
                // conversation is opened before the chat screen starts.
                val sessionId = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    mgr.openConversation(
                        resp.disposableNodeId,
                        entry.displayName,
                    )
                }
                startActivity(
                    Intent(this@DirectoryActivity, ChatActivity::class.java).apply {
                        putExtra(ChatActivity.EXTRA_PEER_NODE_ID, resp.disposableNodeId)
                        putExtra(ChatActivity.EXTRA_PEER_LABEL, entry.displayName)
                        putExtra(ChatActivity.EXTRA_SESSION_ID, sessionId)
                    },
                )
            }
            result.exceptionOrNull()?.let {
                Toast.makeText(this@DirectoryActivity, "Error: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Up navigation closes this screen rather than building a parent task.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
