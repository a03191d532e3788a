package org.miledex.amar.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.miledex.amar.chat.EdutSessionManager

internal class OnResumeSyncLoop(private val manager: EdutSessionManager, private val fragment: ChatFragment) {
    suspend fun run(scope: CoroutineScope) {
        // Poll for incoming messages every 5 seconds while the scope is alive
        while (scope.isActive) {
            // The wait comes before the sync, so the first pull is five seconds after start.
            delay(5000)
            manager.syncIncoming(fragment.sessionId, ByteArray(32))
        }
    }
}
