/*
 * Opens the settings screen the way the page does, through the JS interface's openSettings and the
 * activity it starts. It then checks that the rows read and write the preferences the login flow
 * uses. Text is entered by setting it and then firing the focus-loss listener, and stored values
 * are read back through Preferences directly to see what was written and how unreadable entries
 * are treated.
 */
package de.norvidex

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import de.norvidex.preferences.Preferences
import de.norvidex.settings.SettingsActivity
import de.psdev.licensesdialog.LicensesDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: WebviewActivity

    @Before
    fun launch() {
        app = Host.launch() as WebviewActivity
    }

    private fun openSettings(): SettingsActivity {
        app.js.openSettings()
        return Host.next(app)
    }

    /**
     * Rows are the items container's children in list order, and a text row's root view is the
     * EditText itself.
     */
    private fun SettingsActivity.field(index: Int) = findViewById<LinearLayout>(R.id.items).getChildAt(index) as EditText

    private fun EditText.type(text: String) {
        setText(text)
        // Saving is tied to losing focus, so the listener is called by hand with hasFocus false.
        onFocusChangeListener.onFocusChange(this, false)
    }

    @Test
    fun fieldsAreSavedAndShownAgain() {
        val settings = openSettings()
        settings.field(0).type("anna")
        settings.field(1).type("geheim")

        val stored = Preferences(app).getPreferences().getString(app.getString(R.string.pref_password), null)!!
        // The password is stored with secure = true: its raw preference value must not hold the
        // plain text, yet the second screen shows it again in the clear.
        assertFalse(stored.contains("geheim"))
        val again = openSettings()
        assertEquals("anna", again.field(0).text.toString())
        assertEquals("geheim", again.field(1).text.toString())
    }

    @Test
    fun failedWriteShowsErrorDialog() {
        // A key of the wrong length makes the password's encryption fail.
        app.getSharedPreferences("crypto", 0).edit().putString("cipher_key", "AAAA").commit()
        openSettings().field(1).type("geheim")
        // The failed write surfaces as a dialog whose only button reads no_retry.
        assertEquals(app.getString(R.string.no_retry), latestDialog().getButton(BUTTON_POSITIVE).text)
    }

    @Test
    fun checkboxDecidesLoginPrefill() {
        val checkBox = openSettings().findViewById<CheckBox>(R.id.chkBox)
        assertTrue(checkBox.isChecked)
        checkBox.performClick()
        assertFalse(Preferences(app).getBoolean(R.string.pref_prefillLogin, true))
        app.js.appLogin()
        // Once prefill is off, appLogin evaluates no script at all.
        assertNull(shadowOf(app.findViewById<android.webkit.WebView>(R.id.webView)).lastEvaluatedJavascript)
    }

    @Test
    fun licencesAndVersionRows() {
        val settings = openSettings()
        assertEquals("Norvidex Version 1.0, Build 1", settings.findViewById<TextView>(R.id.version).text.toString())
        settings.findViewById<TextView>(R.id.license).performClick()
        // Clicking the license row shows a dialog fragment, and fragment commits run on the
        // looper, so it is idled before the lookup.
        Host.idle()
        assertTrue(settings.supportFragmentManager.fragments.single() is LicensesDialogFragment)
    }

    @Test
    fun unreadableValuesAreRemovedWithToast() {
        val preferences = Preferences(app)
        preferences.editPreferences().putString(app.getString(R.string.pref_prefillLogin), "ja").commit()
        // A string stored under a boolean key cannot be read, so the default comes back with the
        // read-error toast, and the entry is removed, as checked below.
        assertTrue(preferences.getBoolean(R.string.pref_prefillLogin, true))
        assertEquals(app.getString(R.string.pref_error_read), ShadowToast.getTextOfLatestToast())

        preferences.putString(R.string.pref_password, "geheim", secure = false)
        // The plain value cannot be read as secure, so the given default comes back with a second
        // toast.
        assertEquals("", preferences.getString(R.string.pref_password, "", secure = true))
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(preferences.getPreferences().contains(app.getString(R.string.pref_prefillLogin)))
        assertFalse(preferences.getPreferences().contains(app.getString(R.string.pref_password)))
    }
}
