/*
 * Runs the chat screen for one eDUT session. newInstance stores the session id, peer label and
 * peer node id as arguments. When the id is still -1, onViewCreated opens the conversation through
 * EdutSessionManager and writes the returned id back before bind runs. bind wires the message
 * list, text, voice, attachment and verify controls, and starts every collector in the view
 * lifecycle scope. Voice notes share recorder, voiceFile and voiceStart: startRecording fills
 * them, and stopRecording or onDestroyView clears the recorder. Picked files and recordings both
 * leave through vm.sendMedia.
 */
package org.miledex.amar.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.miledex.amar.R
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.prescription.DispenseQrActivity

/** Chat de una sesión eDUT (en ChatActivity o en el panel de detalle de la lista). */
class ChatFragment : Fragment(R.layout.fragment_chat) {

    companion object {
        /**
         * Argument keys. The session id entry is overwritten once a conversation is opened; the
         * peer entries are only read while the id is -1.
         */
        private const val ARG_SESSION_ID   = "session_id"
        private const val ARG_PEER_LABEL   = "peer_label"
        private const val ARG_PEER_NODE_ID = "peer_node_id"

        /**
         * Passing -1 as sessionId defers the session to onViewCreated, which then uses peerNodeId
         * and peerLabel to open it.
         */
        fun newInstance(sessionId: Long, peerLabel: String, peerNodeId: String) = ChatFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_SESSION_ID, sessionId)
                putString(ARG_PEER_LABEL, peerLabel)
                putString(ARG_PEER_NODE_ID, peerNodeId)
            }
        }
    }

    /** -1 hasta que se abre la conversación con el peer ("Iniciar consulta"). */
    val sessionId: Long get() = requireArguments().getLong(ARG_SESSION_ID, -1L)
    /**
     * The factory reads sessionId when vm is first touched, which happens inside bind, after
     * onViewCreated has stored the opened id; touching vm earlier would build the view model with
     * -1.
     */
    val vm: ChatViewModel by viewModels { ChatViewModel.factory(sessionId) }

    /**
     * Non-null exactly while a recording runs; the mic button chooses between start and stop on
     * this alone.
     */
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * Wall-clock time in ms when recording started, used for the duration sent with the note.
     */
    private var voiceStart = 0L

    /**
     * GetContent returns null when the picker is cancelled, and then nothing is sent.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { sendFile(it) }
    }
    /**
     * A refused permission records nothing and leaves the screen as it was.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = EdutSessionManager.getInstance(requireContext())
        // Launched in the view's scope because openConversation suspends; if the view is destroyed
        // first, the coroutine is cancelled and bind never runs.
        viewLifecycleOwner.lifecycleScope.launch {
            // Sin sesión: abrir (o reanudar) la conversación con ese peer
            if (sessionId == -1L) {
                val args = requireArguments()
                // Putting the id into the arguments makes the sessionId getter return it from now
                // on. The arguments are kept with the fragment's saved state, so a recreated
                // fragment skips this step. Missing peer strings are passed as empty.
                args.putLong(ARG_SESSION_ID, manager.openConversation(
                    args.getString(ARG_PEER_NODE_ID) ?: "", args.getString(ARG_PEER_LABEL) ?: ""))
            }
            // bind runs only once a real id exists, whether it came from newInstance or from
            // openConversation.
            bind(view, manager)
        }
    }

    private fun bind(view: View, manager: EdutSessionManager) {
        val scope = viewLifecycleOwner.lifecycleScope
        // onDownloadMedia calls the row's callback only when downloadMedia yields a non-null
        // result. onPrescriptionQr opens DispenseQrActivity with the session, DAG index and
        // prescription body.
        val adapter = MessageAdapter(
            onInteractiveResponse = vm::sendInteractiveResponse,
            onDownloadMedia = { sid, blobHash, onDownloaded ->
                scope.launch { manager.downloadMedia(sid, blobHash)?.let(onDownloaded) }
            },
            onPrescriptionQr = { sid, dagIndex, body ->
                startActivity(Intent(requireContext(), DispenseQrActivity::class.java)
                    .putExtra(DispenseQrActivity.EXTRA_SESSION_ID, sid)
                    .putExtra(DispenseQrActivity.EXTRA_DAG_INDEX, dagIndex)
                    .putExtra(DispenseQrActivity.EXTRA_PRESCRIPTION_JSON, body))
            },
        )
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerMessages)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        val editMessage = view.findViewById<EditText>(R.id.editMessage)
        val btnSend = view.findViewById<FloatingActionButton>(R.id.btnSend)
        val btnMic = view.findViewById<FloatingActionButton>(R.id.btnMic)
        editMessage.addTextChangedListener(SendButtonWatcher(btnSend, btnMic))
        // The trimmed text goes to vm.send, and the field is cleared whatever the view model does
        // with it.
        btnSend.setOnClickListener {
            vm.send(editMessage.text.toString().trim())
            editMessage.text.clear()
        }
        // Primer toque graba, segundo toque detiene y envía la nota de voz
        btnMic.setOnClickListener {
            // The recorder check comes first, so a second tap always stops. Only a new recording
            // needs RECORD_AUDIO; when it is missing, the permission result starts recording
            // through micPermission.
            when {
                recorder != null -> stopRecording()
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> startRecording()
                else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        // The wildcard MIME filter lets the picker offer any file type.
        view.findViewById<View>(R.id.btnAttach).setOnClickListener { pickFile.launch("*/*") }
        view.findViewById<View>(R.id.btnVerifyDag).setOnClickListener {
            scope.launch { DagVerifyAction(requireContext(), this@ChatFragment).run() }
        }
        view.findViewById<View>(R.id.btnVerifyRatchet).setOnClickListener {
            scope.launch { RatchetInfoAction(requireContext(), this@ChatFragment).run() }
        }

        scope.launch { MessagesCollectorLauncher(this@ChatFragment, view).run() }
        scope.launch {
            // Each emission replaces the whole list, scrolls to the newest row when there is one
            // (lastIndex is -1 on an empty list) and reruns CryptoBarUpdater.
            vm.messages.collect { list ->
                adapter.submitList(list)
                if (list.isNotEmpty()) recycler.scrollToPosition(list.lastIndex)
                CryptoBarUpdater(requireContext(), this@ChatFragment, view).run()
            }
        }
        scope.launch { vm.sendError.collect { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() } }
        scope.launch { vm.sealed.collect { Toast.makeText(requireContext(), "Conversación sellada", Toast.LENGTH_SHORT).show() } }
        // repeatOnLifecycle starts this block each time the view reaches RESUMED and cancels it
        // when the view leaves that state. The one-off sync is therefore called on every resume
        // before the loop, which runs in the block's scope until the next pause.
        scope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                OnResumeSyncOnce(manager, this@ChatFragment).run()
                OnResumeSyncLoop(manager, this@ChatFragment).run(this)
            }
        }
    }

    private fun sendFile(uri: Uri) {
        val resolver = requireContext().contentResolver
        // Reads the whole file into memory on the IO dispatcher; an unreadable uri (null stream)
        // ends the coroutine without sending.
        lifecycleScope.launch {
            val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } }
                ?: return@launch
            // The name falls back from the display name to the uri's last path segment and then to
            // "archivo"; the type falls back to application/octet-stream.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "archivo"
            vm.sendMedia(bytes, name, resolver.getType(uri) ?: "application/octet-stream")
        }
    }

    private fun startRecording() {
        // Each recording gets its own file in the cache directory, named by the current time in
        // ms.
        val file = File(requireContext().cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            // MediaRecorder needs this order: source, output format, encoder and output file, then
            // prepare and start.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
            start()
        }
        // voiceFile and voiceStart are set only after start() has returned.
        voiceFile = file
        voiceStart = System.currentTimeMillis()
        Toast.makeText(requireContext(), "Grabando... toca de nuevo para enviar", Toast.LENGTH_SHORT).show()
    }

    private fun stopRecording() {
        val rec = recorder ?: return
        // recorder is cleared before stop(), so a throwing stop still leaves the fragment not
        // recording for the next tap.
        recorder = null
        // stop() lanza si no se grabó audio; entonces no hay nada que enviar
        val recorded = runCatching { rec.stop() }.isSuccess
        rec.release()
        val file = voiceFile ?: return
        if (recorded) {
            // Integer division truncates: 4,700 ms since start becomes 4 seconds.
            val seconds = ((System.currentTimeMillis() - voiceStart) / 1000).toInt()
            vm.sendMedia(file.readBytes(), file.name, "audio/mp4", duration = seconds)
        }
        // The temporary file is deleted whether or not it was sent.
        file.delete()
    }

    override fun onDestroyView() {
        // Releases without stop(), so a recording still running when the view goes away is dropped
        // and never sent.
        recorder?.release()
        recorder = null
        super.onDestroyView()
    }
}
