/*
 * Starts AmarSyncService under Robolectric and waits for its private wsConnected flag. A peer then
 * sends a message, and the test expects a notification with the generic encrypted-message text
 * rather than the plaintext. After destroy, the flag must stay false.
 */
package org.miledex.amar.ui

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.service.AmarSyncService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmarSyncServiceTest : ScreenTestBase() {

    @Test
    fun pushedEventEndsInAMessageNotification() {
        ready()
        val peer = Peer()
        val service = Robolectric.buildService(AmarSyncService::class.java).create().startCommand(0, 1)
        // The connection state is only readable through the private field, so the test opens it
        // with reflection.
        val connected = AmarSyncService::class.java.getDeclaredField("wsConnected").apply { isAccessible = true }
        waitFor("websocket") { connected.getBoolean(service.get()) }
        peer.send("Hola, soy su médica")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification shows a fixed placeholder, never the message's decrypted text.
        waitFor("notification") {
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Mensaje cifrado 🔒" }
        }
        service.destroy()
        // The socket closed at destroy stays closed past the reconnect delay.
        Thread.sleep(3_000)
        // Waiting 3 seconds means a reconnect scheduled after destroy would already have set the
        // flag back to true.
        assertFalse(connected.getBoolean(service.get()))
    }
}
