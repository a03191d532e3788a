package org.miledex.amar.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.chat.ensureRegisteredInScope
import org.miledex.amar.mesh.MeshService
import org.miledex.amar.service.AmarSyncService
import org.miledex.amar.update.AppUpdater

/**
 * Pantalla principal: lista de conversaciones activas.
 *
 * Si el layout incluye chatDetailContainer se usan dos paneles
 * (lista + ChatFragment); si no, el chat se abre en ChatActivity.
 */
class ConversationListActivity : AppCompatActivity() {

    val vm: ConversationListViewModel by viewModels()

    /**
     * Kept in the saved instance state, so it survives recreate() and configuration changes.
     */
    private var meshRunning = false

    // QR: agregar contacto desde un URI amar://add
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { raw ->
            runCatching { Uri.parse(raw) }.getOrNull()?.let { uri ->
                if (uri.scheme == "amar" && uri.host == "add") handleAmarUri(uri)
            }
        }
    }

    /**
     * Lazy, so the lookup runs on first access and the result is cached for the activity's
     * lifetime. Any first access before setContentView would cache false and force single-pane
     * navigation even on a two-pane layout.
     */
    private val isDualPane: Boolean by lazy {
        findViewById<android.view.View>(R.id.chatDetailContainer) != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh launch has no bundle, so the flag starts false. After recreate() or a
        // configuration change it takes back the value written in onSaveInstanceState under the
        // same key.
        meshRunning = savedInstanceState?.getBoolean("mesh_running") ?: false
        // Runs before setContentView, so the secure-window decision is already in place when the
        // layout is first attached.
        applyScreenshotPolicy()
        setContentView(R.layout.activity_conversation_list)

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Iniciar servicio de sync en foreground
        val svcIntent = Intent(this, AmarSyncService::class.java)
        // Called on every onCreate, including the one triggered by recreate() in rotateRelay.
        // Starting an already running service delivers another start command rather than a second
        // instance.
        startForegroundService(svcIntent)

        val manager = EdutSessionManager.getInstance(this)

        // XTR bar en background
        lifecycleScope.launch {
            // The probe runs on the IO dispatcher so the main thread is not blocked. The views
            // below are only looked up and painted after it returns, back on lifecycleScope's main
            // dispatcher.
            withContext(kotlinx.coroutines.Dispatchers.IO) { manager.xtr.selectBestConnection() }
            val xtrBar      = findViewById<android.widget.LinearLayout>(R.id.xtrBar)
            val xtrLabel    = findViewById<android.widget.TextView>(R.id.textXtrLabel)
            val xtrDetail   = findViewById<android.widget.TextView>(R.id.textXtrDetail)
            val xtrIcon     = findViewById<android.widget.ImageView>(R.id.iconXtrShield)
            val xtrPill     = findViewById<android.widget.TextView>(R.id.btnXtrStatus)
            // Each branch paints the same five views: bar background, label, detail line, shield
            // tint and status pill with its drawable. Only the RELAY branch fills the detail line
            // from activeSer and serCount.
            when (manager.xtr.connectionLevel) {
                org.miledex.amar.xtr.XtrManager.ConnectionLevel.RELAY -> {
                    val ser = manager.xtr.activeSer
                    xtrBar.setBackgroundColor(0xFFE8F5E9.toInt())
                    xtrLabel.text = "xtr Protegido"
                    xtrLabel.setTextColor(0xFF2E7D32.toInt())
                    // Nulls fall back per field. With activeSer null and serCount 3, the text
                    // becomes "ser  · 3 puertas", with an empty jurisdiction between the two
                    // spaces.
                    xtrDetail.text = "${ser?.name ?: "ser"} ${ser?.jurisdiction ?: ""} · ${manager.xtr.serCount} puertas"
                    xtrDetail.setTextColor(0xFF388E3C.toInt())
                    xtrIcon.setColorFilter(0xFF2E7D32.toInt())
                    xtrPill.text = "  ✓  Protegido"
                    xtrPill.setTextColor(0xFF2E7D32.toInt())
                    xtrPill.setBackgroundResource(R.drawable.bg_pill_green)
                }
                org.miledex.amar.xtr.XtrManager.ConnectionLevel.MESH -> {
                    xtrBar.setBackgroundColor(0xFFE3F2FD.toInt())
                    xtrLabel.text = "Mesh Local"
                    xtrLabel.setTextColor(0xFF1565C0.toInt())
                    xtrDetail.text = "Sin internet · Sincronización local"
                    xtrDetail.setTextColor(0xFF1976D2.toInt())
                    xtrIcon.setColorFilter(0xFF1565C0.toInt())
                    xtrPill.text = "  ✓  Mesh"
                    xtrPill.setTextColor(0xFF1565C0.toInt())
                    xtrPill.setBackgroundResource(R.drawable.bg_pill_blue)
                }
                org.miledex.amar.xtr.XtrManager.ConnectionLevel.OFFLINE -> {
                    xtrBar.setBackgroundColor(0xFFFFEBEE.toInt())
                    xtrLabel.text = "Sin conexión"
                    xtrLabel.setTextColor(0xFFC62828.toInt())
                    xtrDetail.text = "Mensajes se enviarán cuando haya red"
                    xtrDetail.setTextColor(0xFFE53935.toInt())
                    xtrIcon.setColorFilter(0xFFE53935.toInt())
                    xtrPill.text = "  ⚠  Offline"
                    xtrPill.setTextColor(0xFFC62828.toInt())
                    xtrPill.setBackgroundResource(R.drawable.bg_pill_red)
                }
            }
            // Listeners are attached only after the probe completes, so taps on the bar or pill
            // before then do nothing. Both views trigger the same rotation.
            xtrPill.setOnClickListener  { rotateRelay(manager) }
            xtrBar.setOnClickListener   { rotateRelay(manager) }
            // Verificar actualizaciones disponibles, ya con el servidor elegido
            AppUpdater.checkForUpdate(this@ConversationListActivity, manager.xtr.activeUrl ?: "")
        }

        // Solicitar permiso de notificaciones (Android 13+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that it is
            // granted at install, so the request is skipped entirely.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }

        // Registrar nodo en background
        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        val displayName = prefs.getString("display_name", null)
        // A missing name defers registration to the dialog's confirm button. Otherwise
        // registration is launched right away in lifecycleScope.
        if (displayName == null) {
            // Pedir nombre antes de registrar
            showSetNameDialog(manager)
        } else {
            lifecycleScope.launch { manager.ensureRegisteredInScope() }
        }

        // A tap opens the conversation as it is. A long press instead asks for a session with the
        // same peer, through startNewConversation.
        val adapter = ConversationAdapter(
            onTap  = ::openChat,
            onLong = ::startNewConversation,
        )

        findViewById<RecyclerView>(R.id.recyclerConversations).apply {
            layoutManager = LinearLayoutManager(this@ConversationListActivity)
            this.adapter = adapter
            addItemDecoration(DividerItemDecoration(this@ConversationListActivity, DividerItemDecoration.VERTICAL))
        }

        // Observar lista de conversaciones
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It is cancelled on stop
            // and resubscribed on the next start, so list submissions never reach the adapter
            // while the screen is hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.conversations.collect { list -> adapter.submitList(list) }
            }
        }

        // FAB: mostrar opciones de agregar contacto
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab)
            .setOnClickListener { showAddContactOptions() }

        // Si Android abrió la app con un amar:// URI (deep link); una recreación no lo repite
        if (savedInstanceState == null) intent?.data?.let { uri ->
            if (uri.scheme == "amar" && uri.host == "add") handleAmarUri(uri)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Key must match the one read back in onCreate, or the mesh flag silently resets to false
        // on recreation.
        outState.putBoolean("mesh_running", meshRunning)
    }

    override fun onResume() {
        super.onResume()
        // Sync en background al llegar a la lista
        lifecycleScope.launch {
            // Runs on every resume, including returning from ChatActivity and after each
            // recreate(), so syncs can be triggered many times in one session.
            EdutSessionManager.getInstance(this@ConversationListActivity).syncAll()
        }
    }

    // Deep link amar://add recibido con la Activity ya abierta
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // super.onNewIntent does not replace getIntent(), so the link is handled here directly. A
        // later recreation will not replay it, because onCreate skips links whenever a saved state
        // exists.
        intent.data?.let { uri ->
            if (uri.scheme == "amar" && uri.host == "add") handleAmarUri(uri)
        }
    }

    // ── Escanear QR ───────────────────────────────────────────────────────────

    private fun showSetNameDialog(manager: EdutSessionManager) {
        // The dialog is not cancelable, so only the confirm button closes it. That guarantees a
        // name is set and registration launched before the user can continue.
        val editName = android.widget.EditText(this).apply {
            hint = getString(R.string.hint_display_name)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Converts 16dp to pixels with truncation. At density 2.75 this gives 44px, applied to
            // left, top and right but not bottom.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(editName)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.hint_display_name)
            .setMessage("Este nombre lo verán tus contactos cuando escaneen tu QR.")
            .setView(container)
            .setCancelable(false)
            .setPositiveButton(R.string.set_name) { _, _ ->
                val name = editName.text.toString().trim().ifEmpty { android.os.Build.MODEL }
                // The name is assigned before registration is launched. A blank entry has already
                // been replaced by Build.MODEL, and "  Ana  " arrives trimmed as "Ana".
                manager.displayName = name
                lifecycleScope.launch { manager.ensureRegisteredInScope() }
            }
            .show()
    }

    /**
     * The which index follows the order of the items array: 0 is the scan entry and 1 is manual
     * entry. Reordering the array requires reordering the when branches.
     */
    private fun showAddContactOptions() {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.add_contact)
            .setItems(arrayOf(getString(R.string.scan_qr), getString(R.string.manual_entry))) { _, which ->
                when (which) {
                    0 -> launchScanner()
                    1 -> showManualDialog()
                }
            }
            .show()
    }

    private fun launchScanner() {
        ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(getString(R.string.scan_prompt))
            setBeepEnabled(false)
            setOrientationLocked(true)
        }.let { scanLauncher.launch(it) }
    }

    /**
     * Both fields are required after trimming. If either is blank, the dialog closes without doing
     * anything, and unlike deep links there is no fallback label.
     */
    private fun showManualDialog() {
        val dp8 = (8 * resources.displayMetrics.density).toInt()
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        val labelId = android.widget.TextView(this).apply {
            text = "Identificador (node_id)"
            // getColor(int, Theme) resolves the color against the activity theme, so themed color
            // variants are honoured.
            setTextColor(resources.getColor(R.color.on_surface_variant, theme))
            textSize = 12f
            setPadding(dp8, dp8, 0, 0)
        }
        val editNodeId = android.widget.EditText(this).apply {
            hint = getString(R.string.hint_peer_node_id)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            typeface = android.graphics.Typeface.MONOSPACE
            textSize = 14f
        }
        val labelName = android.widget.TextView(this).apply {
            text = "Nombre"
            setTextColor(resources.getColor(R.color.on_surface_variant, theme))
            textSize = 12f
            setPadding(dp8, dp8, 0, 0)
        }
        val editLabel = android.widget.EditText(this).apply {
            hint = getString(R.string.hint_peer_label)
        }
        container.apply {
            addView(labelId)
            addView(editNodeId)
            addView(labelName)
            addView(editLabel)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.new_conversation)
            .setView(container)
            .setPositiveButton(R.string.open) { _, _ ->
                val nodeId = editNodeId.text.toString().trim()
                val label = editLabel.text.toString().trim()
                if (nodeId.isNotEmpty() && label.isNotEmpty()) {
                    openOrCreateConversation(nodeId, label)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Rotation runs on IO. A null URL means rotate found nothing to switch to, and the user gets
     * the "unavailable" toast. Either way recreate() follows, rerunning onCreate, which probes and
     * repaints the status bar again.
     */
    private fun rotateRelay(manager: EdutSessionManager) {
        lifecycleScope.launch {
            val newUrl = withContext(kotlinx.coroutines.Dispatchers.IO) { manager.xtr.rotate() }
            if (newUrl != null) {
                val name = manager.xtr.activeSer?.name ?: "Relay"
                val jur  = manager.xtr.activeSer?.jurisdiction ?: ""
                android.widget.Toast.makeText(
                    this@ConversationListActivity, "xtr → $name $jur",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                android.widget.Toast.makeText(
                    this@ConversationListActivity, "Sin conexión — todos los ser no disponibles",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            recreate()   // refrescar indicadores XTR
        }
    }

    private fun handleAmarUri(uri: Uri) {
        // A link without node_id is ignored silently. Without a label, the first 8 characters
        // stand in: "a1b2c3d4e5f6" gives "a1b2c3d4", and shorter ids are used whole because take
        // never throws.
        val nodeId = uri.getQueryParameter("node_id") ?: return
        val label  = uri.getQueryParameter("label") ?: nodeId.take(8)
        openOrCreateConversation(nodeId, label)
    }

    private fun openOrCreateConversation(nodeId: String, label: String) {
        // The callback gets only the session id. An entity is rebuilt from it with the given peer
        // id and label, leaving every other field at its constructor default, just to feed
        // openChat.
        vm.openConversation(nodeId, label) { sessionId ->
            val conv = org.miledex.amar.data.ConversationEntity(
                sessionId = sessionId,
                peerNodeId = nodeId,
                peerLabel  = label
            )
            openChat(conv)
        }
    }

    // ── Toolbar ───────────────────────────────────────────────────────────────

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        // The title is recomputed on each menu build. toggleScreenshotPolicy calls
        // invalidateOptionsMenu so the label flips to the opposite action.
        menuInflater.inflate(R.menu.menu_conversation_list, menu)
        val screenshotsAllowed = getSharedPreferences("amar_prefs", MODE_PRIVATE)
            .getBoolean("allow_screenshots", false)
        menu.findItem(R.id.action_toggle_screenshot)?.title =
            if (screenshotsAllowed) "Bloquear capturas de pantalla"
            else "Permitir capturas de pantalla"
        return true
    }

    /**
     * Each handled item returns true to consume the event. Unknown ids fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem) = when (item.itemId) {
        R.id.action_directory -> { startActivity(Intent(this, DirectoryActivity::class.java)); true }
        R.id.action_publish   -> { showPublishAvailabilityDialog(); true }
        R.id.action_my_qr     -> { startActivity(Intent(this, QrActivity::class.java)); true }
        R.id.action_mesh          -> { toggleMesh(); true }
        R.id.action_toggle_screenshot -> { toggleScreenshotPolicy(); true }
        R.id.action_set_launcher -> { setAsLauncher(); true }
        R.id.action_about         -> { startActivity(Intent(this, AboutActivity::class.java)); true }
        else                  -> super.onOptionsItemSelected(item)
    }

    // ── Screenshot policy ─────────────────────────────────────────────────────

    private fun applyScreenshotPolicy() {
        // Defaults to false, so screenshots are blocked until the user explicitly allows them.
        val allowed = getSharedPreferences("amar_prefs", MODE_PRIVATE)
            .getBoolean("allow_screenshots", false)
        if (allowed) window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        else         window.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                                     android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun toggleScreenshotPolicy() {
        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        val current = prefs.getBoolean("allow_screenshots", false)
        // apply() writes to disk asynchronously but updates the in-memory preferences at once.
        // That lets applyScreenshotPolicy on the next line already read the new value.
        prefs.edit().putBoolean("allow_screenshots", !current).apply()
        applyScreenshotPolicy()
        invalidateOptionsMenu()
        android.widget.Toast.makeText(this,
            if (!current) "Capturas de pantalla permitidas" else "Capturas de pantalla bloqueadas",
            android.widget.Toast.LENGTH_SHORT).show()
    }

    // ── Set as launcher ───────────────────────────────────────────────────────

    private fun setAsLauncher() {
        val intent = Intent(android.provider.Settings.ACTION_HOME_SETTINGS)
        // If no activity handles the home-settings action, the exception is swallowed and a
        // chooser over CATEGORY_HOME activities is shown instead.
        try { startActivity(intent) } catch (_: Exception) {
            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(Intent.createChooser(homeIntent, "Seleccionar launcher"))
        }
    }

    // ── Directory publish ─────────────────────────────────────────────────────

    private fun showPublishAvailabilityDialog() {
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        val editName = android.widget.EditText(this).apply {
            hint = "Nombre visible (ej: Dr. García)"
        }
        val editSpecialty = android.widget.EditText(this).apply {
            hint = "Especialidad (ej: Neurología)"
        }
        val editTtl = android.widget.EditText(this).apply {
            hint = "Duración en horas (ej: 2)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText("2")
        }
        container.apply { addView(editName); addView(editSpecialty); addView(editTtl) }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Publicar disponibilidad")
            .setView(container)
            .setPositiveButton("Publicar") { _, _ ->
                val name = editName.text.toString().trim()
                val specialty = editSpecialty.text.toString().trim()
                // An empty or non-numeric duration falls back to 2 hours. The hours are sent as
                // minutes, so 3 becomes 180.
                val ttlHours = editTtl.text.toString().toIntOrNull() ?: 2
                if (name.isNotEmpty() && specialty.isNotEmpty()) {
                    lifecycleScope.launch {
                        val manager = EdutSessionManager.getInstance(this@ConversationListActivity)
                        // A new client is built for each publish, pointed at whichever server is
                        // active at tap time.
                        val client = org.miledex.edut.EdutClient(manager.xtr.activeUrl ?: "")
                        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
                            client.directoryPublish(manager.nodeIdHex, name, specialty, ttlMinutes = ttlHours * 60)
                        }
                        // The two checks are exclusive: a successful Result shows the duration
                        // toast, and a failed one shows its exception message.
                        if (result.isSuccess)
                            android.widget.Toast.makeText(this@ConversationListActivity, "Publicado por $ttlHours horas", android.widget.Toast.LENGTH_SHORT).show()
                        result.exceptionOrNull()?.let {
                            android.widget.Toast.makeText(this@ConversationListActivity, "Error: ${it.message}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Mesh ──────────────────────────────────────────────────────────────────

    private fun toggleMesh() {
        // The decision rests only on the in-memory flag. The running state of MeshService itself
        // is never queried.
        if (meshRunning) {
            stopService(Intent(this, MeshService::class.java)); meshRunning = false
            Toast.makeText(this, "Mesh desactivado", Toast.LENGTH_SHORT).show()
        } else {
            startForegroundService(Intent(this, MeshService::class.java)); meshRunning = true
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Modo Mesh activado")
                .setMessage("1. Activa tu hotspot WiFi\n2. Otros dispositivos se conectan a tu WiFi\n" +
                    "3. En sus amar, escanean tu QR\n4. Los mensajes se sincronizan localmente\n\n" +
                    "Servidor local: http://192.168.43.1:8443")
                .setPositiveButton("OK", null).show()
        }
    }

    // ── Navegación ────────────────────────────────────────────────────────────

    fun openChat(conv: org.miledex.amar.data.ConversationEntity) {
        // Marcar como leído al abrir
        lifecycleScope.launch {
            // Clearing unread is launched and not awaited, so the chat opens while the update is
            // still in flight.
            EdutSessionManager.getInstance(this@ConversationListActivity)
                .dao.clearUnread(conv.sessionId)
        }
        // In two-pane mode the placeholder is hidden and the detail fragment replaced, so only one
        // chat is shown at a time. Otherwise the three fields travel as ChatActivity extras.
        if (isDualPane) {
            findViewById<android.view.View>(R.id.emptyDetailPlaceholder)?.visibility = android.view.View.GONE
            supportFragmentManager.beginTransaction()
                .replace(R.id.chatDetailContainer,
                    ChatFragment.newInstance(conv.sessionId, conv.peerLabel, conv.peerNodeId))
                .commit()
        } else {
            startActivity(Intent(this, ChatActivity::class.java).apply {
                putExtra(ChatActivity.EXTRA_SESSION_ID, conv.sessionId)
                putExtra(ChatActivity.EXTRA_PEER_LABEL, conv.peerLabel)
                putExtra(ChatActivity.EXTRA_PEER_NODE_ID, conv.peerNodeId)
            })
        }
    }

    // Nueva sesión con el mismo contacto de una conversación existente
    fun startNewConversation(conv: org.miledex.amar.data.ConversationEntity) {
        // The chat opens with the session id returned by the view model, not conv.sessionId. Peer
        // id and label are copied from the pressed row.
        vm.openConversation(conv.peerNodeId, conv.peerLabel) { sessionId ->
            openChat(org.miledex.amar.data.ConversationEntity(
                sessionId = sessionId,
                peerNodeId = conv.peerNodeId,
                peerLabel  = conv.peerLabel
            ))
        }
    }

    // Renombrar el peerLabel de un contacto
    private fun showRenameDialog(conv: org.miledex.amar.data.ConversationEntity) {
        // The current label is preselected, so typing replaces it. A blank result is ignored, and
        // the rename is keyed by sessionId.
        val editName = android.widget.EditText(this).apply {
            setText(conv.peerLabel)
            selectAll()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(editName)
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.rename_contact)
            .setView(container)
            .setPositiveButton(R.string.set_name) { _, _ ->
                val name = editName.text.toString().trim()
                if (name.isNotEmpty()) {
                    lifecycleScope.launch {
                        EdutSessionManager.getInstance(this@ConversationListActivity)
                            .dao.renameConversation(conv.sessionId, name)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
