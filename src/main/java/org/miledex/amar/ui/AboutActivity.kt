/*
 * Shows the installed app's version as "v<versionName> (<versionCode>)" read from the package
 * manager. Screenshots are blocked unless the allow_screenshots preference is true.
 */
package org.miledex.amar.ui

import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.miledex.amar.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = getSharedPreferences("amar_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("allow_screenshots", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_about)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode is the 64-bit version code and needs API level 28 or higher.
        val versionCode = pInfo.longVersionCode
        findViewById<TextView>(R.id.textVersion).text = "v${pInfo.versionName} ($versionCode)"
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
