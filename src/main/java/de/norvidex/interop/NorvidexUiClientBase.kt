/*
 * A WebChromeClient that forwards page titles to the activity and shows JavaScript alert, confirm
 * and prompt requests through Dialogs. It also bridges file uploads. A file request stores the
 * WebView's callback and launches a picker with REQUEST_PICK_FILE. handleFileUploadResult then
 * receives the picker's result code and data, hands them to the stored callback and clears it.
 * There are two callback fields because API 21 and later uses an array-of-Uri callback, while
 * older versions use a single-Uri one.
 */
package de.norvidex.interop

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import de.norvidex.WebviewActivity
import de.norvidex.dialogs.Dialogs

open class NorvidexUiClientBase(protected val activity: WebviewActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        activity.setActivityTitle(title)
    }

    /**
     * Returning true tells WebView that this client handles the dialog and will complete the
     * JsResult itself.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        Dialogs(activity).showJsAlertDialog(message, result)
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        Dialogs(activity).showJsConfirmDialog(message, result)
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        Dialogs(activity).showJsConfirmDialog(message, result)
        return true
    }

    // For Lollipop 5.0+ Devices
    private var fileUploadCallback_21: ValueCallback<Array<Uri>>? = null

    // For devices below Lollipop
    private var fileUploadCallback_19: ValueCallback<Uri>? = null

    /**
     * Any callback still pending first receives null, so the page is not left waiting. The
     * unchecked cast assumes the caller passes a Uri callback.
     */
    protected open fun openFileChooser(filePathCallback: ValueCallback<*>, acceptType: String?) {
        // Cancel a still pending callback
        fileUploadCallback_19?.onReceiveValue(null)
        fileUploadCallback_19 = filePathCallback as ValueCallback<Uri>

        // create Intent to pick any openable file
        val i = Intent(Intent.ACTION_GET_CONTENT)
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
        i.addCategory(Intent.CATEGORY_OPENABLE)
        activity.startActivityForResult(Intent.createChooser(i, "Datei auswählen"), REQUEST_PICK_FILE)
    }

    @SuppressLint("NewApi")
    override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        fileUploadCallback_21?.onReceiveValue(null)
        fileUploadCallback_21 = filePathCallback
        // createIntent builds the picker intent from the accept types and options the page
        // supplied.
        activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_PICK_FILE)
        return true
    }

    @SuppressLint("NewApi")
    fun handleFileUploadResult(resultCode: Int, data: Intent?) {
        // parseResult yields null on cancel or missing data, so the page's callback then receives
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            fileUploadCallback_21?.onReceiveValue(results)
            fileUploadCallback_21 = null
        } else {
            // A cancelled pick, or one with no data, sends null so the page's pending request
            // still ends.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val fileUri = data.data
                fileUploadCallback_19?.onReceiveValue(fileUri)
            } else {
                fileUploadCallback_19?.onReceiveValue(null)
            }
            fileUploadCallback_19 = null
        }
    }

    companion object {
        /**
         * Both picker launches use this one request code, so a single result path can recognise
         * them.
         */
        val REQUEST_PICK_FILE = 101
    }
}
