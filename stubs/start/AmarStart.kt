/*
 * The start: runs the app under Robolectric (its host here) from MainActivity, against the
 * edut-server stand-in on 127.0.0.1. It does only the host's part: installs the keystore
 * stand-in, points the relay setting at the stand-in, follows the activity and the services that
 * the app starts, then prints what the first screen shows and writes a screenshot PNG.
 *
 * mvn -B test -Dtest=AmarStart -Dsurefire.failIfNoSpecifiedTests=false [-Damar.port=8787]
 */
package org.miledex.stubs

import android.app.Activity
import android.app.Service
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.miledex.amar.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmarStart {

    @Test
    fun start() {
        val port = System.getProperty("amar.port", "8787").toInt()
        val server = EdutServerStub(port).apply { start(5000, false) }
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("amar_prefs", Context.MODE_PRIVATE).edit()
            .putString("xtr_relays", "http://127.0.0.1:$port")
            .putString("xtr_mesh_url", "http://127.0.0.1:8443")
            .commit()

        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            val name = next.component?.className ?: continue  // e.g. a permission request
            val cls = Class.forName(name).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
            println("activity: ${cls.simpleName}")
        }
        while (true) {
            val next = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(cls, next).create().startCommand(0, 1)
            println("service: ${cls.simpleName}")
        }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

        println("screen: ${activity.title}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("dialog:")
            printTexts(d.window!!.decorView)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/amar-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
