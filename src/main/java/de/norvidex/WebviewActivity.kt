/*
 * Shows the site in a WebView opened on its login page, and links the page with native code
 * through a JS interface, a chrome client that is kept and a web client. onCreate sets the
 * lateinit webView and uiClient, so every other method needs it to have run first. A file chooser
 * started by the chrome client answers through onActivityResult, which passes the answer back to
 * that same client. Back presses step through the WebView's history before they leave the screen.
 */
package de.norvidex

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import de.norvidex.interop.NorvidexJsInterface
import de.norvidex.interop.NorvidexUiClient
import de.norvidex.interop.NorvidexUiClientBase
import de.norvidex.interop.NorvidexWebviewClient
import de.norvidex.interop.toJsArray
import de.norvidex.preferences.Preferences

/**
 * The app's start: the site in a WebView, opened on its login page.
 */
class WebviewActivity : HelperActivity() {

    private lateinit var webView: WebView
    // Kept, since the file chooser's result goes back through it.
    private lateinit var uiClient: NorvidexUiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)
        webView = findViewById(R.id.webView)
        // Without JavaScript, neither the page's calls into the JS_INTERFACE object nor the
        // appLoginValues call below would run.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = NorvidexWebviewClient(this, webView)
        uiClient = NorvidexUiClient(this)
        webView.webChromeClient = uiClient
        webView.addJavascriptInterface(NorvidexJsInterface(this), JS_INTERFACE)

        webView.loadUrl(getString(R.string.loginUrl))
    }

    fun setActivityTitle(title: String?) {
        setToolbar(title ?: getString(R.string.appName))
    }

    /**
     * Hands the stored user name and password to the page, which fills its login fields, unless
     * the settings turned that off.
     */
    fun prefillLoginValues() {
        val preferences = Preferences(this)
        // A missing setting counts as true, so prefill is on until the checkbox is cleared.
        if (!preferences.getBoolean(R.string.pref_prefillLogin, true)) return

        val values = arrayListOf(
            preferences.getString(R.string.pref_user, ""),
            preferences.getString(R.string.pref_password, "", secure = true)
        )
        // The two values become a JS array literal: with user anna and password geheim the page
        // runs appLoginValues(["anna", "geheim"]).
        webView.evaluateJavascript("appLoginValues(${values.toJsArray()})", null)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == NorvidexUiClientBase.REQUEST_PICK_FILE) {
            uiClient.handleFileUploadResult(resultCode, data)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        const val JS_INTERFACE = "Norvidex"
    }
}
