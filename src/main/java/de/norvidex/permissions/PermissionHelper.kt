/*
 * Runs one runtime permission request through Permiso and turns its outcome into UI. A grant runs
 * the caller's callback, and a permanent denial shows a confirm dialog that can lead to this app's
 * system settings page through sendUserToSettings. A rationale request shows an explanation
 * dialog, which then lets Permiso continue.
 */
package de.norvidex.permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.greysonparrelli.permiso.Permiso
import de.norvidex.R
import de.norvidex.dialogs.Dialogs

class PermissionHelper(val context: Context) {

    fun requestPermission(grantedOp: (Permiso.ResultSet) -> Unit, permission: String, rationaleTextId: Int, rationalePermanentId: Int) {
        Permiso.getInstance().requestPermissions(object : Permiso.IOnPermissionResult {
            override fun onPermissionResult(resultSet: Permiso.ResultSet?) {
                // A null result set ends the callback with no dialog and no callback.
                resultSet ?: return
                when {
                    // Permanent denial is checked before the grant. An ordinary denial matches
                    // neither branch, so nothing happens.
                    resultSet.isPermissionPermanentlyDenied(permission) -> {
                        Dialogs(context).showConfirmDialog(rationalePermanentId,
                                { sendUserToSettings() }, { },
                                R.string.permission_permanently_denied_confirm, R.string.permission_permanently_denied_cancel)
                    }
                    resultSet.areAllPermissionsGranted() -> {
                        grantedOp(resultSet)
                    }
                }
            }

            override fun onRationaleRequested(callback: Permiso.IOnRationaleProvided?, vararg permissions: String?) {
                // The dialog's lambda calls onRationaleProvided, which lets Permiso continue the
                // request. A null callback makes that call a no-op.
                Dialogs(context).showExplanationDialog(rationaleTextId, { callback?.onRationaleProvided() })
            }

        }, permission)
    }

    fun sendUserToSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The "package:" URI points the details screen at this app rather than the settings list.
        intent.data = Uri.parse("package:" + context.packageName)
        intent.run {
            // NEW_TASK is needed because context may be a non-Activity Context, and Android
            // rejects startActivity from those without it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        context.startActivity(intent)
    }
}
