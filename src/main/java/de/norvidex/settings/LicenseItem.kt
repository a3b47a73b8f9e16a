/*
 * A settings row whose click opens a licenses dialog. The dialog lists the notices parsed from the
 * raw licenses resource, a hand-added Conceal notice and the app's own license, styled with the
 * app's dialog theme.
 */
package de.norvidex.settings

import androidx.appcompat.app.AppCompatActivity
import de.norvidex.R
import de.norvidex.licenses.ConcealLicense
import de.psdev.licensesdialog.LicensesDialogFragment
import de.psdev.licensesdialog.NoticesXmlParser
import de.psdev.licensesdialog.model.Notice

class LicenseItem : SettingsItem(R.layout.item_license, init = { holder, context, _ ->
    if (context is AppCompatActivity)
        holder.license?.setOnClickListener {
            LicensesDialogFragment.Builder(context).run {
                // The resource is parsed again on every click, so edits to the raw file need no
                // other change.
                val notices = NoticesXmlParser.parse(context.resources.openRawResource(R.raw.licenses))
                notices.addNotice(Notice("Conceal", "http://facebook.github.io/conceal/", "Copyright (c) 2014, Facebook, Inc. All rights reserved.", ConcealLicense()))
                setNotices(notices)
                setShowFullLicenseText(false)
                setIncludeOwnLicense(true)
                setThemeResourceId(R.style.Norvidex_Dialog)
                setDividerColorRes(R.color.tint)
                // Shown with a null fragment tag.
                build().show(context.supportFragmentManager, null)
            }
        }
})
