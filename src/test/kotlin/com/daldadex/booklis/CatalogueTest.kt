/*
 * Robolectric tests cover the catalogue side of the app: the main screen's tabs and menu, the
 * paged and sorted book list, filters, search, the book screen and the must-listen list. In setUp
 * each test starts the Backend, sets up the host's media service binding and goes online. It then
 * opens screens with open and waits with settle, which idles the main looper and sleeps until a
 * condition holds, or throws after 60 s. Pager tabs are found among the support fragments once
 * their books load, while the my-books and profile tabs are found in contentFrame of the framework
 * fragment manager. Expected titles, ids and counts come from the Backend's catalogue.
 */
package com.daldadex.booklis

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.adapters.BooksAdapter
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.database.models.UserSavedPositionModel
import com.daldadex.booklis.fragments.BooksListFragment
import com.daldadex.booklis.fragments.ForSubscribersBooksFragment
import com.daldadex.booklis.fragments.MyBooksListFragment
import com.daldadex.booklis.fragments.UserProfileFragment
import com.daldadex.booklis.host.Host
import com.daldadex.booklis.support.SortByBooksList
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        Host.bindMediaService(app)
        Host.network(app, "WIFI")
    }

    /**
     * settle checks done before idling, so a condition that already holds returns at once. Past
     * the deadline check throws IllegalStateException "timed out" instead of returning false.
     */
    private fun settle(timeoutMs: Long = 60000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /**
     * open returns the controller rather than the activity, so a test can drive later lifecycle
     * steps such as pause().resume().
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> =
            Robolectric.buildActivity(cls, intent).setup()

    private fun openBook(id: Long): BookActivity {
        val book = open(BookActivity::class.java, Intent(app, BookActivity::class.java).putExtra("book_id", id)).get()
        // bookContent turning visible is taken as the sign that the book has loaded.
        settle { book.bookContent.visibility == View.VISIBLE }
        return book
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    private fun title(row: View) = row.findViewById<TextView>(R.id.book_title).text.toString()
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun menuItem(a: Activity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * performIdentifierAction runs the item's action as a tap would.
     */
    private fun clickMenu(a: Activity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    /**
     * The started intent is read at once, without waiting, so the start must already have
     * happened; a null fails on it.component.
     */
    private fun started(cls: Class<*>): Intent =
            shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    private fun booksList(a: BasicActivity): BooksListFragment {
        // A fragment whose books are still null has not loaded its first page, so the wait covers
        // loading as well as creation.
        settle { a.supportFragmentManager.fragments.any { it is BooksListFragment && it.books != null } }
        return a.supportFragmentManager.fragments.first { it is BooksListFragment } as BooksListFragment
    }

    /**
     * Pull-to-refresh: SwipeRefreshLayout calls its listener when the spinner's view animation ends,
     * which needs a drawing pass the host does not make, so the release is done as the layout does it.
     */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        // isRefreshing is set first so the layout is in the refreshing state a release leaves. The
        // listener is then read from the private field mListener and called, so renaming that
        // field in the library breaks this helper.
        layout.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(layout, "mListener").onRefresh()
    }

    /**
     * The server's must-listen ids for the signed-in account, read fresh on each call.
     */
    private fun mustListen() = UserApi(app).getMe()!!.must_listen_list!!.toList()

    /**
     * A book row that exists only locally. Only the id and title vary, and the cover URL is built
     * from the id.
     */
    private fun localBook(id: Long, title: String) =
            BookModel(id, 2, "", 4, "", title, "bio", "https://audiobooks.example/api/v1/book/$id/cover", 391, 3.9, "2020-02-22 12:07:00", 3)

    @Test
    fun mainScreenSwitchesTabsAndMenuOpensScreens() {
        val controller = open(BasicActivity::class.java)
        val a = controller.get()
        val pager = a.findViewById<ViewPager>(R.id.pagerMain)
        val nav = a.findViewById<BottomNavigationView>(R.id.navigation)
        // The toolbar menu is built after the screen loads, so the filter item is waited for. With
        // nothing saved, search shows and clear_filter is hidden.
        settle { menuItem(a, R.id.filter_menu)?.isVisible == true }
        assertTrue(menuItem(a, R.id.search_menu).isVisible)
        assertFalse(menuItem(a, R.id.clear_filter).isVisible)
        clickMenu(a, R.id.filter_menu)
        started(FilterBooksActivity::class.java)
        clickMenu(a, R.id.search_menu)
        started(SearchActivity::class.java)

        // The my-books tab puts MyBooksListFragment in contentFrame, hides the pager and sets the
        // toolbar title.
        nav.selectedItemId = R.id.my_books
        settle { a.fragmentManager.findFragmentById(R.id.contentFrame) is MyBooksListFragment }
        assertEquals(View.GONE, pager.visibility)
        assertEquals(a.getString(R.string.my_books), a.findViewById<Toolbar>(R.id.toolbar).title)

        nav.selectedItemId = R.id.profile
        // On the profile tab the menu offers settings and app info, and the filter item is hidden.
        settle { a.fragmentManager.findFragmentById(R.id.contentFrame) is UserProfileFragment && menuItem(a, R.id.profile_menu_settings).isVisible }
        assertFalse(menuItem(a, R.id.filter_menu).isVisible)
        clickMenu(a, R.id.profile_menu_settings)
        started(SettingsActivity::class.java)
        clickMenu(a, R.id.profile_app_info)
        started(AboutActivity::class.java)

        // Back on the first tab, the pager and the filter item return.
        nav.selectedItemId = R.id.what_listen_to
        settle { pager.visibility == View.VISIBLE && menuItem(a, R.id.filter_menu).isVisible }

        // a saved filter shows clear_filter, which clears it and reopens the main screen; offline hides search
        app.getSharedPreferences("FilterBooks", 0).edit().putString("genres_sort", "Detective").commit()
        // The resume is where the saved genre and the offline state must show in the menu:
        // clear_filter visible, search hidden. Tapping clear_filter removes genres_sort and starts
        // the main screen again.
        Host.network(app, null)
        controller.pause().resume()
        settle { menuItem(a, R.id.clear_filter).isVisible }
        assertFalse(menuItem(a, R.id.search_menu).isVisible)
        clickMenu(a, R.id.clear_filter)
        assertNull(app.getSharedPreferences("FilterBooks", 0).getString("genres_sort", null))
        started(BasicActivity::class.java)
    }

    @Test
    fun catalogueLoadsNextPageSortsAndRefreshes() {
        val a = open(BasicActivity::class.java).get()
        val list = booksList(a)
        val rv = list.bookRecyclerView
        settle { rv.childCount > 0 }
        // The first page holds 15 books, and the default order puts The Invisible Man first.
        assertEquals(15, list.books!!.size)
        assertEquals("The Invisible Man", title(rv.getChildAt(0)))

        // offline the next page fails; back online, the next scroll to the end loads it
        Host.network(app, null)
        // Offline, scrolling to the last row asks for the next page. That request fails, and the
        // list must come out of loading.
        val last = rv.adapter!!.itemCount - 1
        rv.scrollToPosition(last)
        settle { list.viewManager.findLastVisibleItemPosition() == last }
        settle { !list.loading }
        // Back online, scrolling away and then to the end again triggers the load; the 4 remaining
        // books make 19.
        Host.network(app, "WIFI")
        rv.scrollToPosition(0)
        settle { list.viewManager.findFirstVisibleItemPosition() == 0 }
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        settle { list.books!!.size == 19 }

        list.view!!.findViewById<View>(R.id.sortblock).performClick()
        val dialog = latestDialog()
        // nothing saved yet: the dialog checks 3 (created, descending); picking 1 (title, descending) re-orders
        assertEquals(3, dialog.selectedIndex)
        // Index 1 is title descending, so the first page reloads with 15 books and Twenty Thousand
        // Leagues Under the Seas first. The label under the sort block then shows the saved
        // choice's text.
        dialog.selectedIndex = 1
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        settle { list.books!!.size == 15 && rv.childCount > 0 && title(rv.getChildAt(0)) == "Twenty Thousand Leagues Under the Seas" }
        assertEquals(SortByBooksList(a).getSortText(), list.view!!.findViewById<TextView>(R.id.sortblock_sorttype).text.toString())

        // A pull-to-refresh after a second page has loaded reloads from the first page, back to 15
        // books, and ends with the spinner stopped.
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        settle { list.books!!.size == 19 }
        rv.scrollToPosition(0)
        settle { rv.childCount > 0 && title(rv.getChildAt(0)) == "Twenty Thousand Leagues Under the Seas" }
        pullToRefresh(list.swipeToRefresh)
        settle { list.books!!.size == 15 && !list.swipeToRefresh.isRefreshing }
    }

    @Test
    fun savedFilterWithoutItsListMakesNoRequest() {
        // With a genre filter saved, both list fragments must return null from
        // buildBooksRequestMap when all three arguments are null, so no book request is built.
        app.getSharedPreferences("FilterBooks", 0).edit().putString("genres_sort", "Detective").commit()
        val a = open(BasicActivity::class.java).get()
        settle { a.supportFragmentManager.fragments.any { it is ForSubscribersBooksFragment && it.books != null } }
        val subs = a.supportFragmentManager.fragments.first { it is ForSubscribersBooksFragment } as ForSubscribersBooksFragment
        // what the genre list fetch gives when it fails
        assertNull(subs.buildBooksRequestMap(null, null, null))
        assertNull(booksList(a).buildBooksRequestMap(null, null, null))
    }

    @Test
    fun booksListedWithoutTotalOpenTheirOwnBook() {
        val opened = mutableListOf<Long>()
        // The click callback records the id of the book it receives; books 7 and 2 are fetched
        // from the server.
        val adapter = BooksAdapter(app, arrayOf(BooksApi(app).getBook(7)!!, BooksApi(app).getBook(2)!!), { opened.add(it.id) })
        val holder = adapter.createViewHolder(FrameLayout(app), adapter.getItemViewType(0))
        // the first row's card, recycled onto the last row
        adapter.bindViewHolder(holder, 0)
        // One holder is bound to row 0 and then to the last row, as recycling does. The tap must
        // report book 2, bound last, not book 7.
        adapter.bindViewHolder(holder, adapter.itemCount - 1)
        holder.itemView.performClick()
        assertEquals(listOf(2L), opened)
    }

    @Test
    fun sortChoicesMapToRequestTerms() {
        // The sort_state index maps to a field and direction in pairs: 0–1 title, 2–3 created_at,
        // 4–5 updated_at, with even indexes ascending. For example, 3 gives created_at DESC, which
        // the sort dialog marks when nothing is saved.
        val expected = listOf("title" to "ASC", "title" to "DESC", "created_at" to "ASC", "created_at" to "DESC",
                "updated_at" to "ASC", "updated_at" to "DESC")
        for ((i, terms) in expected.withIndex()) {
            // Each index is saved synchronously with commit before a new SortByBooksList is made
            // from the prefs.
            app.getSharedPreferences("FilterBooks", 0).edit().putInt("sort_state", i).commit()
            val sort = SortByBooksList(app)
            assertEquals(terms, sort.getSortType() to sort.getSortMode())
        }
    }

    @Test
    fun subscribersTabListsSubscriberBooksAndOfflineShowsNoNetwork() {
        val a = open(BasicActivity::class.java).get()
        settle { a.supportFragmentManager.fragments.any { it is ForSubscribersBooksFragment && it.books != null } }
        val subs = a.supportFragmentManager.fragments.first { it is ForSubscribersBooksFragment } as ForSubscribersBooksFragment
        // The subscribers tab lists six titles, compared as a set so their order does not matter.
        assertEquals(setOf("The Mysterious Island", "The War of the Worlds", "A Study in Scarlet", "The Hound of the Baskervilles",
                "Emma", "Treasure Island"), subs.books!!.map { it.title }.toSet())

        // A new main screen opened offline must show no_network in the book list's notification
        // text. The wait returns false until that fragment exists.
        Host.network(app, null)
        val offline = open(BasicActivity::class.java).get()
        lateinit var list: BooksListFragment
        settle {
            list = offline.supportFragmentManager.fragments.firstOrNull { it is BooksListFragment } as? BooksListFragment ?: return@settle false
            list.view?.findViewById<TextView>(R.id.notifTextView)?.visibility == View.VISIBLE
        }
        assertEquals(a.getString(R.string.no_network), list.view!!.findViewById<TextView>(R.id.notifTextView).text.toString())
    }

    /** Opens the dialog of [area], taps the row [name] (ticks or unticks it) and closes the dialog. */
    private fun pick(f: FilterBooksActivity, area: Int, name: String) {
        // The area's click listener is waited for before tapping. The dialog's rows must be laid
        // out before one is found by its md_title text, and first throws if no row matches.
        val v = f.findViewById<View>(area)
        settle { v.hasOnClickListeners() }
        v.performClick()
        val dialog = latestDialog()
        settle { dialog.recyclerView.childCount > 0 && !dialog.recyclerView.isLayoutRequested }
        rows(dialog.recyclerView).first { it.findViewById<TextView>(R.id.md_title).text.toString() == name }.performClick()
        // Dismissing closes the dialog without an action button, so the tap alone is expected to
        // save the choice.
        dialog.dismiss()
    }

    @Test
    fun filterChoicesNarrowTheCatalogue() {
        val f = open(FilterBooksActivity::class.java).get()
        pick(f, R.id.genres_area, "Detective")
        pick(f, R.id.authors_area, "Arthur Conan Doyle")
        pick(f, R.id.readers_area, "Oleg Ivanov")
        // The genre shows in its area and the author is saved under authors_sort. Applying
        // finishes the filter screen and starts the main screen, whose list is then only The Hound
        // of the Baskervilles, with clear_filter shown.
        assertEquals("Detective", text(f, R.id.genres_text))
        assertEquals("Arthur Conan Doyle", app.getSharedPreferences("FilterBooks", 0).getString("authors_sort", null))
        settle { menuItem(f, R.id.apply_filter) != null }
        clickMenu(f, R.id.apply_filter)
        assertTrue(f.isFinishing)
        // The main screen is opened from the very intent the filter screen started.
        val main = open(BasicActivity::class.java, started(BasicActivity::class.java)).get()
        val list = booksList(main)
        assertEquals(listOf("The Hound of the Baskervilles"), list.books!!.map { it.title })
        settle { menuItem(main, R.id.clear_filter)?.isVisible == true }
    }

    @Test
    fun reopenedFilterDialogShowsWhatIsSavedNow() {
        val saved = open(FilterBooksActivity::class.java).get()
        pick(saved, R.id.genres_area, "Detective")
        // The first screen saves Detective and Fairy tales. The second screen's dialog opens with
        // those ticked, so tapping them unticks them, and Classics is left as the only saved genre
        // and the area text.
        pick(saved, R.id.genres_area, "Fairy tales")
        val f = open(FilterBooksActivity::class.java).get()
        pick(f, R.id.genres_area, "Detective")
        pick(f, R.id.genres_area, "Fairy tales")
        pick(f, R.id.genres_area, "Classics")
        assertEquals("Classics", app.getSharedPreferences("FilterBooks", 0).getString("genres_sort", null))
        assertEquals("Classics", text(f, R.id.genres_text))
    }

    @Test
    fun searchListsMatchesAfterDelayAndOpensBook() {
        val s = open(SearchActivity::class.java).get()
        val input = s.findViewById<EditText>(R.id.search_input)
        val list = s.findViewById<RecyclerView>(R.id.MainBooksRecycle)
        // the host's part: Robolectric's getCurrentFocus answers only what it is told, a device the focused field
        shadowOf(s).setCurrentFocus(s.window.decorView.findFocus())
        // An input connection on the field lets text go in as a keyboard commits it, one character
        // per call, so each letter reaches the field's listeners as a separate change.
        val keyboard = input.onCreateInputConnection(EditorInfo())
        // typed one letter at a time, as a keyboard does
        "Trea".forEach { keyboard.commitText(it.toString(), 1) }
        // Results appear after the search delay. "Trea" matches only Treasure Island, whose row
        // opens book 19.
        settle { list.childCount > 0 }
        assertEquals(listOf("Treasure Island"), rows(list).map { title(it) })
        list.getChildAt(0).performClick()
        assertEquals(19L, started(BookActivity::class.java).getLongExtra("book_id", 0))

        // Clearing the field brings back the placeholder, and "Qxz" must match nothing and show
        // the no-results view.
        input.setText("")
        settle { s.findViewById<View>(R.id.searchPlaceholder).visibility == View.VISIBLE }
        "Qxz".forEach { keyboard.commitText(it.toString(), 1) }
        settle { s.findViewById<View>(R.id.searchNoResults).visibility == View.VISIBLE }
    }

    @Test
    fun bookScreenShowsBookDescriptionPositionAndCover() {
        val b = openBook(7)
        assertEquals("The Invisible Man", text(b, R.id.bookActivity_book_title))
        // The running time reads as hours:minutes:seconds.
        assertEquals("0:06:31", text(b, R.id.bookActivity_time_data))
        assertEquals("H. G. Wells", text(b, R.id.bookActivity_author_data))
        assertEquals("Oleg Ivanov", text(b, R.id.bookActivity_reader_data))
        assertEquals("3", text(b, R.id.bookActivity_book_chapters))
        // The chapter count text and the number of chapter rows both give 3.
        assertEquals(3, b.findViewById<ViewGroup>(R.id.BookChapters).childCount)
        assertEquals(b.getString(R.string.start_listening), text(b, R.id.bookActivity_start_continue_list))

        val bio = b.findViewById<TextView>(R.id.bookActivity_description)
        // The open-full link expands the description to WRAP_CONTENT and switches to the hide
        // text. Tapping the description itself collapses it to book_activity_description_height.
        b.findViewById<View>(R.id.bookActivity_open_full_desc).performClick()
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bio.layoutParams.height)
        assertEquals(b.getString(R.string.hide_full_book_description), text(b, R.id.bookActivity_open_full_desc))
        bio.performClick()
        assertEquals(b.resources.getDimension(R.dimen.book_activity_description_height).toInt(), bio.layoutParams.height)
        assertEquals(b.getString(R.string.view_full_book_description), text(b, R.id.bookActivity_open_full_desc))

        // a position saved meanwhile shows on pull-to-refresh
        UserSavedPositionDBHelper(app).insert(UserSavedPositionModel(7, 1, 40, "2026-01-01 10:00:00", 40))
        pullToRefresh(b.swipeToRefresh)
        settle { text(b, R.id.bookActivity_start_continue_list) == b.getString(R.string.continue_listening) }

        // The cover opens the image viewer titled with the book's name, which then loads the
        // image.
        b.findViewById<View>(R.id.bookActivity_book_cover).performClick()
        val image = open(ImageViewerActivity::class.java, started(ImageViewerActivity::class.java)).get()
        assertEquals("The Invisible Man", image.supportActionBar!!.title)
        settle { image.findViewById<ImageView>(R.id.mBigImage).drawable != null }
    }

    @Test
    fun subscriberBookForFreeUserOffersSubscription() {
        val b = openBook(19)
        // Book 19 is for subscribers, so it shows the indicator. For this free account, starting
        // it opens a dialog whose positive button leads to the subscribe screen.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.subs_indicator).visibility)
        b.findViewById<View>(R.id.bookActivity_start_continue_list).performClick()
        val dialog = latestDialog()
        assertEquals(b.getString(R.string.newbooks_only_for_subs), dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        started(SubscribeActivity::class.java)
    }

    @Test
    fun myBooksAddAndRemoveKeepServerAndDatabaseInStep() {
        // Adding to my books needs a signed-in account, so the fixed account logs in first.
        assertTrue(UserApi(app).auth("test.listener@audiobooks.example", "Listen-4-Tests"))
        val b = openBook(7)
        val button = b.findViewById<TextView>(R.id.bookActivity_add_remove_mybooks)
        button.performClick()
        // Adding stores the book locally and puts it on the server's list. The button text and
        // bookContent turning visible mark the end of the update.
        settle { button.text.toString() == b.getString(R.string.remove_from_my_books) && b.bookContent.visibility == View.VISIBLE }
        assertEquals("The Invisible Man", BooksBDHelper(app).read(7)!!.title)
        assertTrue(7L in mustListen())

        button.performClick()
        // Removing asks first. Confirming drops the local row and the server entry and turns the
        // button back to add.
        val dialog = latestDialog()
        assertEquals(b.getString(R.string.agree_to_remove_in_my_books), dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        settle { button.text.toString() == b.getString(R.string.add_to_my_books) && b.bookContent.visibility == View.VISIBLE }
        assertNull(BooksBDHelper(app).read(7))
        assertFalse(7L in mustListen())
    }

    @Test
    fun freeUserIsLimitedToThreeBooksAndOfflineAddIsRefused() {
        // Three local books fill the free account's limit, so adding a fourth online opens the
        // max_3 dialog. Offline, the same tap shows the no_network toast.
        for ((id, title) in listOf(1L to "One", 2L to "Two", 4L to "Four")) BooksBDHelper(app).insert(localBook(id, title))
        val b = openBook(7)
        val button = b.findViewById<View>(R.id.bookActivity_add_remove_mybooks)
        button.performClick()
        assertEquals(b.getString(R.string.max_3_mybooks_in_free), latestDialog().contentView!!.text.toString())
        Host.network(app, null)
        button.performClick()
        assertEquals(b.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun myBooksTabShowsDownloadStateAndOpensBook() {
        BooksBDHelper(app).insert(localBook(7, "The Invisible Man"))
        BooksBDHelper(app).insert(localBook(2, "Around the World in Eighty Days"))
        // Book 2 is marked for download in the database, and book 7 is recorded as downloaded in
        // DownloadedBooks prefs under its id as text. Their rows show the queue icon and the
        // downloaded icon.
        BooksBDHelper(app).setDownload(2)
        app.getSharedPreferences("DownloadedBooks", 0).edit().putBoolean("7", true).commit()
        val a = open(BasicActivity::class.java).get()
        a.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.my_books
        lateinit var list: RecyclerView
        settle {
            list = a.fragmentManager.findFragmentById(R.id.contentFrame)?.view?.findViewById(R.id.BooksRecycle) ?: return@settle false
            list.childCount == 2
        }
        // Rows are matched by title, since their order is not asserted.
        val byTitle = rows(list).associateBy { title(it) }
        val downloaded = byTitle.getValue("The Invisible Man").findViewById<ImageView>(R.id.downloadedIndicator)
        val queued = byTitle.getValue("Around the World in Eighty Days").findViewById<ImageView>(R.id.downloadedIndicator)
        assertEquals(View.VISIBLE, downloaded.visibility)
        assertEquals(View.VISIBLE, queued.visibility)
        assertEquals(R.drawable.ic_downloaded_indicator, shadowOf(downloaded.drawable).createdFromResId)
        assertEquals(R.drawable.ic_download_queue_indicator, shadowOf(queued.drawable).createdFromResId)
        // Tapping a row opens its book, passing the id as book_id.
        byTitle.getValue("Around the World in Eighty Days").performClick()
        assertEquals(2L, started(BookActivity::class.java).getLongExtra("book_id", 0))
    }
}
