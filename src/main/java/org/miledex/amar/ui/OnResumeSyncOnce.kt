/*
 * Pulls incoming messages for the fragment's current session once through the session manager.
 */
package org.miledex.amar.ui

import org.miledex.amar.chat.EdutSessionManager

internal class OnResumeSyncOnce(private val manager: EdutSessionManager, private val fragment: ChatFragment) {
    suspend fun run() {
        manager.syncIncoming(fragment.sessionId, ByteArray(32))
    }
}
