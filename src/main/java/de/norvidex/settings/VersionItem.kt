/*
 * Shows the app name with the installed package's versionName and versionCode, read from
 * PackageManager on every bind.
 */
package de.norvidex.settings

import de.norvidex.R

class VersionItem() :
    SettingsItem(R.layout.item_version, bind = { holder, context, _ ->
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        holder.version?.text = context.getString(R.string.appName) + " Version " + (
                packageInfo.versionName + ", Build " + packageInfo.versionCode)
    }) {
}
