/*
 * Shows a logcat dump in a text view and lets the user copy it to the clipboard or save it as a
 * file in the public Downloads folder. The log is read once in onCreate, and both menu actions
 * work from that displayed snapshot rather than a fresh dump. Saving goes through a permission
 * request, then a name dialog whose timestamped hint doubles as the default name.
 */
package de.norvidex.log

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import de.norvidex.HelperActivity
import de.norvidex.R
import de.norvidex.permissions.PermissionHelper
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date

class LogActivity : HelperActivity() {

    private lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_log)

        text = findViewById(R.id.text)

        setToolbar(getString(R.string.label_log))
        setTaskTitle(getString(R.string.label_log))

        // Must run after text is bound, since readLog writes into it.
        readLog()
    }

    /**
     * Only the two log items are handled here and return true; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_saveToDisk -> {
                download()
                return true
            }
            R.id.item_copy -> {
                copy()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_log, menu)
        return true
    }

    private fun download() {
        // The name dialog opens only from the callback given to PermissionHelper; the two string
        // ids are its rationale and permanently-denied messages.
        PermissionHelper(this).requestPermission(
                {
                    // The default name has the form Norvidex-Log-yyyy-MM-dd-HH-mm-ss.txt in local
                    // time, so successive saves rarely collide.
                    showDownloadDialog(
                            "Norvidex-Log-" +
                                    SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date(System.currentTimeMillis())) +
                                    ".txt"
                    )
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.download_permission_rationale, R.string.download_permission_permanently_denied
        )
    }

    private fun showDownloadDialog(hint: String) {
        val editText = EditText(this)

        editText.hint = hint

        // The dimension is converted to pixels because setView takes pixel padding, applied here
        // to the left and right only.
        val paddingPx = resources.getDimensionPixelSize(R.dimen.ui_padding)

        AlertDialog.Builder(this)
                .setTitle(R.string.download_chooseName)
                .setView(editText, paddingPx, 0, paddingPx, 0)
                .setPositiveButton(android.R.string.ok, { _, _ ->
                    if ((editText.text?.length ?: 0) == 0)
                        // An empty field, such as OK pressed without typing, saves under the
                        // timestamped hint; a typed name is used as-is, with no extension added.
                        saveToDisk(hint)
                    else
                        saveToDisk(editText.text.toString())
                })
                .show()
    }

    private fun saveToDisk(title: String) {
        try {
            val downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // FileOutputStream truncates an existing file, so saving under a name already in
            // Downloads replaces that file.
            val logFile = File(downloadDirectory, title)
            val os = FileOutputStream(logFile)
            val osw = OutputStreamWriter(os)

            // use closes the writer, which flushes it, and closes it too when the write fails.
            osw.use { it.write(text.text.toString()) }

            Toast.makeText(this, R.string.log_save_success, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.e("Error saving log")
            Toast.makeText(this, R.string.log_save_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun copy() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val data = ClipData.newPlainText(getString(R.string.log_clipboard_label), text.text)

        clipboard.setPrimaryClip(data)
        Toast.makeText(this, R.string.log_clipboard_copied, Toast.LENGTH_SHORT).show()
    }

    private fun readLog() {
        try {
            // logcat -d dumps the current buffer and exits, so the read loop ends at end of stream
            // instead of blocking.
            val process = Runtime.getRuntime().exec("logcat -d")
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            var line = reader.readLine()
            val log = ArrayList<String>()

            while (line != null) {
                log.add(line)
                line = reader.readLine()
            }

            reader.close()

            text.text = log.joinToString("\n")
        } catch (e: Exception) {
            // On failure the view stays empty, so copy and save then act on an empty text.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * JvmStatic lets Java callers write LogActivity.start without going through Companion.
         */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(getStartIntent(context))
        }

        @JvmStatic
        fun getStartIntent(context: Context): Intent = Intent(context, LogActivity::class.java)
    }
}
