/*
 * Starts file downloads through the platform download service and asks the user for a file name
 * first when none is given. Calling download without a title opens a dialog. Its OK button calls
 * download again with a title, so every enqueued request carries one. That title becomes both the
 * notification title and the file name in the public Downloads folder.
 */
package de.norvidex.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import de.norvidex.R

class DownloadManager(var context: Context) {
    /**
     * A null title only opens the naming dialog, and nothing is enqueued yet. A non-null title
     * builds and enqueues the request at once.
     */
    fun download(url: String, suggestedFileName: String, title: String? = null) {
        if (title == null) {
            showDownloadDialog(url, suggestedFileName)
        } else {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            val uri = Uri.parse(url)
            val request = android.app.DownloadManager.Request(uri)
            // The two network flags are OR-ed into one bitmask, so either Wi-Fi or mobile data may
            // carry the download.
            request.setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI or android.app.DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(true)
            request.setTitle(title)
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDescription(context.getString(R.string.download_notification_title))
            request.allowScanningByMediaScanner()

            // The title doubles as the file name. For example, "report.pdf" is saved as report.pdf
            // directly under the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title)
            downloadManager.enqueue(request)
        }
    }

    private fun showDownloadDialog(url: String, hint: String) {
        val editText = EditText(context)
        editText.hint = hint

        val padding =
            context.resources.getDimensionPixelSize(R.dimen.ui_padding)

        AlertDialog.Builder(context)
            .setTitle(R.string.download_chooseName)
            .setView(editText, padding, 0, padding, 0)
            .setPositiveButton(android.R.string.ok) {_, _ ->
                if ((editText.text?.length ?: 0) == 0) {
                    // An empty field falls back to the hint, which is the suggested name. For
                    // example, with hint "report.pdf" and no input, the call is download(url,
                    // "report.pdf", "report.pdf").
                    download(url, hint, hint)
                } else {
                    download(url, hint, editText.text.toString())
                }
            }
            .show()
    }
}
