/*
 * Exposes the manager's conversation stream as a StateFlow and opens conversations for the list
 * screen.
 */
package org.miledex.amar.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.miledex.amar.chat.EdutSessionManager
import org.miledex.amar.data.ConversationEntity

/** Lista de conversaciones. */
class ConversationListViewModel(application: Application) : AndroidViewModel(application) {

    private val manager = EdutSessionManager.getInstance(application)

    /**
     * Lazily starts collecting at the first subscriber and keeps going for the view model's life;
     * until then the value is an empty list.
     */
    val conversations: StateFlow<List<ConversationEntity>> = manager.observeConversations()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /** Abre (o reanuda) la conversación con el peer y entrega su session id. */
    fun openConversation(peerNodeId: String, peerLabel: String, onOpened: (Long) -> Unit) {
        // onOpened runs only after openConversation returns and is skipped if the view model is
        // cleared first.
        viewModelScope.launch { onOpened(manager.openConversation(peerNodeId, peerLabel)) }
    }
}
