/*
 * Opens SubscribeActivity when the dialog button it is attached to is pressed, whichever dialog or
 * button calls it.
 */
package com.daldadex.booklis

import android.content.Intent
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

class SubscribeClickListener(private val activity: BookActivity) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        activity.startActivity(Intent(activity, SubscribeActivity::class.java))
    }
}
