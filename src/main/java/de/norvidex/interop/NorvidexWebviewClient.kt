package de.norvidex.interop

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import de.norvidex.R
import de.norvidex.WebviewActivity
import de.norvidex.dialogs.Dialogs
import de.norvidex.files.FilesActivity
import de.norvidex.log.e

/**
 * Links on the app's own host stay in this WebView unless they are file URLs. Links to any other
 * host are handed to an external viewer; with none installed, the link is only logged.
 */
class NorvidexWebviewClient(val activity: WebviewActivity, val webView: WebView) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url)
        // Only the host is compared, so the scheme, port and path do not affect which branch is
        // taken.
        if (uri?.host == activity.getString(R.string.host)) {
            return checkFileOpening(uri)
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.e("No app opens <$url>")
            }
            // Returning true stops the WebView from loading the foreign URL itself.
            return true
        }
    }

    /**
     * Returns true when FilesActivity takes over the URL. False lets the WebView load the page
     * normally. Both checks are plain prefix matches on the full URL string.
     */
    private fun checkFileOpening(uri: Uri) : Boolean {
        if (uri.toString().startsWith(activity.getString(R.string.filesUrl))
                || uri.toString().startsWith(activity.getString(R.string.msgFilesUrl))) {
            FilesActivity.start(activity, uri.toString())
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Any exception while parsing or clearing is swallowed, so page-finished handling never
        // throws.
        try {
            if (Uri.parse(activity.getString(R.string.loginUrl)) == Uri.parse(url)) {
                // clear webview history once the login page has loaded
                view?.clearHistory()
            }
        } catch (e: Exception) {}
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val title = activity.getString(R.string.ssl_error)
        val message = "onReceivedSslError <${error?.primaryError}>; tried loading <${error?.url}>"

        Dialogs(activity).showErrorDialog(title, message, R.string.no_retry, {}, true)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String) {
        if (isStupidNetworkChangeError(errorCode, description)) {
            // Retried silently with no dialog.
            webView.loadUrl(failingUrl)
        } else {
            val title = activity.getString(R.string.loading_error)
            val message = "onReceivedLoadError <$errorCode> <$description>; tried loading <$failingUrl>"

            // The retry action reloads the same failing URL.
            Dialogs(activity).showErrorDialog(title, message, R.string.retry, { webView.loadUrl(failingUrl) }, true)
        }
    }

    // a detected network change aborts the load with ERROR_UNKNOWN; such loads are simply retried
    private fun  isStupidNetworkChangeError(errorCode: Int, description: String?): Boolean =
            "A network change was detected." == description &&
            errorCode == WebViewClient.ERROR_UNKNOWN
}
