/*
 * Prepares each Robolectric screen test against a fresh EdutServerStub on a free local port, with
 * a display name already saved. Before each test a fake keystore is installed and the session
 * manager and database singletons are cleared through reflection; after it the stub stops and
 * every database opened is closed. Helpers poll the main looper until a condition holds, find
 * dialogs, views and rows, and decode QR images, while Peer plays a second registered device that
 * opens a session and posts encrypted messages to this node.
 */
package org.miledex.amar.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.chat.RatchetCipher
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutIdentity
import org.miledex.edut.EdutSession
import org.miledex.stubs.EdutServerStub
import org.miledex.stubs.FakeAndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The app against the edut-server stand-in on 127.0.0.1, with the relay setting pointing at it. */
abstract class ScreenTestBase {

    /**
     * Read through getters each time, because the application and the manager instance change
     * between tests.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE)
    protected val mgr get() = EdutSessionManager.getInstance(app)
    protected lateinit var stub: EdutServerStub
    protected var url = ""

    @Before fun startApp() {
        FakeAndroidKeyStore.install()
        // Each test is a fresh app: the process-wide singletons must not keep the previous one's.
        singletons.forEach { it.set(null, null) }
        // Granted up front so no test is stopped by a notification permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        serve()
        // The mesh URL points at a released port so nothing answers there; the saved display name
        // keeps the first-run dialog away unless a test removes it.
        prefs.edit().putString(XtrManager.KEY_MESH_URL, "http://127.0.0.1:${freePort()}")
            .putString("display_name", "Paciente Uno").commit()
    }

    @After fun stop() {
        stub.stop()
        (dbs + singletons[1].get(null)).forEach { (it as? AmarDatabase)?.close() }
    }

    /**
     * The static INSTANCE fields of the two classes, opened by reflection; index 1 is
     * AmarDatabase, which stop() relies on.
     */
    private val singletons = listOf(EdutSessionManager::class.java, AmarDatabase::class.java)
        .map { it.getDeclaredField("INSTANCE").apply { isAccessible = true } }
    private val dbs = mutableListOf<AmarDatabase>()

    /**
     * Binds port 0 so the system picks a free port, then closes the socket, so the port is free
     * but not reserved.
     */
    protected fun freePort() = ServerSocket(0).use { it.localPort }

    protected fun serve(versionCode: Int = 1) {
        // A repeat call stops the running stub first, so only one runs and url always names the
        // live one.
        if (::stub.isInitialized) stub.stop()
        val port = freePort()
        // The stub reports version name versionCode.0 with the same code, e.g. 2 gives 2.0 and 2.
        stub = EdutServerStub(port, "$versionCode.0", versionCode).apply { start(0, true) }
        url = "http://127.0.0.1:$port"
        prefs.edit().putString(XtrManager.KEY_RELAYS, url).commit()
    }

    /** Runs the main looper and polls [cond] until it holds. */
    protected fun waitFor(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        // Each round advances the main looper clock by 10 ms, checks the condition, then sleeps 20
        // ms of real time so background threads progress; after ms of wall time the check fails
        // with the label.
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            Thread.sleep(20)
        }
    }

    /** Waits for the session manager's start: identity registered and prekeys on the server. */
    protected fun ready() = waitFor("registration") { (EdutClient(url).getPrekeyCount(mgr.nodeIdHex).getOrNull() ?: 0) > 0 }

    /**
     * Builds and resumes the list screen, optionally from a launching intent such as a deep link.
     */
    protected fun list(intent: Intent? = null): ConversationListActivity =
        Robolectric.buildActivity(ConversationListActivity::class.java, intent).setup().get()

    /**
     * Opens a chat screen directly with the three extras the list passes when it opens a chat.
     */
    protected fun chat(sid: Long, label: String, peerHex: String): ActivityController<ChatActivity> =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("session_id", sid).putExtra("peer_label", label).putExtra("peer_node_id", peerHex)).setup()

    /**
     * The cast fails when no dialog was shown or the latest one is not an AppCompat AlertDialog.
     */
    protected fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    protected fun AlertDialog.text() = window!!.decorView.texts()
    protected fun AlertDialog.edits() = window!!.decorView.all(EditText::class.java)
    /** The button's listener runs from a message on the main looper. */
    protected fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Pops the next started activity intent, so each call consumes one; null when the queue is
     * empty.
     */
    protected fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Collects this view and its descendants of the given type depth first in child order, so
     * results keep layout order.
     */
    protected fun <T : View> View.all(type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
    protected fun View.texts() = all(TextView::class.java).joinToString("\n") { it.text }
    /**
     * Looks only at rows currently laid out and returns the last whose texts contain the string.
     */
    protected fun RecyclerView.row(text: String): View? = (0 until childCount).map(::getChildAt).lastOrNull { text in it.texts() }

    protected fun ImageView.qrText(): String {
        // Expects a BitmapDrawable; pixels are read as ARGB ints and decoded with the ZXing QR
        // reader, which throws when it finds no code.
        val bmp = (drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    /** A second device: its own identity, prekeys and ratchet store; it writes to this one in its own session. */
    protected inner class Peer {
        val id = EdutIdentity.generate()
        /**
         * Node id as lowercase hex, two digits per byte, the form used in links and server
         * lookups.
         */
        val hex = id.nodeId.joinToString("") { "%02x".format(it) }
        val client = EdutClient(url)
        /**
         * Each peer keeps its ratchet state in its own in-memory database, recorded in dbs so
         * stop() closes it.
         */
        private val cipher = RatchetCipher(id, client, Room.inMemoryDatabaseBuilder(app, AmarDatabase::class.java).build().also { dbs += it }.dao())
        private var session: EdutSession? = null

        init {
            // Construction registers the identity and uploads prekeys, so a peer is usable at once
            // and fails fast if the server refuses.
            client.registerIdentity(id, "Medic").getOrThrow()
            runBlocking { cipher.ensurePrekeys() }
        }

        fun send(body: String): Long {
            // The session is opened toward this node on the first send with a random positive id
            // and reused afterwards.
            val s = session ?: EdutSession(Random.nextInt(1, Int.MAX_VALUE).toUInt(), id, client)
                .also { it.open(mgr.nodeIdHex).getOrThrow(); session = it }
            // The local tip is moved to the server's current tip before each event, since the
            // server refuses an event whose parent is not the tip.
            s.advanceTip(client.verifySession(s.sessionId).getOrThrow().tip)
            s.sendEvent(EdutHeader.OP_ENCOUNTER + EdutHeader.ACTOR_MEDIC, 262145u, 0u, System.currentTimeMillis() / 1000).getOrThrow()
            val sid = s.sessionId.toLong()
            // The body is encrypted for this node's id and public key under the session id, then
            // posted at the session's last DAG index.
            val (ct, nonce) = runBlocking { cipher.encrypt(sid, body.toByteArray(), mgr.nodeIdHex, mgr.identity.publicKeyBytes) }
            client.postBody(s.sessionId, s.lastDagIndex, id.nodeId, mgr.identity.nodeId, ct, nonce).getOrThrow()
            return sid
        }
    }
}
