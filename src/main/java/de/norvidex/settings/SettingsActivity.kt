/*
 * Builds the settings screen by turning a fixed list of rows into views, in list order, inside the
 * items container. It also titles both the toolbar and the recent-apps entry, and start opens the
 * screen from any context.
 */
package de.norvidex.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import de.norvidex.HelperActivity
import de.norvidex.R

class SettingsActivity : HelperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        setToolbar(getString(R.string.label_settings))
        setTaskTitle(getString(R.string.label_settings))

        // After the write-error dialog there is nothing more to do.
        val items = listOf(
            TextFieldItem(R.string.settings_user, R.string.pref_user, false) {},
            TextFieldItem(R.string.settings_password, R.string.pref_password, true) {},
            ChkBoxItem(R.string.settings_prefillLogin, R.string.pref_prefillLogin, true, R.string.settings_prefillLogin_help),
            LicenseItem(),
            VersionItem()
        )
        val container: LinearLayout = findViewById(R.id.items)
        // The list order is the order on screen: the tests reach the user and password fields as
        // the first and second child.
        items.forEach { container.addView(it.createView(this, container)) }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
