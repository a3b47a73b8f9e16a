/*
 * Binds a text input row to one string preference. Binding sets the hint, tags the view with its
 * item, picks a password input type when secure, and fills in the stored value; focus changes then
 * write the text back. getFromPrefs and setToPrefs share settingsKey and the secure flag, so reads
 * and writes hit one entry.
 */
package de.norvidex.settings

import android.content.Context
import android.text.InputType
import android.util.Log
import android.view.View
import de.norvidex.R
import de.norvidex.dialogs.Dialogs
import de.norvidex.log.e
import de.norvidex.preferences.Preferences
import kotlin.math.min

class TextFieldItem(val hintId: Int, val settingsKey: Int, val secure: Boolean, val errorOperation: () -> Unit) :
    SettingsItem(R.layout.item_textfield, bind = { holder, context, item ->
        if (item is TextFieldItem) {
            holder.txt?.run {
                setHint(item.hintId)
                tag = item
                inputType = if (item.secure) {
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                } else {
                    InputType.TYPE_CLASS_TEXT
                }
                setText(item.getFromPrefs(context = context))
                // Both gaining and losing focus trigger a write, since the listener ignores the
                // focus flag.
                onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                    try {
                        item.setToPrefs(context = context, value = holder.txt!!.text?.toString())
                    } catch (e: Throwable) {
                        e.e("Error writing preferences")
                        // Show at most the first lines of the stack trace in the dialog
                        val lines = Log.getStackTraceString(e).lines()
                        Dialogs(context).showErrorDialog(
                            context.getString(R.string.pref_error_write),
                            "\n\n" + lines.subList(0, min(lines.lastIndex, 10)).joinToString("\n"),
                            R.string.no_retry,
                            errorOperation,
                            true
                        )
                    }
                }
            }
        }
    }) {

    fun getFromPrefs(context: Context) = Preferences(context).getString(
        keyId = settingsKey,
        defValue = "",
        secure = secure
    )

    fun setToPrefs(context: Context, value: String?) {
        Preferences(context).putString(keyId = settingsKey, value = value, secure = secure)
    }

}
