package de.norvidex.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import de.norvidex.R

/**
 * One row of the settings screen, inflated from layout. init and bind both run when the row is
 * set up; the holder's views are null where the layout does not have them.
 */
open class SettingsItem(
    @LayoutRes val layout: Int,
    @StringRes val helpTextId: Int? = null,
    val init: (holder: ViewHolder, context: Context, item: SettingsItem) -> Unit = { _, _, _ -> },
    val bind: (holder: ViewHolder, context: Context, item: SettingsItem) -> Unit = { _, _, _ -> }
) {

    class ViewHolder(view: View) {
        val chkBox: CheckBox? = view.findViewById(R.id.chkBox)
        val license: View? = view.findViewById(R.id.license)
        val txt: EditText? = view.findViewById(R.id.txt)
        val version: TextView? = view.findViewById(R.id.version)
        val help: TextView? = view.findViewById(R.id.help)
    }

    fun createView(context: Context, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        val holder = ViewHolder(view)
        helpTextId?.let {
            holder.help?.setText(it)
            holder.help?.visibility = View.VISIBLE
        }
        init(holder, context, this)
        bind(holder, context, this)
        return view
    }
}
