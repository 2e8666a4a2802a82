/*
 * Runs on the UI thread once BookSizeTask has the book's size and asks whether to download the
 * book. A null size shows a no-network toast instead. Confirming queues the download only when the
 * book is already in the local database.
 */
package com.daldadex.booklis

import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.database.helpers.BooksBDHelper

class BookSizeDialog(private val task: BookSizeTask, private val bookSize: Long?) : (BookActivity) -> Unit {
    override fun invoke(it: BookActivity) {
        // The size lookup is over, so the progress bar shown for it goes.
        task.activity.longOpsBar.visibility = View.GONE
        // Bytes are integer-divided by 1048576 and truncated to Int, so 52428800 bytes shows as 50
        // and anything under 1048576 shows as 0.
        if (bookSize != null) {
            // Size is shown in megabytes
            MaterialDialog.Builder(task.activity)
                    .content(String.format(task.activity.getString(R.string.download_message), (bookSize / 1048576).toInt()))
                    .title(R.string.download_title)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive { _, _ ->
                        val book = BooksBDHelper(task.activity).read(task.activity.book_id)
                        // The book row is read once. When it is missing, only addToMyBooks(true)
                        // runs and the queueing steps below are skipped for this click.
                        if (book == null) task.activity.addToMyBooks(true)
                        if (book != null) {
                            BooksBDHelper(task.activity).setDownload(task.activity.book_id)
                            task.activity.startDownload()
                            task.activity.longOpsBar.visibility = View.GONE
                            task.activity.invalidateOptionsMenu()
                            task.activity.buildActivity()
                            Toast.makeText(task.activity, task.activity.getString(R.string.add_to_queue), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .show()
        } else {
            // Null size comes from BooksApi.getBookSize returning null in BookSizeTask.
            Toast.makeText(task.activity, task.activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show()
        }
    }
}
