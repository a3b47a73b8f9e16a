/*
 * Shows a remote file, given as a URL, in a zoomable image view and offers to download it.
 * onCreate reads the URL from the start intent, or finishes at once if it is missing. It then
 * starts loading the image and derives a title from the URL path for the toolbar and task. If
 * loading fails, the spinner hides and a download container appears. Its button and the download
 * menu item both request write-storage permission before passing the URL and title to
 * DownloadManager.
 */
package de.norvidex.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.norvidex.HelperActivity
import de.norvidex.R
import de.norvidex.permissions.PermissionHelper
import uk.co.senab.photoview.PhotoView
import java.net.URI

class FilesActivity : HelperActivity() {

    private lateinit var progressSpinner: ProgressBar
    private lateinit var downloadButton: Button
    private lateinit var downloadContainer: ViewGroup
    /**
     * Stays null until resolveTitle runs. Each branch there assigns a non-null value.
     */
    private var title: String? = null
    private lateinit var uri: URI
    private lateinit var photoView: PhotoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_file)
        progressSpinner = findViewById(R.id.progress)
        photoView = findViewById(R.id.photo)
        downloadContainer = findViewById(R.id.fileDownload_container)
        downloadButton = findViewById(R.id.fileDownload)
        downloadButton.setOnClickListener { download() }

        // Without EXTRA_URI the activity finishes and returns early, so no title is resolved and
        // the toolbar is not set.
        if (intent != null && intent.hasExtra(EXTRA_URI)) {
            uri = URI.create(intent.getStringExtra(EXTRA_URI))
            processUri()
        } else {
            finish()
            return
        }

        // Runs after the image load has started. By this point title is non-null for the toolbar
        // and task title.
        resolveTitle()
        val toolbarTitle = title ?: getString(R.string.label_files)
        setToolbar(toolbarTitle)
        setTaskTitle(title)
    }

    /**
     * The leading slash makes element 0 of the split path empty, so element 1 is the first path
     * segment. For example, "/msgfiles/a/report.pdf" splits into ["", "msgfiles", "a",
     * "report.pdf"], which gives the title "report.pdf". Any other first segment besides
     * "msgfiles" or "files" gives the fallback literal.
     */
    private fun resolveTitle() {
        if (title != null) return
        val splittedPath = uri.path?.split("/")
        val fileName = splittedPath?.last()
        val host = splittedPath?.get(1)
        val isMessage = "msgfiles" == host
        val isForum = "files" == host
        when {
            isMessage -> title = fileName ?: "unbekannt"
            // For "files" paths, the first 33 characters of the last segment are dropped and the
            // rest becomes the title.
            isForum -> title = fileName?.substring(33) ?: "unbekannt"
            else -> title = "unbekannt"
        }
    }

    private fun download() {
        PermissionHelper(this)
                .requestPermission(
                        { DownloadManager(this).download(uri.toString(), title ?: "unbekannt") },
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.download_permission_rationale,
                        R.string.download_permission_permanently_denied
                )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_download) {
            download()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_files, menu)
        return true
    }

    /**
     * On success only the spinner hides. A load error goes to onError, which also reveals the
     * download option.
     */
    private fun processUri() {
        Picasso.get()
                .load(uri.toString())
                .into(photoView, object : Callback {
                    override fun onSuccess() {
                        progressSpinner.visibility = View.GONE
                    }

                    override fun onError(e: java.lang.Exception) {
                        onError()
                    }
                })
    }

    /**
     * Shows the download container in place of the progress spinner. The image failed to load, so
     * downloading is the remaining way to get the file.
     */
    fun onError() {
        progressSpinner.visibility = View.GONE
        downloadContainer.visibility = View.VISIBLE
    }

    companion object {
        const val EXTRA_URI = "uri"

        /**
         * Builds the intent that carries the URL under EXTRA_URI, which onCreate requires.
         */
        @JvmStatic
        fun getStartIntent(context: Context, url: String): Intent {
            return Intent(context, FilesActivity::class.java).apply {
                putExtra(EXTRA_URI, url)
            }
        }

        @JvmStatic
        fun start(context: Context, url: String) {
            context.startActivity(getStartIntent(context, url))
        }
    }
}
