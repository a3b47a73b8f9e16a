package de.norvidex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import de.norvidex.interop.NorvidexJsInterface
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import webkit.WebViewProviderStandIn

/**
 * What the device does for the app under Robolectric: sets up its providers and starts its
 * activities.
 */
object Host {
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        WebViewProviderStandIn.install()
    }

    /** Starts the manifest's launcher activity, as the system's launcher does. */
    fun launch(): Activity {
        setUp()
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Starts the activity that the given one started last. */
    fun <T : Activity> next(activity: Activity): T = start(shadowOf(activity).nextStartedActivity)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The JS interface that the page calls. */
val WebviewActivity.js
    get() = shadowOf(findViewById<WebView>(R.id.webView)).getJavascriptInterface(WebviewActivity.JS_INTERFACE) as NorvidexJsInterface

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    Host.idle()
}
