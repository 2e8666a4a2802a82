/*
 * Clears a book's downloaded state when the dialog button is pressed. The database flag and
 * download info are cleared on a background thread. Then, on the UI thread, the in-memory flag and
 * the "DownloadedBooks" preference entry are dropped and the screen is rebuilt.
 */
package com.daldadex.booklis

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.utils.DownloadBooksInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class RemoveDownloadClickListener(private val activity: BookActivity) : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        activity.longOpsBar.visibility = View.VISIBLE
        activity.doAsync {
            BooksBDHelper(activity).unsetDownload(activity.book_id)
            DownloadBooksInfo.removeBook(activity, activity.book_id)
            uiThread {
                activity.is_book_downloaded = false
                // PlayClickListener reads this same key, so later plays no longer treat the book
                // as stored offline.
                with(activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit()) {
                    remove(activity.book_id.toString())
                    apply()
                }
                activity.invalidateOptionsMenu()
                activity.buildActivity()
                activity.findViewById<ImageView>(R.id.downloadedIndicator).visibility = View.GONE
            }
        }
    }
}
