/*
 * Tests the phone's mesh server, which keeps identities and events in a MeshDao and answers the
 * edut API on a local port. In the first test, two devices that reach only the mesh exchange
 * messages through it. MeshSyncer then uploads the stored session to the relay once the shadowed
 * network reports internet, and a session refused in part stays listed as unsynced until a later
 * sync finishes it. The second test posts sixteen events at the same time and checks that the
 * server hands out distinct, gap-free dag indices.
 */
package org.miledex.amar.chat

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.mesh.MeshDao
import org.miledex.amar.mesh.MeshServer
import org.miledex.amar.mesh.MeshSyncer
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.miledex.edut.EdutEvent
import org.miledex.edut.EdutHeader
import org.miledex.edut.EdutNode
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
        // The mesh server works on A's dao as well as its own MeshDao.
        val mesh = MeshServer(app, a.dao, meshDao, meshPort).apply { start() }
        try {
            // Devices C and D reach no relay, only the phone's mesh server.
            val (c, d) = listOf("c_", "d_").map { p ->
                val ctx = DeviceContext(app, p)
                // The relay URL points at a free port where nothing listens, so the mesh URL is
                // the only endpoint that answers.
                start(ctx, "http://127.0.0.1:${freePort()}", "http://127.0.0.1:$meshPort") { newManager(ctx) }
            }
            assertEquals(XtrManager.ConnectionLevel.MESH, c.xtr.connectionLevel)
            // Waits until both devices have registered their identities with the mesh; before
            // that, neither can open a session with the other.
            await { listOf(c, d).all { meshDao.getIdentity(it.nodeIdHex) != null } }

            val sid = c.openConversation(d.nodeIdHex, "D")
            c.sendMessage(sid, "Sin internet", "text")
            // D receives two messages: the profile event that opens the session, and the text.
            assertEquals(2, d.syncAll())
            assertEquals("Sin internet", d.dao.getConversation(sid)!!.lastMessageBody)
            d.sendMessage(sid, "Recibido por mesh", "text")
            assertEquals(1, c.syncAll())
            assertEquals("Recibido por mesh", c.dao.getConversation(sid)!!.lastMessageBody)

            // Back online, with only C known to the relay yet: D's events are refused, so the
            // session stays unsynced until D registers, and the next sync uploads the rest.
            server.registerIdentity(c.identity, "Patient").getOrThrow()
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Gives the active network the internet capability before the upload runs.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
                .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            val events = meshDao.getEventCount(sid)
            // The first sync uploads only part of the events, since D's are refused while D is
            // unknown to the relay.
            val first = MeshSyncer(app, meshDao, server).sync()
            assertTrue(first < events)
            assertEquals(listOf(sid), meshDao.getUnsyncedSessions())
            server.registerIdentity(d.identity, "Patient").getOrThrow()
            // The second sync uploads exactly the remainder, so the syncer resumes from where the
            // refusal stopped instead of starting over.
            assertEquals(events - first, MeshSyncer(app, meshDao, server).sync())
            assertTrue(meshDao.getUnsyncedSessions().isEmpty())
            val verify = server.verifySession(sid.toUInt()).getOrThrow()
            assertTrue(verify.valid)
            // The relay's DAG is valid and holds every event the mesh stored.
            assertEquals(events, verify.eventCount)
            assertEquals(sid, server.inbox(d.identity.nodeId).getOrThrow().sessions.single().sessionId)
        } finally {
            mesh.stop()
        }
    }

    @Test
    fun eventsPostedAtOnceEachGetTheirOwnDagIndex() {
        val meshPort = freePort()
        val meshDao = MeshDao(app)
        val mesh = MeshServer(app, a.dao, meshDao, meshPort).apply { start() }
        try {
            val client = EdutClient("http://127.0.0.1:$meshPort")
            client.registerIdentity(a.identity, "Patient").getOrThrow()
            client.newSession(9u, a.nodeIdHex, b.nodeIdHex).getOrThrow()
            val pool = Executors.newFixedThreadPool(16)
            // Builds sixteen events, each signed on GENESIS_PARENT, and submits each on its own
            // pool thread so the adds race at the mesh server.
            val indices = (1..16).map { n ->
                val event = EdutEvent.new(EdutHeader(0x01u), a.identity.nodeId, n.toULong(), 9u, 0x00040001u, n)
                val node = EdutNode.create(event, EdutNode.GENESIS_PARENT, a.identity)
                pool.submit(Callable { client.addEvent(9u, event, node.parentHash, node.signature) })
            }.map { it.get().getOrThrow().dagIndex }
            // After sorting, the indices must be exactly 0 to 15: no two adds shared an index and
            // none was skipped.
            assertEquals((0 until 16).toList(), indices.sorted())
            assertEquals(16, meshDao.getEvents(9, 0).size)
        } finally {
            mesh.stop()
        }
    }
}
