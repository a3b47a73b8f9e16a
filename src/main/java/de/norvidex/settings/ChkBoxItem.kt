/*
 * A checkbox settings row bound to one boolean preference. On binding it shows the label, loads
 * the stored value (or default) and saves each later toggle right away through Preferences.
 */
package de.norvidex.settings

import android.content.Context
import androidx.annotation.StringRes
import de.norvidex.R
import de.norvidex.preferences.Preferences

class ChkBoxItem(@StringRes val labelId: Int, @StringRes val settingsKey: Int, val default: Boolean, @StringRes helpTextId: Int?) :
        SettingsItem(R.layout.item_checkbox, helpTextId = helpTextId, init = { holder, context, item ->
    if (item is ChkBoxItem) {
        holder.chkBox?.setText(item.labelId)
        // The state is set before this item's listener is attached, so loading the stored value
        // does not write it back.
        holder.chkBox?.isChecked = item.getFromPrefs(context)
        holder.chkBox?.setOnCheckedChangeListener { _, value -> item.setToPrefs(context, value) }
    }
}) {

    fun getFromPrefs(context: Context) = Preferences(context).getBoolean(settingsKey, default)

    fun setToPrefs(context: Context, value: Boolean) = Preferences(context).putBoolean(settingsKey, value)
}
