/*
 * Stand-in for the system WebView provider's statics (stubs/, see README), which Robolectric does
 * not have: only parseFileChooserResult does work, for WebChromeClient.FileChooserParams.parseResult.
 * install() is called where a test or the start sets up the host.
 */
package webkit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.lang.reflect.Proxy

object WebViewProviderStandIn {

    fun install() {
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            if (method.name == "parseFileChooserResult") parseFileChooserResult(args[0] as Int, args[1] as Intent?) else null
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        }
        WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }.set(null, provider)
    }

    /** RESULT_OK with data gives the data URI, or else the clip data's URIs; anything else null. */
    private fun parseFileChooserResult(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        data.data?.let { return arrayOf(it) }
        val clip = data.clipData ?: return null
        return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }
}
