/*
 * Drives the conversation list screen and the screens it opens under Robolectric, against the
 * local edut server stub prepared by ScreenTestBase. Each test builds activities, acts on views,
 * dialogs or menu items, then polls with waitFor until background work shows up as a toast, a view
 * text, a started intent or server state read back through a fresh EdutClient. Started activities
 * and services are taken from the shadow application's queues, so each read consumes one entry and
 * the order of reads matters. Tests that need this node registered on the server call ready()
 * first.
 */
package org.miledex.amar.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.MainActivity
import org.miledex.amar.R
import org.miledex.amar.mesh.MeshService
import org.miledex.amar.service.AmarSyncService
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConversationListScreenTest : ScreenTestBase() {

    @Test
    fun launchOpensTheListAndStartsTheSyncService() {
        // Launching MainActivity is expected to queue an intent for the list screen; the list is
        // then built from that very intent, so any extras it carries reach the list.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val next = nextActivity()!!
        assertEquals(ConversationListActivity::class.java.name, next.component?.className)
        Robolectric.buildActivity(ConversationListActivity::class.java, next).setup()
        // The sync service start is read from the shadow app's started-service queue after the
        // list's setup has run.
        assertEquals(AmarSyncService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun firstRunNameIsSavedAndTheNodeRegistered() {
        // Removing the saved name makes the list show its first-run dialog; single() also enforces
        // that the dialog has exactly one text field.
        prefs.edit().remove("display_name").commit()
        list()
        val d = dialog()
        d.edits().single().setText("Lucía")
        d.press()
        assertEquals("Lucía", prefs.getString("display_name", null))
        // Registration runs in the background after the name is saved, so the public key lookup
        // waits until the server holds prekeys for this node.
        ready()
        assertTrue(EdutClient(url).getPublicKey(mgr.nodeIdHex).isSuccess)
    }

    @Test
    fun barShowsTheRelayAndTapMovesToTheNext() {
        prefs.edit().putString(XtrManager.KEY_RELAYS, "$url,http://localhost:${stub.listeningPort}").commit()
        val a = list()
        waitFor("relay bar") { a.findViewById<TextView>(R.id.textXtrLabel).text == "xtr Protegido" }
        // The detail line starts with the host of the active relay, which is the first entry.
        assertTrue(a.findViewById<TextView>(R.id.textXtrDetail).text.startsWith("127.0.0.1 "))
        a.findViewById<View>(R.id.btnXtrStatus).performClick()
        // Rotation is reported by a toast naming the new host, after which the manager's active
        // URL must be the localhost entry.
        waitFor("rotation") { ShadowToast.getTextOfLatestToast()?.startsWith("xtr → localhost") == true }
        assertEquals("http://localhost:${stub.listeningPort}", mgr.xtr.activeUrl)
    }

    @Test
    fun offlineBarAndPublishErrorWhenNoServerAnswers() {
        // freePort() returns a port that was bound and then released, so nothing listens there and
        // every relay request fails, which drives the offline state.
        prefs.edit().putString(XtrManager.KEY_RELAYS, "http://127.0.0.1:${freePort()}").commit()
        val a = list()
        waitFor("offline bar") { a.findViewById<TextView>(R.id.textXtrLabel).text == "Sin conexión" }
        assertEquals(XtrManager.ConnectionLevel.OFFLINE, mgr.xtr.connectionLevel)
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_publish))
        // Publishing still opens its dialog while offline; confirming name and specialty must end
        // in a toast starting with the error prefix rather than a success message.
        dialog().apply { edits().let { it[0].setText("Dr. García"); it[1].setText("Neurología") } }.press()
        waitFor("publish error") { ShadowToast.getTextOfLatestToast()?.startsWith("Error:") == true }
    }

    @Test
    fun contactIsAddedByHandScanAndDeepLink() {
        ready()
        // Three fresh peers, each registered on the stub with its own identity, one for each way
        // of adding a contact.
        val (byHand, scanned, linked) = List(3) { Peer() }
        val a = list()
        fun opened(peer: Peer, label: String) {
            var chat: Intent? = null
            // Started activities are consumed in order until one targets ChatActivity; the elvis
            // keeps an intent already found so a later poll does not replace it.
            waitFor("chat with $label") { chat = chat ?: nextActivity()?.takeIf { it.component?.className == ChatActivity::class.java.name }; chat != null }
            assertEquals(peer.hex, chat!!.getStringExtra("peer_node_id"))
            val sid = chat!!.getLongExtra("session_id", -1)
            // The conversation row stored under the session id from the intent must carry the
            // given label, and the stub must know the same session, so both the local and the
            // server side were created.
            assertEquals(label, runBlocking { mgr.dao.getConversation(sid) }?.peerLabel)
            assertTrue(EdutClient(url).getSession(sid.toUInt()).isSuccess)
        }
        // Opens the add-contact chooser from the floating button and picks an entry by position;
        // the calls below use 1 for manual entry and 0 for the QR scanner.
        fun fabOption(which: Int) {
            a.findViewById<View>(R.id.fab).performClick()
            dialog().listView.performItemClick(null, which, which.toLong())
        }

        fabOption(1)
        val manual = dialog()
        manual.edits().let { it[0].setText(byHand.hex); it[1].setText("Dr. Mano") }
        manual.press()
        opened(byHand, "Dr. Mano")

        fabOption(0)
        // The scan launch intent serves only as the request the result below answers.
        val scan = nextActivity()!!
        // A scanner result is simulated by returning an amar add link built by QrActivity in the
        // SCAN_RESULT extra.
        shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", QrActivity.buildAmarUri(scanned.hex, "Dra. Qr")))
        opened(scanned, "Dra. Qr")

        // A VIEW intent with an amar add URI starts the list directly; it must add the contact
        // from the query parameters and open the chat.
        val link = Robolectric.buildActivity(ConversationListActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("amar://add?node_id=${linked.hex}&label=Enlace"))).setup()
        opened(linked, "Enlace")
        // A recreation (relay rotation, rotation) does not follow the link again.
        link.recreate()
        // There is no positive signal to wait for here, so the looper is run for roughly two
        // seconds (100 rounds with a 20 ms sleep) before checking that no further chat was
        // started.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(generateSequence { nextActivity() }.none { it.component?.className == ChatActivity::class.java.name })
    }

    @Test
    fun publishedAvailabilityIsFoundBySearch() {
        ready()
        val a = list()
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_publish))
        val d = dialog()
        d.edits().let { it[0].setText("Dr. García"); it[1].setText("Neurología"); it[2].setText("3") }
        d.press()
        // The toast echoes the hours entered in the third field.
        waitFor("published") { ShadowToast.getTextOfLatestToast() == "Publicado por 3 horas" }
        val found = EdutClient(url).directorySearch("García", "Neurología").getOrThrow().entries.single()
        assertEquals("Dr. García", found.displayName)
        // Three hours is 180 minutes; the lower bound of 170 leaves room for time passing and
        // rounding between publish and search.
        assertTrue(found.ttlRemainingMinutes in 170..180)
    }

    @Test
    fun screenshotsLauncherAndAboutFromTheMenu() {
        val a = list()
        // FLAG_SECURE set on the window means screenshots are blocked, which is the state on first
        // launch; the toggle must clear it and store the allow flag.
        fun secure() = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertTrue(secure())
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_toggle_screenshot))
        assertTrue(!secure() && prefs.getBoolean("allow_screenshots", false))

        a.onOptionsItemSelected(RoboMenuItem(R.id.action_set_launcher))
        // The launcher item sends the user to the system home settings screen.
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextActivity()!!.action)

        a.onOptionsItemSelected(RoboMenuItem(R.id.action_about))
        // The about screen is built from the intent the menu queued.
        val about = Robolectric.buildActivity(AboutActivity::class.java, nextActivity()).setup().get()
        assertEquals("v1.0 (1)", about.findViewById<TextView>(R.id.textVersion).text)
    }

    @Test
    fun meshMenuServesTheMeshServerOnItsPort() {
        val screen = Robolectric.buildActivity(ConversationListActivity::class.java).setup()
        screen.get().onOptionsItemSelected(RoboMenuItem(R.id.action_mesh))
        // Setup may already have started other services such as the sync service, so the queue is
        // drained and its last entry is taken as the mesh start.
        val started = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(MeshService::class.java.name, started.component?.className)
        // Two start commands with different start ids are delivered; the checks below then reach
        // the mesh server on its fixed port.
        val service = Robolectric.buildService(MeshService::class.java, started).create().startCommand(0, 1).startCommand(0, 2)
        try {
            val mesh = EdutClient("http://127.0.0.1:${MeshService.MESH_PORT}")
            // A session opened on the mesh server for this node must come back Active and then be
            // readable under its id 7.
            assertEquals("Active", mesh.newSession(7u, mgr.nodeIdHex, null).getOrThrow().state)
            assertEquals(7L, mesh.getSession(7u).getOrThrow().sessionId)
            // After a recreation the menu still turns the running mesh off.
            screen.recreate().get().onOptionsItemSelected(RoboMenuItem(R.id.action_mesh))
            // Turning the mesh off is seen as a stop request for MeshService on the shadow app.
            assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        } finally {
            // Destroyed in finally so a failed assertion does not leave the service running into
            // the next test.
            service.destroy()
        }
    }

    @Test
    fun newerServerVersionOffersTheDownload() {
        // serve(2) replaces the stub with one advertising version code 2, above the app's own, so
        // the list offers an update.
        serve(versionCode = 2)
        list()
        // dialog() throws while no dialog exists yet, so runCatching turns that case into a false
        // poll.
        waitFor("update dialog") { runCatching { dialog().text().contains("Nueva versión 2.0") }.getOrDefault(false) }
        dialog().press()
        val download = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, download.action)
        // Confirming opens the APK path on the active relay through a VIEW intent.
        assertEquals("$url/app/amar.apk", download.dataString)
    }

    @Test
    fun myQrCarriesTheAddLinkAndShares() {
        list().onOptionsItemSelected(RoboMenuItem(R.id.action_my_qr))
        val qr = Robolectric.buildActivity(QrActivity::class.java, nextActivity()).setup().get()
        // The link carries the node id and the saved display name, URL-encoded so the space
        // becomes %20.
        val link = "amar://add?node_id=${mgr.nodeIdHex}&label=Paciente%20Uno"
        // qrText decodes the rendered bitmap back to text, so this checks the image itself and not
        // only the data behind it.
        assertEquals(link, qr.findViewById<ImageView>(R.id.imageQr).qrText())
        qr.findViewById<View>(R.id.btnShare).performClick()
        // Sharing goes through a chooser: the queued intent wraps the real ACTION_SEND intent in
        // EXTRA_INTENT.
        val share = nextActivity()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun directoryFiltersSearchesAndConnectOpensAChat() {
        ready()
        val (neuro, cardio) = List(2) { Peer() }
        // Each peer publishes itself for 60 minutes under a different specialty, so the filters
        // can tell them apart.
        neuro.client.directoryPublish(neuro.hex, "Dra. Neuro", "Neurología", 60).getOrThrow()
        cardio.client.directoryPublish(cardio.hex, "Dr. Cardio", "Cardiología", 60).getOrThrow()
        list().onOptionsItemSelected(RoboMenuItem(R.id.action_directory))
        val d = Robolectric.buildActivity(DirectoryActivity::class.java, nextActivity()).setup().get()
        val count = d.findViewById<TextView>(R.id.textResultCount)
        val results = d.findViewById<RecyclerView>(R.id.recyclerDirectory)
        waitFor("all entries") { count.text == "2 disponibles" }
        val chips = d.findViewById<ViewGroup>(R.id.chipContainer).all(Chip::class.java)
        // Chips are expected as the all chip followed by the specialties in alphabetical order, so
        // chips[1] and chips[2] below are the two specialties in that order.
        assertEquals(listOf("Todos", "Cardiología", "Neurología"), chips.map { it.text.toString() })
        fun checked() = chips.filter { it.isChecked }.map { it.text.toString() }
        chips[2].performClick()
        waitFor("by specialty") { count.text == "1 disponible" && results.row("Dra. Neuro") != null }
        assertEquals(listOf("Neurología"), checked())
        chips[0].performClick()
        waitFor("all again") { count.text == "2 disponibles" }
        assertEquals(listOf("Todos"), checked())
        // The query runs on the IME search action, not on typing alone.
        d.findViewById<EditText>(R.id.editSearch).apply { setText("Cardio"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor("by text") { count.text == "1 disponible" && results.row("Dr. Cardio") != null }
        // A specialty chip keeps the typed query.
        chips[2].performClick()
        // The typed text together with the other specialty matches no entry.
        waitFor("text and specialty") { count.text == "0 disponibles" }
        chips[1].performClick()
        waitFor("by text and specialty") { count.text == "1 disponible" && results.row("Dr. Cardio") != null }
        assertEquals(listOf("Cardiología"), checked())
        // Connect on the matching row must create a conversation labelled with the directory name
        // and open the chat with the peer's node id.
        results.row("Dr. Cardio")!!.findViewById<View>(R.id.btnConnect).performClick()
        var chat: Intent? = null
        waitFor("chat") { chat = nextActivity(); chat != null }
        assertEquals(cardio.hex, chat!!.getStringExtra("peer_node_id"))
        assertEquals("Dr. Cardio", runBlocking { mgr.dao.getConversation(chat!!.getLongExtra("session_id", -1)) }?.peerLabel)
    }
}
