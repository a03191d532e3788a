/*
 * A shared Robolectric fixture that starts the edut server stub on a free local port and builds
 * two session managers. A comes from the app's singleton, and B from a private constructor on a
 * DeviceContext that prefixes preferences, database paths and the files directory with "b_". start
 * writes a context's relay and mesh settings, resets the database singleton and blocks until the
 * manager is connected. The reflection helpers reset singletons and swap private fields.
 */
package org.miledex.amar.chat

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.miledex.amar.data.AmarDatabase
import org.miledex.amar.xtr.XtrManager
import org.miledex.edut.EdutClient
import org.miledex.stubs.EdutServerStub
import org.miledex.stubs.FakeAndroidKeyStore
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A second app state on the same application: own preferences, databases and files. */
class DeviceContext(base: Context, private val p: String) : ContextWrapper(base) {
    /**
     * Returning itself keeps code that asks for the application context on this device's prefixed
     * storage.
     */
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(p + name, mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath(p + name)
    /**
     * Each device gets its own subdirectory under the app's files directory, created on first use.
     */
    override fun getFilesDir() = File(super.getFilesDir(), p).apply { mkdirs() }
}

/** Device A (the app) and device B talk through the edut-server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class TwoDevices {
    val app: Context = RuntimeEnvironment.getApplication()
    val port = freePort()
    val url = "http://127.0.0.1:$port"
    val stub = EdutServerStub(port)
    val server = EdutClient(url)
    val ctxB = DeviceContext(app, "b_")
    lateinit var a: EdutSessionManager
    lateinit var b: EdutSessionManager

    @Before fun devices() {
        FakeAndroidKeyStore.install()
        stub.start(0, true)
        // Clears the manager singleton so that each test builds a fresh A instead of reusing one
        // wired to an earlier test's stub.
        setStatic(EdutSessionManager::class.java, null)
        a = start(app, url) { EdutSessionManager.getInstance(app) }
        b = start(ctxB, url) { newManager(ctxB) }
        a.displayName = "Dra. Ana"
        b.displayName = "Beto"
    }

    @After fun stop() = stub.stop()

    /** Points the relay setting at [relay], builds the manager and waits for its init thread. */
    fun start(ctx: Context, relay: String, mesh: String = relay, make: () -> EdutSessionManager): EdutSessionManager {
        // Uses commit() so the settings are written before the manager built below reads them.
        ctx.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE).edit()
            .putString(XtrManager.KEY_RELAYS, relay).putString(XtrManager.KEY_MESH_URL, mesh).commit()
        // Without this reset, the new manager would share the previous device's open database.
        setStatic(AmarDatabase::class.java, null)
        val m = make()
        // Ready once an endpoint is active. At relay level it must also have published prekeys; at
        // mesh level that check is skipped because the relay is unreachable.
        await { m.xtr.activeUrl != null && (m.xtr.connectionLevel != XtrManager.ConnectionLevel.RELAY ||
            (server.getPrekeyCount(m.nodeIdHex).getOrNull() ?: 0) > 0) }
        return m
    }

    /**
     * Calls the private constructor directly so that a second manager can exist beside the
     * singleton.
     */
    fun newManager(ctx: Context): EdutSessionManager =
        EdutSessionManager::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(ctx)

    companion object {
        // Binds port 0 so the OS picks a free port, then releases it for the stub or manager to
        // use.
        fun freePort() = ServerSocket(0).use { it.localPort }

        fun await(check: () -> Boolean) {
            // Polls every 50 ms for up to 20 seconds. check() throws IllegalStateException("timed
            // out") once the deadline passes.
            val end = System.currentTimeMillis() + 20_000
            while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
        }

        // Both the manager and the database hold their singleton in a static field named INSTANCE.
        fun setStatic(owner: Class<*>, value: Any?) =
            owner.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, value)

        fun setField(target: Any, name: String, value: Any?) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    }
}
