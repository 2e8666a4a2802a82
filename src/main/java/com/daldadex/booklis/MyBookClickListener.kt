/*
 * Handles taps on the "my books" toggle of a book screen, deciding between refusing, removing or
 * adding the book. It first requires a network connection. It then sends non-subscribers to a
 * subscription dialog when the book is subscriber-only or three books are already saved. A book
 * already in the database goes through a confirm dialog: the API delete runs in the background,
 * then the UI thread resets local records, the switcher label, the activity's download flags and
 * the "DownloadedBooks" preference entry.
 */
package com.daldadex.booklis

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.NetworkConn

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class MyBookClickListener(private val activity: BookActivity, private val book: Book,
                                   myBookSwitcherOuter: TextView) : View.OnClickListener {
    /**
     * Holds the TextView whose text and colour flip back to "add" once removal completes.
     */
    private val myBookSwitcher: TextView = myBookSwitcherOuter

    override fun onClick(view: View) {
        val conn = NetworkConn.netStatus(activity)
        // A status of "unknown" is treated as offline, and nothing else runs.
        if (conn == "unknown") {
            (Toast.makeText(activity, activity.getString(R.string.no_network), Toast.LENGTH_SHORT)).show()
            return
        }
        // Books already saved (from_db) skip both subscriber checks, so a non-subscriber can
        // always remove a book.
        if (!activity.is_billing && book.for_subscribers && !book.from_db) {
            MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.newbooks_only_for_subs))
                    .positiveText(activity.getString(R.string.profile_subscriptions))
                    .negativeText(activity.getString(R.string.no))
                    .onPositive(SubscribeClickListener(activity)).show()
            return
        }
        // The free limit counts rows in the local books table, e.g. 3 saved books means a fourth
        // add shows the limit dialog instead.
        if (!activity.is_billing && BooksBDHelper(activity).count() >= 3 && !book.from_db) {
            MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.max_3_mybooks_in_free))
                    .positiveText(activity.getString(R.string.profile_subscriptions))
                    .negativeText(activity.getString(R.string.no))
                    .onPositive(SubscribeClickListener(activity)).show()
        } else if (book.from_db) {
            MaterialDialog.Builder(activity).content(R.string.agree_to_remove_in_my_books)
                    .positiveText(R.string.yes).negativeText(R.string.no)
                    .onPositive { _, _ ->
                        activity.longOpsBar.visibility = View.VISIBLE
                        // The API delete runs off the main thread; all view and state changes wait
                        // for uiThread. A delete that throws leaves the book saved, hides the
                        // progress bar and tells the user.
                        activity.doAsync {
                            try {
                                activity.userApi.delBookToMustListen(book.id)
                            } catch (e: Exception) {
                                uiThread {
                                    activity.longOpsBar.visibility = View.GONE
                                    (Toast.makeText(activity, activity.getString(R.string.connection_error), Toast.LENGTH_SHORT)).show()
                                }
                                return@doAsync
                            }
                            uiThread {
                                UserSyncProcessing(activity).deleteFromMyBooks(book.id)
                                myBookSwitcher.setText(R.string.add_to_my_books)
                                myBookSwitcher.setTextColor(activity.resources.getColor(R.color.blue_link))
                                // These flags are cleared before buildActivity so the rebuilt
                                // screen and options menu show the book as not saved and not
                                // downloaded.
                                book.from_db = false
                                activity.is_book_downloaded = false
                                activity.is_in_download_queue = 0

                                activity.invalidateOptionsMenu()
                                activity.buildActivity()


                                (activity.findViewById<ImageView>(R.id.downloadedIndicator))
                                        .setVisibility(View.GONE)

                                // Hides the progress bar that was shown when the user confirmed
                                // removal.
                                activity.longOpsBar.visibility = View.GONE

                                (activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE))
                                        .edit().remove(book.id.toString()).apply()

                                (Toast.makeText(activity,
                                        book.title + " " + activity.getString(R.string.removed_from_my_books),
                                        Toast.LENGTH_SHORT)).show()
                            }
                        }
                    }.show()
        } else if (!book.from_db)
            // Reached only for unsaved books that passed both limits, since the saved case is
            // handled above.
            activity.addToMyBooks()
    }
}
