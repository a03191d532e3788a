/*
 * Feeds the view model's message flow into a MessagesCollector. run suspends while collection
 * continues.
 */
package org.miledex.amar.ui

import android.view.View

internal class MessagesCollectorLauncher(private val fragment: ChatFragment, private val view: View) {
    suspend fun run() {
        fragment.vm.messages.collect(MessagesCollector(view))
    }
}
