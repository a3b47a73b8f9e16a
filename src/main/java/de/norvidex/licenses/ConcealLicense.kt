/*
 * Supplies a License for the licenses dialog library with a fixed name and URL, reading both the
 * summary and the full text from one raw resource, so either view shows identical text.
 */
package de.norvidex.licenses

import android.content.Context
import de.norvidex.R
import de.psdev.licensesdialog.licenses.License

class ConcealLicense : License() {
    override fun readSummaryTextFromResources(context: Context?): String {
        return getContent(context, R.raw.conceallicense)
    }

    override fun getName(): String {
        return "Conceal License"
    }

    override fun readFullTextFromResources(context: Context?): String {
        return getContent(context, R.raw.conceallicense)
    }

    override fun getVersion(): String {
        return ""
    }

    override fun getUrl(): String {
        return "http://facebook.github.io/conceal/"
    }
}
