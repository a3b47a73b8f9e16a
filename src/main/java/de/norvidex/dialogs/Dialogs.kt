/*
 * Builds AlertDialogs on the given context. Two of them bridge a page's JS alert and confirm to
 * its JsResult, and the others run callbacks from their buttons. Each method shows its dialog at
 * once and returns, and results arrive later through the button and cancel listeners.
 */
package de.norvidex.dialogs

import android.content.Context
import android.webkit.JsResult
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The app's dialogs. A JS dialog left without OK cancels its result, so the page never waits.
 */
class Dialogs(val context: Context) {

    /**
     * Both the OK button and the cancel listener act only when result is non-null, so a null
     * result just shows the message.
     */
    fun showJsAlertDialog(message: String?, result: JsResult?) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
            .setOnCancelListener { result?.cancel() }
            .show()
    }

    fun showJsConfirmDialog(message: String?, result: JsResult?) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
    }

    /**
     * With cancelable false, neither back nor a touch outside closes the dialog, so its one
     * button, which runs operation, is the only way out.
     */
    fun showErrorDialog(title: String, message: String, @StringRes buttonTextId: Int, operation: () -> Unit, cancelable: Boolean) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(buttonTextId) { _, _ -> operation() }
            .show()
    }

    /**
     * Leaving this dialog by back or a touch outside runs neither callback.
     */
    fun showConfirmDialog(@StringRes messageId: Int, confirmOp: () -> Unit, cancelOp: () -> Unit,
                          @StringRes confirmTextId: Int, @StringRes cancelTextId: Int) {
        AlertDialog.Builder(context)
            .setMessage(messageId)
            .setPositiveButton(confirmTextId) { _, _ -> confirmOp() }
            .setNegativeButton(cancelTextId) { _, _ -> cancelOp() }
            .show()
    }

    fun showExplanationDialog(@StringRes textId: Int, operation: () -> Unit) {
        AlertDialog.Builder(context)
            .setMessage(textId)
            .setPositiveButton(android.R.string.ok) { _, _ -> operation() }
            .show()
    }
}
