package org.miledex.amar.chat

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.mesh.MeshDao
import org.miledex.amar.mesh.MeshServer
import org.miledex.amar.mesh.MeshSyncer
import org.miledex.amar.xtr.XtrManager
import org.miledex.stubs.EdutServerStub
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class MeshTest : TwoDevices() {

    @Test
    fun devicesTalkOverPhoneMeshThenSessionsArePushedToServer() = runBlocking {
        val meshPort = freePort()
        val meshDao = MeshDao(app)
        val mesh = MeshServer(app, a.dao, meshDao, meshPort).apply { start() }
        try {
            // Devices C and D reach no relay, only the phone's mesh server.
            val (c, d) = listOf("c_", "d_").map { p ->
                val ctx = DeviceContext(app, p)
                start(ctx, "http://127.0.0.1:${freePort()}", "http://127.0.0.1:$meshPort") { newManager(ctx) }
            }
            assertEquals(XtrManager.ConnectionLevel.MESH, c.xtr.connectionLevel)
            await { listOf(c, d).all { meshDao.getIdentity(it.nodeIdHex) != null } }

            val sid = c.openConversation(d.nodeIdHex, "D")
            c.sendMessage(sid, "Sin internet", "text")
            assertEquals(2, d.syncAll())
            assertEquals("Sin internet", d.dao.getConversation(sid)!!.lastMessageBody)
            d.sendMessage(sid, "Recibido por mesh", "text")
            assertEquals(1, c.syncAll())
            assertEquals("Recibido por mesh", c.dao.getConversation(sid)!!.lastMessageBody)

            // Back online: both identities are known to the relay and the network offers internet.
            listOf(c, d).forEach { server.registerIdentity(it.identity, "Patient").getOrThrow() }
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            val events = meshDao.getEventCount(sid)
            assertEquals(events, MeshSyncer(app, meshDao, server).sync())
            assertTrue(meshDao.getUnsyncedSessions().isEmpty())
            val verify = server.verifySession(sid.toUInt()).getOrThrow()
            assertTrue(verify.valid)
            assertEquals(events, verify.eventCount)
            assertEquals(sid, server.inbox(d.identity.nodeId).getOrThrow().sessions.single().sessionId)
        } finally {
            mesh.stop()
        }
    }
}
