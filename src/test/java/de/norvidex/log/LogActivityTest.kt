/*
 * Opens the log screen the way the page does, after passing a unique marker to i. It checks the
 * shown text, copying that text to the clipboard and saving it into the public Downloads folder.
 * Menu items are selected through a RoboMenu that the activity fills itself. Saving grants the
 * storage permission first, so the name dialog comes up at once.
 */
package de.norvidex.log

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Environment
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import de.norvidex.Host
import de.norvidex.R
import de.norvidex.WebviewActivity
import de.norvidex.click
import de.norvidex.js
import de.norvidex.latestDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    private lateinit var activity: LogActivity
    private lateinit var log: String
    /**
     * nanoTime keeps the marker unique, so a line from another run cannot satisfy the check.
     */
    private val marker = "Marker ${System.nanoTime()}"
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun openLog() {
        val app = Host.launch() as WebviewActivity
        marker.i()
        app.js.appLog()
        activity = Host.next(app)
        // The text is read once here, and each test compares against this snapshot.
        log = activity.findViewById<TextView>(R.id.text).text.toString()
    }

    private fun select(itemId: Int) {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(itemId))
        // Idling lets the dialog or toast from the item show before the test looks for it.
        Host.idle()
    }

    private fun saveAs(name: String) {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        select(R.id.item_saveToDisk)
        (latestDialog().findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText(name)
        latestDialog().click(BUTTON_POSITIVE)
    }

    @Test
    fun showsWhatTheAppLogged() {
        assertTrue(log.contains("I/Norvidex: $marker"))
    }

    @Test
    fun copyPutsLogOnClipboard() {
        select(R.id.item_copy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.log_clipboard_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWritesNamedFileIntoDownloads() {
        // The folder is created first so that the save has a place to write.
        downloads.mkdirs()
        saveAs("fehler.txt")
        assertEquals(log, File(downloads, "fehler.txt").readText())
        assertEquals(activity.getString(R.string.log_save_success), ShadowToast.getTextOfLatestToast())

        // An empty name falls back to a generated name with a timestamp. The single check below
        // needs the folder to hold only the two saved files.
        saveAs("")
        val saved = downloads.list()!!.single { it != "fehler.txt" }
        assertTrue(saved, saved.matches(Regex("Norvidex-Log-\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.txt")))
    }

    @Test
    fun failedSaveShowsErrorToast() {
        downloads.mkdirs()
        // The named subfolder does not exist, so the write fails and the error toast shows.
        saveAs("fehlt/fehler.txt")
        assertEquals(activity.getString(R.string.log_save_error), ShadowToast.getTextOfLatestToast())
    }
}
