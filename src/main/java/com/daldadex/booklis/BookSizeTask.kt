/*
 * Gets the book's size through BooksApi on a background thread, then passes the result, possibly
 * null, to BookSizeDialog on the UI thread.
 */
package com.daldadex.booklis

import com.daldadex.booklis.api.BooksApi
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BookSizeTask(val activity: BookActivity): (AnkoAsyncContext<BookActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<BookActivity>) {
        val booksApi = BooksApi(activity)
        val bookSize: Long? = booksApi.getBookSize(activity.book_id)
        it.uiThread(BookSizeDialog(this,bookSize))
    }
}
