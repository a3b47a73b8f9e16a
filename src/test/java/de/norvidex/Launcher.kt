package de.norvidex

import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on its host (the README's start command) and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Host.launch() as AppCompatActivity
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        println("Screen: ${activity.javaClass.name}")
        println("Title: ${activity.supportActionBar?.title}")
        println("WebView URL: ${shadowOf(webView).lastLoadedUrl}")
    }
}
