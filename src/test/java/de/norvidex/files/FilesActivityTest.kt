/*
 * Runs FilesActivity against a small HTTP server on the loopback address, so Picasso really loads
 * over the network. Paths ending in .png get a tiny image and every other path gets a 404, which
 * lets a test choose between a shown image and a failed load that offers the download. The
 * download tests drive the permission flow by hand: click, let the request be made, answer it
 * through onRequestPermissionsResult, then fill in and confirm the name dialog and read the
 * enqueued request from DownloadManager's shadow.
 */
package de.norvidex.files

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import de.norvidex.Host
import de.norvidex.R
import de.norvidex.click
import de.norvidex.latestDialog
import de.norvidex.message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FilesActivityTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serveImages() {
        // A 4 by 4 RGB image encoded as PNG; its byte count is sent as the fixed content length.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system pick a free port, and the real one is read from server.address
        // below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path.endsWith(".png")
            // A length of -1 sends the 404 with no body, so only close follows.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.write(png)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Host.setUp registers Picasso's content provider; open goes through Host.start, not
        // Host.launch, so it is called here instead.
        Host.setUp()
    }

    @After
    fun stop() = server.stop(0)

    private fun open(path: String): FilesActivity =
        Host.start(FilesActivity.getStartIntent(RuntimeEnvironment.getApplication(), base + path))

    /**
     * Waits for the progress view to be gone. Each round moves the main looper's clock on by 50 ms
     * and sleeps 50 ms of real time for Picasso's threads, for at most 100 rounds, about 5 s.
     * After that it returns without failing, and the test goes on with whatever is shown.
     */
    private fun FilesActivity.awaitLoad() {
        val progress = findViewById<View>(R.id.progress)
        // Picasso decodes on its own threads and batches its results on the host's clock.
        for (i in 1..100) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (progress.visibility == View.GONE) return
            Thread.sleep(50)
        }
    }

    /**
     * The two tests below show that the container is hidden after a loaded image and visible after
     * a failed load.
     */
    private fun FilesActivity.downloadVisible() = findViewById<View>(R.id.fileDownload_container).visibility == View.VISIBLE

    @Test
    fun showsImageWithFileNameAsTitle() {
        val activity = open("/msgfiles/bild.png")
        activity.awaitLoad()
        assertEquals("bild.png", activity.supportActionBar!!.title)
        assertTrue(activity.findViewById<uk.co.senab.photoview.PhotoView>(R.id.photo).drawable != null)
        assertFalse(activity.downloadVisible())
    }

    @Test
    fun forumFileTitleStartsAtIndex33AndFailedLoadOffersDownload() {
        // The title is what follows the 32-character prefix and its underscore, 33 characters in
        // all. The server answers .pdf with a 404, so loading fails and the download is offered.
        val activity = open("/files/0123456789abcdef0123456789abcdef_plan.pdf")
        activity.awaitLoad()
        assertEquals("plan.pdf", activity.supportActionBar!!.title)
        assertTrue(activity.downloadVisible())
    }

    @Test
    fun withoutUriFinishes() {
        val activity = Host.start<FilesActivity>(Intent(RuntimeEnvironment.getApplication(), FilesActivity::class.java))
        // Without a URI in the intent, the activity finishes during setup.
        assertTrue(activity.isFinishing)
    }

    private fun answerPermission(activity: Activity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // Granting in the application's shadow makes later permission checks pass, while a denial
        // only answers the pending request.
        if (result == PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // HelperActivity forwards this result to Permiso, as the system would after the user
        // answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        Host.idle()
    }

    private fun downloadWithName(name: String): DownloadManager.Request {
        val field = (latestDialog().findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText)
        field.setText(name)
        latestDialog().click(BUTTON_POSITIVE)
        val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        // Reads the newest request, the one the dialog just enqueued.
        return downloads.getRequest(downloads.requestCount - 1L)
    }

    @Test
    fun menuDownloadAsksPermissionThenNameAndEnqueues() {
        val activity = open("/msgfiles/bild.png")
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(R.id.item_download))
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(activity, PERMISSION_GRANTED)

        val request = shadowOf(downloadWithName("urlaub.png"))
        assertEquals(Uri.parse("$base/msgfiles/bild.png"), request.uri)
        assertEquals("urlaub.png", request.title)
        // The file goes into the public Download folder under the typed name.
        assertTrue(request.destination.toString().endsWith("/Download/urlaub.png"))

        // The permission is already granted, so the button leads straight to the name dialog.
        // There an empty name falls back to the URL's file name.
        activity.findViewById<View>(R.id.fileDownload).performClick()
        assertEquals("bild.png", shadowOf(downloadWithName("")).title)
    }

    private fun clickDownloadWithRationale(activity: Activity, rationale: Boolean) {
        // Set before the click, so the flow sees this answer when it decides whether to explain
        // before asking.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale)
        activity.findViewById<View>(R.id.fileDownload).performClick()
        Host.idle()
    }

    @Test
    fun rationaleIsExplainedThenRequestGoesOn() {
        val activity = open("/msgfiles/a.png")
        clickDownloadWithRationale(activity, true)
        assertEquals(activity.getString(R.string.download_permission_rationale), latestDialog().message)
        latestDialog().click(BUTTON_POSITIVE)
        answerPermission(activity, PERMISSION_GRANTED)
        assertEquals("a.png", shadowOf(downloadWithName("")).title)
    }

    @Test
    fun deniedPermissionDoesNothing() {
        val activity = open("/msgfiles/a.png")
        clickDownloadWithRationale(activity, false)
        // Rationale false before and true after the denial means the user just said no and can be
        // asked again, so no dialog follows.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        answerPermission(activity, PERMISSION_DENIED)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun permanentlyDeniedOffersAppSettings() {
        val activity = open("/msgfiles/a.png")
        clickDownloadWithRationale(activity, false)
        // Rationale false both before and after the denial is taken as a permanent denial, and the
        // dialog offers the app's page in the system settings.
        answerPermission(activity, PERMISSION_DENIED)
        assertEquals(activity.getString(R.string.download_permission_permanently_denied), latestDialog().message)
        latestDialog().click(BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:de.norvidex"), settings.data)
    }
}
