package org.miledex.amar

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import org.miledex.amar.ui.ConversationListActivity

/**
 * Launcher activity: shows the splash screen and routes straight to the
 * conversation list.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate, as the AndroidX splash screen
        // library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, ConversationListActivity::class.java))
        // Finishing removes this activity from the back stack, so Back never returns to it.
        finish()
    }
}
