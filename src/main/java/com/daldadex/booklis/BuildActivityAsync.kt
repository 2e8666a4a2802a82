/*
 * Loads the data for the book screen off the main thread, then fills the screen on the UI thread.
 * It reads the downloaded flag from the "DownloadedBooks" preferences, keyed by the book id as a
 * string, and then checks billing. It takes the book from the given local model if there is one,
 * otherwise from BooksApi, and fetches its tracks. The UI step then shows the content and stops
 * the refresh spinner.
 */
package com.daldadex.booklis

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.view.View
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.DownloadBooksInfo
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BuildActivityAsync(private val activity: BookActivity,
                                 private val bookDb: BookModel?) : (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<BookActivity>) {
        activity.is_book_downloaded = activity.getSharedPreferences("DownloadedBooks", MODE_PRIVATE).getBoolean(activity.book_id.toString(), false)

        activity.is_billing = BillingOps(activity).check()

        // Without billing, a book marked as downloaded has its flag cleared and its stored copy
        // removed through DownloadBooksInfo.
        if (!activity.is_billing) {
            if (activity.is_book_downloaded) {
                activity.is_book_downloaded = false
                DownloadBooksInfo.removeBook(activity, activity.book_id)
            }
        }

        // The two checks are exclusive. When bookDb is null, is_in_download_queue keeps whatever
        // value it had before.
        if (bookDb == null)
            activity.book = BooksApi(activity).getBook(activity.book_id)

        if (bookDb != null) {
            activity.book = bookDb.toDataObject()
            activity.is_in_download_queue = bookDb.download_enable
        }
        val tracks = activity.getTracks(activity.book_id)

        it.uiThread {
            // A for_patreon book lets only users whose subs_id is "patreon" or "admins" stay;
            // anyone else is sent to BasicActivity and this activity is finished.
            if (activity.book != null && activity.book!!.for_patreon && activity.subs_id != "patreon" && activity.subs_id != "admins") {
                activity.startActivity(Intent(activity, BasicActivity::class.java))
                activity.finish()
            }

            activity.setContent(activity.book, tracks)
            activity.longOpsBar.visibility = View.GONE
            activity.bookContent.visibility = View.VISIBLE
            activity.swipeToRefresh.isRefreshing = false
        }
    }
}
