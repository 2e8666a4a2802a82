/*
 * Shows a paged list of books requested with the for_subscribers flag, loading pages in the
 * background and appending more as the user scrolls to the end. onCreateView binds the views and
 * pull-to-refresh, then initBooksList sets up the sort control and calls loadBooksList for page 1.
 * Both that first load and the scroll listener fetch the genre, author and reader lists so that
 * buildBooksRequestMap can turn saved filter names into ids before BooksApi is asked for a page.
 * They share page, last_page, total_books, loading and books. The scroll position is saved in
 * onPause, restored in onResume and dropped in onDestroy.
 */
package com.daldadex.booklis.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.BookActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.adapters.BooksAdapter
import com.daldadex.booklis.api.AuthorsApi
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.GenresApi
import com.daldadex.booklis.api.ReadersApi
import com.daldadex.booklis.objects.authors.AuthorItem
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Books
import com.daldadex.booklis.objects.genres.Genre
import com.daldadex.booklis.objects.readers.ReaderItem
import com.daldadex.booklis.support.SortByBooksList
import com.daldadex.booklis.utils.AuthorToId
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.GenreToId
import com.daldadex.booklis.utils.NetworkConn
import com.daldadex.booklis.utils.ReaderToId

import java.io.File

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ForSubscribersBooksFragment : Fragment() {
 private lateinit var bookRecyclerView : RecyclerView
 private lateinit var viewManager : LinearLayoutManager
 private var filter_set = false
 private lateinit var loadOpsBar : ProgressBar
 private lateinit var swipeToRefresh : SwipeRefreshLayout
 private lateinit var sortBlock : RelativeLayout
 private lateinit var notifyTextView : TextView
 /**
  * Guard for loadBooksList: while true, a call does nothing; only pull-to-refresh and a sort
  * change clear it.
  */
 private var loaded_books_list = false
 /**
  * Last page requested, starting at 1; the scroll listener raises it before each fetch and lowers
  * it again if the fetch fails.
  */
 var page = 1
 /**
  * Holds 5 only until the first response replaces it with the server's last_page.
  */
 var last_page = 5
 private var per_page = 15
 var container : ViewGroup? = null
 /**
  * Total reported by the server; paging stops once the loaded item count passes it.
  */
 var total_books : Long = 0
 /**
  * True while a fetch is pending, so scroll events do not start a second request for the same
  * page.
  */
 var loading = false
 /**
  * Every page loaded so far, joined in order.
  */
 var books : Array<Book>? = null
 private var frg: View? = null
 override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup?, savedInstanceState: Bundle?): View {
  frg = inflater.inflate(R.layout.fragment_books_list, null)
  this.container = mcontainer
  // Without a parent container nothing is bound and no list is loaded.
  if (this.container == null){
   return frg!!
  }

  bookRecyclerView = frg!!.findViewById(R.id.MainBooksRecycle)
  viewManager = LinearLayoutManager(this.container!!.context)
  sortBlock = frg!!.findViewById(R.id.sortblock)
  notifyTextView = frg!!.findViewById(R.id.notifTextView)
  // The layout's root view is the pull-to-refresh container
  swipeToRefresh = frg as SwipeRefreshLayout
  loadOpsBar = frg!!.findViewById(R.id.longOpsBar)
  // Clearing the guard first is what lets loadBooksList run again.
  swipeToRefresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
   override fun onRefresh() {
    loaded_books_list = false
    // Drop the HTTP cache so the list is fetched again
    File("${container!!.context.cacheDir}/okhttp").deleteRecursively()
    loadBooksList()
   }
  })

  initBooksList()
  return frg!!
 }

 /**
  * Shows the current sort in the sort block, opens the sort dialog on tap, then starts the first
  * load.
  */
 private fun initBooksList(){
  bookRecyclerView.setHasFixedSize(false)
  bookRecyclerView.layoutManager = viewManager
  sortBlock.findViewById<TextView>(R.id.sortblock_sorttype).text = SortByBooksList(container!!.context).getSortText()
  sortBlock.setOnClickListener(object: View.OnClickListener {
   override fun onClick(view: View?) {
    SortByBooksList(container!!.context).showDialog(object: MaterialDialog.ListCallbackSingleChoice{
     override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
      // The saved sort index defaults to 3, as in SortByBooksList; the list reloads only when a
      // different index is picked.
      if (container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getInt("sort_state", 3) != which){
       container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit().putInt("sort_state", which).apply()
       invalidateSort()
      }
      return true
     }
    })
   }
  })
  loadBooksList()
 }

 /**
  * Called after a new sort index is saved; relabels the block and forces a reload from page 1.
  */
 internal fun invalidateSort(){
  sortBlock.findViewById<TextView>(R.id.sortblock_sorttype).text = SortByBooksList(container!!.context).getSortText()
  loaded_books_list = false
  loadBooksList()
 }

 /**
  * Full reload from page 1. A network status of "unknown" shows the no-network message instead of
  * fetching. The guard is set at the end on either path, so repeated calls do nothing until
  * refresh or a sort change.
  */
 private fun loadBooksList() {
  if (!loaded_books_list) {
   page = 1
   total_books = 0
   loading = true
   if (NetworkConn.netStatus(container!!.context)!="unknown") {
    if (!swipeToRefresh.isRefreshing) {
     loadOpsBar.visibility = View.VISIBLE
    }
    notifyTextView.visibility = View.GONE
    bookRecyclerView.visibility = View.GONE
    // All three lookup lists are fetched on every load because buildBooksRequestMap needs them to
    // map saved names to ids.
    doAsync {
     val api = BooksApi(container!!.context)
     val genres = GenresApi(container!!.context).getGenres()
     val authorsList = AuthorsApi(container!!.context).getAuthorsList()
     val readersList = ReadersApi(container!!.context).getReadersList()
     // When the map is null no request is made; booksData stays null and the old list is only
     // shown again.
     val booksData = buildBooksRequestMap(genres, authorsList, readersList)?.let { api.getBooks(it) }
     uiThread {
      if (booksData != null) {
       books = booksData.data
       total_books = booksData.total
       last_page = booksData.last_page
       // A new adapter replaces the old one, since page was reset to 1 and books holds only this
       // page.
       val adapter = BooksAdapter(container!!.context, books!!, { it -> bookClicked(it) }, total_books)
       bookRecyclerView.adapter = adapter
       // The scroll listener of an earlier full reload is replaced, not added to.
       bookRecyclerView.clearOnScrollListeners()
       bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
       loading = false
      }
      bookRecyclerView.visibility = View.VISIBLE
      loadOpsBar.visibility = View.GONE
      swipeToRefresh.isRefreshing = false
     }
    }
   } else {
    bookRecyclerView.visibility = View.GONE
    notifyTextView.setText(R.string.no_network)
    notifyTextView.visibility = View.VISIBLE
    loadOpsBar.visibility = View.GONE
    swipeToRefresh.isRefreshing = false
   }
   loaded_books_list = true
  }
 }

 /**
  * Null when a saved filter's names cannot be turned into ids because that list could not be
  * fetched; the caller then makes no request.
  */
 internal fun buildBooksRequestMap(originGenres : ArrayList<Genre>?, originAuthors : ArrayList<AuthorItem>?, originReaders : ArrayList<ReaderItem>?) : Map<String, String>? {

  // Builds the query: base parameters plus an optional comma-joined id list for each saved filter.
  val sortList = SortByBooksList(container!!.context)

  // page and per_page are read from the fields as they are now, so the caller must set page first.
  var bookParams: MutableMap<String, String> =
          mutableMapOf("for_subscribers" to "1", "billed" to BillingOps(container!!.context).getBooksReqBilledParam(),
                  "page" to page.toString(), "per_page" to per_page.toString(), "sort" to sortList.getSortMode()!!, "sort_by" to sortList.getSortType()!!)

  var genresSort = container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("genres_sort", null)

  // A missing or empty saved filter adds no key. Otherwise, if saved names "A, B" map to ids 3 and
  // 7, the request gets "3,7".
  if (genresSort != null && genresSort.isNotEmpty()) {
   var genresIds: MutableList<String> = arrayListOf()
   // If the genre list could not be fetched it is null here, and no map is built.
   genresSort.split(", ").forEach { it ->
    genresIds.add(GenreToId.genreToId(it, originGenres ?: return null).toString())
   }

   bookParams.put("genres", genresIds.joinToString(","))
   filter_set = true
  }

  var authorsSort = container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("authors_sort", null)

  if (authorsSort != null && authorsSort.isNotEmpty()) {
   var authorsIds: MutableList<String> = arrayListOf()
   authorsSort.split(", ").forEach { it ->
    authorsIds.add(AuthorToId.authorToId(it, originAuthors ?: return null).toString())
   }

   bookParams.put("authors", authorsIds.joinToString(","))
   filter_set = true
  }

  var readersSort = container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getString("readers_sort", null)

  if (readersSort != null && readersSort.isNotEmpty()) {
   var readersIds: MutableList<String> = arrayListOf()
   readersSort.split(", ").forEach { it ->
    readersIds.add(ReaderToId.readerToId(it, originReaders ?: return null).toString())
   }

   bookParams.put("readers", readersIds.joinToString(","))
   filter_set = true
  }

  return bookParams
 }

 /**
  * Opens BookActivity with the tapped book's id as the "book_id" extra.
  */
 internal fun bookClicked(book: Book) {
  val intent = Intent(container!!.context, BookActivity::class.java)
  intent.putExtra("book_id", book.id)
  startActivity(intent)
 }

 /**
  * Loads the next page when the last item comes into view.
  */
 internal fun setRecycleScrollListener() : RecyclerView.OnScrollListener {
  return object: RecyclerView.OnScrollListener() {
   override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
    super.onScrolled(recyclerView, dx, dy)

    val visibleItemCount =  viewManager.childCount
    val totalItemCount    = viewManager.itemCount
    val firstVisibleItemPosition = viewManager.findFirstVisibleItemPosition()


    // The end is reached when the first visible index plus the visible count covers every item;
    // for example, with 15 items, first visible 10 and 5 visible, 10 + 5 >= 15 triggers a fetch.
    if (!loading && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)) {
     // No fetch once the loaded items exceed the server total or page has reached last_page; for
     // example, page 5 with last_page 5 stops.
     if (totalItemCount <= total_books && page < last_page) {
      loading = true
      var booksData: Books? = null
      doAsync {
       // The page number is bumped before the request map is built, so the request asks for the
       // next page; a fetch that returns null takes it back.
       page++
       val api = BooksApi(container!!.context)
       // When offline, booksData stays null, and the ui block below takes the page number back.
       if (NetworkConn.netStatus(container!!.context)!="unknown"){
        val genres = GenresApi(container!!.context).getGenres()
        val authorsList = AuthorsApi(container!!.context).getAuthorsList()
        val readersList = ReadersApi(container!!.context).getReadersList()
        booksData = buildBooksRequestMap(genres, authorsList, readersList)?.let { api.getBooks(it) }
       }

       uiThread {
        if (booksData != null){
         // The new page is added after the earlier ones, and swapAdapter with false keeps the
         // existing views rather than recycling them all.
         books=books!! + booksData!!.data
         total_books = booksData!!.total
         last_page = booksData!!.last_page
         val adapter = BooksAdapter(container!!.context, books!!, { it -> bookClicked(it) }, total_books)
         bookRecyclerView.swapAdapter(adapter, false)
         loading = false
        } else {
         // The failed page is asked for again on the next scroll to the end.
         page--
         loading = false
        }
       }
      }
     }
    }

   }
  }
 }

 override fun onPause() {
  super.onPause()

  // Saved so the list can reopen at the same item; this can be RecyclerView.NO_POSITION when no
  // item is fully visible.
  val mCurrentPosition = (bookRecyclerView.layoutManager as LinearLayoutManager)
         .findFirstCompletelyVisibleItemPosition()

  container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
          .putInt("main_books_list_position", mCurrentPosition).apply()
 }

 override fun onResume() {
  super.onResume()

  // With no saved value the list starts at position 0.
  var lastPosition = container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
          .getInt("main_books_list_position", 0)

  (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(lastPosition)
 }

 override fun onDestroy() {
  super.onDestroy()

  // Removing the key means a new instance of this fragment opens at the top, not at the old
  // position.
  container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
          .remove("main_books_list_position").apply()
 }

}
