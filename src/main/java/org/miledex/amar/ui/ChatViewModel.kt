/*
 * Drives the chat screen for one session by exposing that session's messages as a StateFlow fed by
 * the session manager and passing text, media and interactive responses on to the manager. Any
 * send failure becomes a text on sendError. An accepted seal response that reached the DAG
 * triggers local sealing and an event on sealed. Instances are built through the companion
 * factory, which takes the Application from the creation extras and fixes the session id.
 */
package org.miledex.amar.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.chat.InteractiveMessage
import org.miledex.amar.chat.InteractiveResponse
import org.miledex.amar.chat.Selection
import org.miledex.amar.data.ConversationEntity
import org.miledex.amar.data.MessageEntity

/** Conversación de sesión eDUT. */
class ChatViewModel(
    application: Application,
    val sessionId: Long,
) : AndroidViewModel(application) {

    private val manager = EdutSessionManager.getInstance(application)

    /**
     * Stays null until the lookup started in init finishes, so reads made right after construction
     * may see null.
     */
    var conversation: ConversationEntity? = null
        private set

    /**
     * Collection starts with the first subscriber and then lasts as long as viewModelScope. Until
     * the manager emits, subscribers see an empty list.
     */
    val messages: StateFlow<List<MessageEntity>> = manager.observeMessages(sessionId)
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** Error de envío. */
    private val _sendError = MutableSharedFlow<String>()
    /**
     * With no replay or buffer, an error emitted while nothing is collecting is dropped.
     */
    val sendError: MutableSharedFlow<String> = _sendError

    // Emite true tras sellar la sesión localmente.
    private val _sealed = MutableSharedFlow<Boolean>()
    val sealed: MutableSharedFlow<Boolean> = _sealed

    init {
        viewModelScope.launch { conversation = manager.dao.getConversation(sessionId) }
    }

    /** Send body (free text) or an interactive JSON body. */
    fun send(body: String) {
        // Blank input is dropped without any error event.
        if (body.isBlank()) return
        // The stored type is "interactive" only when InteractiveMessage recognises the body, and
        // otherwise "text".
        val type = if (InteractiveMessage.isInteractive(body)) "interactive" else "text"
        viewModelScope.launch {
            runCatching { manager.sendMessage(sessionId, body, type) }
                .onFailure { _sendError.emit(it.message ?: "Error al enviar") }
        }
    }

    /** Envía un media. Bytes ya resueltos. */
    fun sendMedia(fileBytes: ByteArray, fileName: String, mediaType: String,
                  width: Int? = null, height: Int? = null, duration: Int? = null) {
        viewModelScope.launch {
            runCatching { manager.sendMedia(sessionId, fileBytes, fileName, mediaType, width, height, duration) }
                .onFailure { _sendError.emit(it.message ?: "Error al enviar media") }
        }
    }

    /**
     * Envía una respuesta interactiva. Si incluye el componente "seal" aceptado y la respuesta
     * quedó en el DAG, sella la sesión localmente y emite `sealed`.
     */
    fun sendInteractiveResponse(refDagIndex: Int, selections: List<Selection>) {
        val response = InteractiveResponse(refDagIndex = refDagIndex, selections = selections)
        viewModelScope.launch {
            // A failed send leaves msgId null, which rules out sealing below.
            val msgId = runCatching { manager.sendMessage(sessionId, response.toJson(), "response") }
                .onFailure { _sendError.emit(it.message ?: "Error al enviar respuesta") }.getOrNull()
            // Sealing needs the response confirmed in the DAG (a dag_index) and any one entry with
            // componentId "seal" and value "accept".
            val delivered = msgId != null && manager.dao.getMessages(sessionId).any { it.id == msgId && it.dagIndex >= 0 }
            val sealedAccept = delivered && selections.any { it.value == "accept" && it.componentId == "seal" }
            if (sealedAccept) {
                // The local seal finishes before the event is emitted, so observers react after
                // sealing.
                manager.sealLocal(sessionId)
                _sealed.emit(true)
            }
        }
    }

    companion object {
        fun factory(sessionId: Long): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    // This throws if the extras carry no Application.
                    val application = extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!
                    return ChatViewModel(application, sessionId) as T
                }
            }
    }
}
