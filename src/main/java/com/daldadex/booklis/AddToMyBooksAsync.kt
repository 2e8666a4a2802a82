/*
 * Puts the current book on the user's lists from a background task and then updates the book
 * screen on the UI thread. The server call and the local record both run off the main thread.
 * Every step reads activity.book with !!, so the book must already be loaded when this starts.
 */
package com.daldadex.booklis

import android.view.View
import android.widget.Button
import android.widget.Toast
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.support.UserSyncProcessing
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AddToMyBooksAsync(private val activity: BookActivity,
                                private val setDownload: Boolean,
                                private val myBookSwitcher: Button) : (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<BookActivity>) {
        activity.userApi.addBookToMustListen(activity.book!!.id)
        UserSyncProcessing(activity).addToMyBooks(activity.book!!.id)
        it.uiThread {
            // Only when setDownload is true is the book marked in BooksBDHelper before
            // startDownload runs.
            if (setDownload) {
                BooksBDHelper(activity).setDownload(activity.book_id)
                activity.startDownload()
            }
            myBookSwitcher.setText(R.string.remove_from_my_books)
            myBookSwitcher.setTextColor(activity.resources.getColor(R.color.remove_red))
            activity.book!!.from_db = true
            activity.longOpsBar.visibility = View.GONE
            Toast.makeText(activity, activity.book!!.title + " " + activity.getString(R.string.added_in_my_books), Toast.LENGTH_SHORT).show()
            // The rebuild is the last step, after from_db is set and the button is changed, so it
            // runs with the updated state.
            activity.buildActivity()
        }
    }
}
