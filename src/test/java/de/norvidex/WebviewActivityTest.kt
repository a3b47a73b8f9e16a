/*
 * Checks the main screen as the launcher starts it: the login page, the clients and JS interface
 * set in onCreate, how the web client routes links, how the title and history follow the page, the
 * login prefill, the bridge's screen openers and the file chooser round trip. Clients are called
 * directly through the WebView's shadow. Started activities are only read from the activity's
 * shadow, not launched.
 */
package de.norvidex

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import de.norvidex.files.FilesActivity
import de.norvidex.interop.NorvidexJsInterface
import de.norvidex.interop.NorvidexUiClient
import de.norvidex.interop.NorvidexWebviewClient
import de.norvidex.log.LogActivity
import de.norvidex.preferences.Preferences
import de.norvidex.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {
    private lateinit var activity: WebviewActivity
    private lateinit var webView: WebView
    private lateinit var shadowWebView: ShadowWebView

    @Before
    fun launch() {
        activity = Host.launch() as WebviewActivity
        webView = activity.findViewById(R.id.webView)
        shadowWebView = shadowOf(webView)
    }

    @Test
    fun startOpensLoginPageWithClientsAndInterface() {
        assertEquals(activity.getString(R.string.loginUrl), shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowWebView.webViewClient is NorvidexWebviewClient)
        assertTrue(shadowWebView.webChromeClient is NorvidexUiClient)
        assertTrue(shadowWebView.getJavascriptInterface(WebviewActivity.JS_INTERFACE) is NorvidexJsInterface)
    }

    @Test
    fun linksAreRouted() {
        val client = shadowWebView.webViewClient
        // false lets the WebView load the site's own pages itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.norvidex.de/forum"))

        // Both file URL prefixes go to FilesActivity with the full URL as EXTRA_URI; a.png and
        // b.png only tell the two apart.
        for (url in listOf(activity.getString(R.string.filesUrl) + "a.png", activity.getString(R.string.msgFilesUrl) + "b.png")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(FilesActivity::class.java.name, started.component!!.className)
            assertEquals(url, started.getStringExtra(FilesActivity.EXTRA_URI))
        }

        // Any other URL goes out as an ACTION_VIEW intent to another app, and true keeps the
        // WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/page"), started.data)

        // a link that no installed app can open is dropped without a crash
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes starting an unresolvable intent fail, and the client still
        // answers true, so the WebView does not load it either.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:page"))
    }

    @Test
    fun pageTitleAndLoginPageHistory() {
        shadowWebView.webChromeClient.onReceivedTitle(webView, "Forum")
        assertEquals("Forum", activity.supportActionBar!!.title)

        shadowWebView.pushEntryToHistory(activity.getString(R.string.loginUrl))
        shadowWebView.pushEntryToHistory("https://www.norvidex.de/forum")
        assertTrue(webView.canGoBack())
        // Finishing the login page clears the history, so back on the login page leaves the screen
        // instead of returning to an earlier forum page.
        shadowWebView.webViewClient.onPageFinished(webView, activity.getString(R.string.loginUrl))
        assertFalse(webView.canGoBack())
    }

    @Test
    fun appLoginFillsStoredValues() {
        Preferences(activity).putString(R.string.pref_user, "anna")
        Preferences(activity).putString(R.string.pref_password, "geheim", secure = true)
        activity.js.appLogin()
        // The values arrive as a JS array literal of quoted strings, user first, then password.
        assertEquals("appLoginValues([\"anna\", \"geheim\"])", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun bridgeOpensSettingsAndLog() {
        // nextStartedActivity takes intents off the queue, so each assertion sees the intent the
        // call just before it started.
        activity.js.openSettings()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.js.appLog()
        assertEquals(LogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickedFileReachesPage() {
        val received = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val file = Uri.parse("content://files/1")

        // true means the app took over the chooser and will answer through the callback.
        assertTrue(shadowWebView.webChromeClient.onShowFileChooser(webView, callback, params))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The result goes through onActivityResult with REQUEST_PICK_FILE to the kept uiClient,
        // which hands the data URI to the callback as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), received.single()!!.toList())

        shadowWebView.webChromeClient.onShowFileChooser(webView, callback, params)
        // A cancelled pick without data still answers the callback, with null, which becomes the
        // second entry in received.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(received[1])
    }
}
