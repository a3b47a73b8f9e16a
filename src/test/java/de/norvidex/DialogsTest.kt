/*
 * Calls the WebView's clients directly, as the WebView would, and checks the dialogs they raise
 * and what the buttons do to the JsResult or to the page. Each test starts the launcher activity
 * afresh. latestDialog reads the newest dialog, and click idles the main looper after the press.
 */
package de.norvidex

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** JS dialogs through NorvidexUiClient, error dialogs through NorvidexWebviewClient. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private lateinit var activity: WebviewActivity
    private lateinit var webView: WebView
    /**
     * Filled by receiver; the tests expect only results confirmed with OK here and check
     * cancellations through each result's shadow.
     */
    private val confirmed = mutableListOf<JsResult>()
    private val receiver = JsResult.ResultReceiver { confirmed.add(it) }

    @Before
    fun launch() {
        activity = Host.launch() as WebviewActivity
        webView = activity.findViewById(R.id.webView)
    }

    /**
     * Read from the WebView's shadow on each use, so these are the clients the activity set in
     * onCreate.
     */
    private val uiClient get() = shadowOf(webView).webChromeClient
    private val webClient get() = shadowOf(webView).webViewClient

    @Test
    fun alertConfirmsOnOkAndCancelsWhenLeft() {
        val ok = JsResult(receiver)
        // true tells the WebView that the app shows the dialog itself.
        assertTrue(uiClient.onJsAlert(webView, null, "Hallo", ok))
        assertEquals("Hallo", latestDialog().message)
        latestDialog().click(BUTTON_POSITIVE)
        assertEquals(listOf(ok), confirmed)

        val left = JsResult(receiver)
        uiClient.onJsAlert(webView, null, "Hallo", left)
        latestDialog().cancel()
        // Dialog.cancel posts its cancel listener to the main looper, so the result is cancelled
        // only after idling.
        Host.idle()
        assertTrue(shadowOf(left).wasCancelled())
    }

    @Test
    fun confirmAndPromptConfirmOnOkAndCancelOnCancel() {
        val ok = JsResult(receiver)
        assertTrue(uiClient.onJsConfirm(webView, null, "Sicher?", ok))
        latestDialog().click(BUTTON_POSITIVE)
        val cancelled = JsResult(receiver)
        uiClient.onJsConfirm(webView, null, "Sicher?", cancelled)
        latestDialog().click(BUTTON_NEGATIVE)
        assertTrue(shadowOf(cancelled).wasCancelled())

        val prompt = JsPromptResult(receiver)
        assertTrue(uiClient.onJsPrompt(webView, null, "Name?", "x", prompt))
        assertEquals("Name?", latestDialog().message)
        latestDialog().click(BUTTON_POSITIVE)
        // The confirm answered with Cancel is not in the list, only the two results confirmed
        // through OK.
        assertEquals(listOf(ok, prompt), confirmed)
    }

    @Test
    fun loadErrorRetriesFailingUrl() {
        val failing = "https://www.norvidex.de/forum"
        webClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", failing)
        val dialog = latestDialog()
        // The positive button reads retry, and clicking it loads the failing URL again.
        assertEquals(activity.getString(R.string.retry), dialog.getButton(BUTTON_POSITIVE).text)
        dialog.click(BUTTON_POSITIVE)
        assertEquals(failing, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun networkChangeReloadsWithoutDialog() {
        val failing = "https://www.norvidex.de/forum"
        webClient.onReceivedError(webView, -1, "A network change was detected.", failing)
        // With this description no dialog is shown at all, and the failed URL is loaded again
        // straight away.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(failing, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun sslErrorShowsDialogWithoutRetry() {
        webClient.onReceivedSslError(webView, null, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://www.norvidex.de/"))
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.no_retry), dialog.getButton(BUTTON_POSITIVE).text)
        dialog.click(BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // The button only closes the dialog: the last load is still the login page from onCreate,
        // so nothing was retried.
        assertEquals(activity.getString(R.string.loginUrl), shadowOf(webView).lastLoadedUrl)
    }
}
