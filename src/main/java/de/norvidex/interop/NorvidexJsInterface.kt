/*
 * Exposes methods that JavaScript in the web page can call on the hosting WebView activity. Each
 * method is marked @JavascriptInterface and hands its work to runOnUiThread inside a try block. A
 * caught exception is passed to the error extension with its message. Posting to the UI thread is
 * needed because WebView invokes interface methods on a background thread, while starting
 * activities and touching views belong on the main thread.
 */
package de.norvidex.interop

import android.webkit.JavascriptInterface
import de.norvidex.WebviewActivity
import de.norvidex.log.LogActivity
import de.norvidex.log.error
import de.norvidex.settings.SettingsActivity

/**
 * Javascript-to-Java Schnittstelle
 */
class NorvidexJsInterface(val activity: WebviewActivity) {
    private fun executeSafeOnUi(operation: () -> Unit) {
        try {
            activity.runOnUiThread { operation() }
        } catch (e: Exception) {
            e.error(e.message)
        }
    }

    private fun executeSafe(operation: () -> Unit) {
        try {
            operation()
        } catch (e: Exception) {
            e.error(e.message)
        }
    }

    /**
     * Füllt die Login-Felder der Seite vor.
     */
    @JavascriptInterface
    fun appLogin() {
        executeSafeOnUi { activity.prefillLoginValues() }
    }

    @JavascriptInterface
    fun openSettings() {
        executeSafeOnUi { SettingsActivity.start(activity) }
    }

    @JavascriptInterface
    fun appLog() {
        executeSafeOnUi { LogActivity.start(activity) }
    }
}
