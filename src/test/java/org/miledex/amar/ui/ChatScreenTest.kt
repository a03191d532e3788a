/*
 * UI tests of the chat screen and MessageAdapter on Robolectric against the stub server. They
 * cover sending and DAG or ratchet verification, the per-message overflow menu, renaming and seal
 * requests, received prescriptions with their dispense QR, seal acceptance with and without a
 * reachable server, and view recycling. Helpers from ScreenTestBase drive the screens and dialogs,
 * while ownChat and received set the sid that messages() reads.
 */
package org.miledex.amar.ui

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.R
import org.miledex.amar.chat.Component
import org.miledex.amar.chat.InteractiveMessage
import org.miledex.amar.chat.InteractiveResponse
import org.miledex.amar.chat.MediaMessage
import org.miledex.amar.chat.Option
import org.miledex.amar.chat.Selection
import org.miledex.amar.data.MessageEntity
import org.miledex.amar.prescription.DispenseQrActivity
import org.miledex.edut.EdutClient
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : ScreenTestBase() {

    /**
     * The session under test, set by ownChat or received before any call to messages().
     */
    private var sid = 0L
    private fun messages(): List<MessageEntity> = runBlocking { mgr.dao.getMessages(sid) }
    private fun ChatActivity.rows() = findViewById<RecyclerView>(R.id.recyclerMessages)
    /**
     * Waits until the list has bound a row with this text, since rows appear asynchronously.
     */
    private fun ChatActivity.row(text: String): View {
        waitFor("row $text") { rows().row(text) != null }
        return rows().row(text)!!
    }

    /** A conversation this device opened with a registered peer, shown in its chat screen. */
    private fun ownChat(): ActivityController<ChatActivity> {
        ready()
        val peer = Peer()
        sid = runBlocking { mgr.openConversation(peer.hex, "Dra. Ana") }
        return chat(sid, "Dra. Ana", peer.hex)
    }

    /** The peer writes [body] in its own session; the list shows it as unread and a tap opens the chat. */
    private fun received(body: String): ChatActivity {
        ready()
        // Peer().send returns the id of the session the peer opened.
        sid = Peer().send(body)
        val conversations = list().findViewById<RecyclerView>(R.id.recyclerConversations)
        val title = InteractiveMessage.fromJson(body)!!.title
        // Waits until the conversation row shows an unread badge of 1 before tapping it.
        waitFor("received") { conversations.row(title)?.findViewById<TextView>(R.id.textUnreadBadge)?.text == "1" }
        conversations.row(title)!!.performClick()
        // Builds the chat from the intent the tap started, as the running app would.
        return Robolectric.buildActivity(ChatActivity::class.java, nextActivity()).setup().get()
    }

    @Test
    fun sentMessageVerifiesOnTheServerAndShowsTheRatchet() {
        val a = ownChat().get()
        a.findViewById<EditText>(R.id.editMessage).setText("hola")
        a.findViewById<View>(R.id.btnSend).performClick()
        // Waits for the row to hold a non-negative dag index, not only for the row to exist.
        waitFor("sent") { messages().any { it.body == "hola" && it.dagIndex >= 0 } }

        a.findViewById<View>(R.id.btnVerifyDag).performClick()
        val v = EdutClient(url).verifySession(sid.toUInt()).getOrThrow()
        waitFor("verify dialog") { runCatching { dialog().text().contains("Verificacion DAG") }.getOrDefault(false) }
        // The dialog must match the server's own verification; the tip is cut to 24 characters.
        assertTrue(dialog().text().contains("Cadena Merkle: ✅ VALIDA\nEventos: ${v.eventCount}\nTip: ${v.tip.take(24)}..."))

        val r = runBlocking { mgr.dao.getRatchetState(sid) }!!
        a.findViewById<View>(R.id.btnVerifyRatchet).performClick()
        waitFor("ratchet toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Double Ratchet activo") == true }
        // The counters are read before the tap and must match the toast, along with protocol v3.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Send: #${r.sendN}\nRecv: #${r.recvN}\nProtocolo: v3"))
        waitFor("crypto bar") { a.findViewById<TextView>(R.id.textCryptoLabel).text == "Hybrid Post-Quantum" }

        // With the stub stopped, verification must end in an error toast instead of a dialog.
        stub.stop()
        a.findViewById<View>(R.id.btnVerifyDag).performClick()
        waitFor("verify error") { ShadowToast.getTextOfLatestToast()?.startsWith("Verificacion:") == true }
    }

    @Test
    fun messageMenuShowsTheMessagesData() {
        val a = ownChat().get()
        runBlocking { mgr.sendMessage(sid, "hola", "text") }
        val msg = messages().single { it.body == "hola" }
        val clip = app.getSystemService(ClipboardManager::class.java)
        // Opens the row's overflow popup, clicks the item at position [item] and drains the main
        // looper. It returns the dialog's text, or "" when no dialog opened.
        fun menu(item: Int): String {
            a.row("hola").findViewById<View>(R.id.btnMsgOverflow).performClick()
            shadowOf(app).latestPopupWindow.contentView.all(ListView::class.java).single().performItemClick(null, item, 0)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return runCatching { dialog().text() }.getOrDefault("")
        }
        menu(0)
        // Item 0 copies the message body to the clipboard.
        assertEquals("hola", clip.primaryClip!!.getItemAt(0).text)
        val testimony = menu(2)
        assertTrue(testimony.contains("session_id: $sid\ndag_index: ${msg.dagIndex}\nself_hash: ${msg.bodyHash}"))
        // Item 2 shows the testimony with the body. The clipboard then holds text contained in
        // that testimony.
        assertTrue(testimony.contains("body: hola") && clip.primaryClip!!.getItemAt(0).text.toString() in testimony)
        // Item 3 shows the hash cut to 32 characters and this device's node id.
        assertTrue(menu(3).contains("dag_index: ${msg.dagIndex}\nself_hash: ${msg.bodyHash.take(32)}...\nnodo: ${mgr.nodeIdHex}"))
        assertTrue(menu(4).startsWith("Info cifrado"))
    }

    @Test
    fun renameIsStoredAndShownAndSealIsRequested() {
        val chat = ownChat()
        chat.get().onOptionsItemSelected(RoboMenuItem(R.id.action_rename))
        dialog().apply { edits().single().setText("Dra. Ana Ruiz") }.press()
        assertEquals("Dra. Ana Ruiz", chat.get().supportActionBar!!.title)
        waitFor("stored") { runBlocking { mgr.dao.getConversation(sid) }?.peerLabel == "Dra. Ana Ruiz" }
        val conversations = list().findViewById<RecyclerView>(R.id.recyclerConversations)
        waitFor("shown in the list") { conversations.row("Dra. Ana Ruiz") != null }
        // A rotation keeps the new name in the title and in the next rename.
        val a = chat.recreate().get()
        assertEquals("Dra. Ana Ruiz", a.supportActionBar!!.title)
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_rename))
        assertEquals("Dra. Ana Ruiz", dialog().edits().single().text.toString())
        dialog().dismiss()

        a.onOptionsItemSelected(RoboMenuItem(R.id.action_seal))
        dialog().press()
        waitFor("seal request") {
            // The confirmed seal sends an interactive message with a single "seal" component, and
            // the wait lasts until that message has a dag index.
            messages().any { it.messageType == "interactive" && it.dagIndex >= 0 && InteractiveMessage.fromJson(it.body)?.components?.single()?.id == "seal" }
        }
    }

    /**
     * A prescription summary plus a radio group; the summary's option text identifies its row.
     */
    private val prescription = InteractiveMessage(title = "Receta", components = listOf(
        Component("prescription_summary", label = "Amoxicilina", options = listOf(Option("m1", "Amoxicilina 500 mg"))),
        Component("radio", "toma", options = listOf(Option("manana", "Mañana"), Option("noche", "Noche"))),
    )).toJson()
    private val sealRequest = InteractiveMessage(title = "Sellar", components = listOf(
        Component("buttons", "seal", options = listOf(Option("accept", "Aceptar"), Option("decline", "Declinar"))),
    )).toJson()

    @Test
    fun receivedPrescriptionGivesAFreshDispenseQrAndTheRadioAnswers() {
        val a = received(prescription)
        // The 📋 text on the summary opens the dispense screen.
        a.row("Amoxicilina 500 mg").all(TextView::class.java).single { it.text.startsWith("📋") }.performClick()
        val dispense = nextActivity()!!
        // Builds the dispense screen twice from the same intent and decodes each QR.
        val (first, second) = List(2) {
            Robolectric.buildActivity(DispenseQrActivity::class.java, dispense).setup().get()
                .findViewById<ImageView>(R.id.imgDispenseQr).qrText()
        }
        // The QR names the session, dag index 0 of the prescription and a 64-hex-digit nonce. A
        // different second value shows that the nonce is drawn again on each open.
        assertTrue(first, Regex("amar://dispense\\?s=$sid&d=0&n=[0-9a-f]{64}").matches(first))
        assertNotEquals(first, second)

        val card = a.row("Amoxicilina 500 mg")
        card.all(RadioButton::class.java).single { it.text == "Noche" }.performClick()
        card.all(TextView::class.java).single { it.text == "Enviar" }.performClick()
        waitFor("response") { messages().any { it.messageType == "response" && it.dagIndex >= 0 } }
        val response = InteractiveResponse.fromJson(messages().single { it.messageType == "response" }.body)!!
        // The response refers to dag index 0, the prescription, and carries only the radio choice.
        assertEquals(0, response.refDagIndex)
        assertEquals(listOf(Selection("toma", "noche")), response.selections)
    }

    @Test
    fun sealAcceptanceThatIsNotDeliveredLeavesTheConversationOpen() {
        val a = received(sealRequest)
        // With the server stopped, the accept response is kept locally but cannot be delivered.
        stub.stop()
        a.row("Sellar").all(TextView::class.java).single { it.text == "Aceptar" }.performClick()
        waitFor("response kept") { messages().any { it.messageType == "response" } }
        // Drains the looper for about 2 seconds. The conversation must stay Active, because
        // sealing waits for the response to be delivered.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("Active", runBlocking { mgr.dao.getConversation(sid) }?.state)
    }

    @Test
    fun recycledRowsShowOnlyTheirNewMessageAndBadAudioDoesNotPlay() {
        val ctx = ContextThemeWrapper(app, R.style.Theme_Amar)
        val image = File(app.filesDir, "foto.png").apply {
            outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The first image is downloaded at once, the second never.
        val adapter = MessageAdapter(onDownloadMedia = { _, hash, done -> if (hash == "h1") done(image) })
        fun msg(direction: String, type: String, body: String, status: String = "sent") = MessageEntity(sessionId = 1,
            direction = direction, body = body, bodyHash = "", dagIndex = 0, senderNodeId = "", messageType = type, status = status)
        fun media(hash: String) = MediaMessage(mediaType = "image/png", fileName = "foto.png", size = 1, blobHash = hash).toJson()
        adapter.submitList(listOf(msg("out", "text", "leído", "read"), msg("out", "text", "enviado"),
            msg("in", "interactive", prescription), msg("in", "interactive", sealRequest),
            msg("in", "media", media("h1")), msg("in", "media", media("h2"))))
        val parent = FrameLayout(ctx)
        // Creates one holder for the first position's view type and binds each position in turn,
        // as recycling does.
        fun row(vararg positions: Int): View = adapter.createViewHolder(parent, adapter.getItemViewType(positions[0]))
            .also { vh -> positions.forEach { adapter.bindViewHolder(vh, it) } }.itemView

        // A row first bound to a read message and then to a sent one must drop the read colour.
        assertEquals(ctx.getColor(R.color.on_surface_variant), row(0, 1).findViewById<TextView>(R.id.textMeta).currentTextColor)
        val title = row(2, 3).findViewById<TextView>(R.id.textCardTitle)
        // The card rebound from the prescription to the seal request keeps a dark title on a white
        // card.
        assertEquals(0xFF212121.toInt(), title.currentTextColor)
        assertEquals(0xFFFFFFFF.toInt(), (title.parent.parent as CardView).cardBackgroundColor.defaultColor)
        assertTrue(row(4, 4).findViewById<ImageView>(R.id.imgThumbnail).hasOnClickListeners())
        // The click listener set by h1's finished download must be cleared when the row is rebound
        // to h2, which never downloads.
        assertFalse(row(4, 4, 5).findViewById<ImageView>(R.id.imgThumbnail).hasOnClickListeners())

        // Three bytes cannot be decoded as audio, so playAudio shows an error toast instead of
        // playing.
        adapter.playAudio(ctx, File(app.filesDir, "nota.ogg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        assertEquals("No se puede reproducir el audio", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun acceptingAReceivedSealRequestSealsTheConversation() {
        val a = received(sealRequest)
        a.row("Sellar").all(TextView::class.java).single { it.text == "Aceptar" }.performClick()
        // Accepting with the server reachable seals the conversation, and the stored response
        // holds only the accept selection.
        waitFor("sealed") { runBlocking { mgr.dao.getConversation(sid) }?.state == "Sealed" }
        assertEquals(listOf(Selection("seal", "accept")),
            InteractiveResponse.fromJson(messages().single { it.messageType == "response" }.body)!!.selections)
    }
}
