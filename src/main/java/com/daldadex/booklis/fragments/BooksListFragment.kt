/*
 * Shows a paged list of books in a RecyclerView inside a pull-to-refresh layout, with a sort
 * selector and saved filters. onCreateView binds the views and calls initBooksList, which wires
 * the sort dialog and starts loadBooksList. That fetches the genre, author and reader lists on a
 * background thread, builds a request map from saved sort and filter preferences, and loads page
 * 1. A scroll listener then appends later pages. The fields page, loading, total_books, last_page
 * and loaded_books_list are shared by both paths, and the list position is saved on pause and
 * restored on resume.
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

class BooksListFragment : Fragment() {
    /**
     * Every row loaded so far: page 1 from a full reload, then each later page appended. A full
     * reload replaces it.
     */
    var books: Array<Book>? = null

    /**
     * The parent passed to onCreateView; every context lookup in this class goes through it.
     */
    var container: ViewGroup? = null
    lateinit var bookRecyclerView: RecyclerView
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var loadOpsBar: ProgressBar
    private lateinit var notifyTextView: TextView
    private lateinit var sortBlock: RelativeLayout

    /**
     * Total count reported by the server. The scroll listener stops asking for pages once the
     * adapter holds more rows than this.
     */
    var total_books: Long = 0
    /**
     * The page last requested. A full reload resets it to 1, and each extra page raises it by one.
     */
    var page: Int = 1
    /**
     * True while a request is in flight, so scroll events do not start a second one.
     */
    var loading: Boolean = false
    /**
     * Highest page the server reports. The starting value only matters until the first response
     * arrives.
     */
    var last_page: Int = 5
    private var per_page: Int = 15
    private var filter_set = false
    private var frg: View? = null
    /**
     * While true, loadBooksList does nothing. Pull-to-refresh and a sort change clear it to force
     * a reload.
     */
    private var loaded_books_list = false

    lateinit var viewManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, mcontainer: ViewGroup?, savedInstanceState: Bundle?): View? {
        frg = inflater.inflate(R.layout.fragment_books_list, null)

        container = mcontainer;
        // With no parent, the inflated view is returned unbound: the lateinit views stay unset and
        // initBooksList never runs.
        container ?: return frg;


        bookRecyclerView = frg!!.findViewById(R.id.MainBooksRecycle)
        viewManager = LinearLayoutManager(container!!.context)
        sortBlock = frg!!.findViewById(R.id.sortblock)
        notifyTextView = frg!!.findViewById(R.id.notifTextView)

        // The layout's root view is itself the SwipeRefreshLayout, and this cast depends on that.
        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg!!.findViewById(R.id.longOpsBar)

        swipeToRefresh.setOnRefreshListener({
            // The guard must be cleared first, or loadBooksList would return at once and the
            // refresh indicator would keep spinning.
            loaded_books_list = false;
            //Clear the okhttp cache directory
            File("${container!!.context.cacheDir}/okhttp").deleteRecursively()

            loadBooksList();
        })

        initBooksList();
        return frg!!
    }

    private fun initBooksList(){
        bookRecyclerView.setHasFixedSize(false)
        bookRecyclerView.layoutManager = viewManager;
        //Draw sortblock items
        val sortBlockText = sortBlock.findViewById<TextView>(R.id.sortblock_sorttype)
        // The label shows the sort that is currently saved.
        sortBlockText.text = SortByBooksList(container!!.context).getSortText();

        sortBlock.setOnClickListener {
            SortByBooksList(container!!.context).showDialog(object : MaterialDialog.ListCallbackSingleChoice {
                override fun onSelection(dialog: MaterialDialog?, itemView: View?, which: Int, text: CharSequence?): Boolean {
                    // The saved sort_state defaults to 3. Picking the choice that is already
                    // active writes nothing and starts no reload.
                    if(container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).getInt("sort_state", 3) != which){
                        container!!.context.getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit()
                                .putInt("sort_state", which).apply()
                        invalidateSort();
                    }
                    return true
                }
            });
        }

        //Make request
        loadBooksList();
    }

    /**
     * Updates the sort label and forces a reload from page 1 by clearing the guard.
     */
    internal fun invalidateSort(){
        val sortBlockText = sortBlock.findViewById<TextView>(R.id.sortblock_sorttype)
        sortBlockText.text = SortByBooksList(container!!.context).getSortText();
        loaded_books_list = false;
        loadBooksList();
    }

    /**
     * Resets paging to page 1 and marks a load as in flight. When online, it fetches the three
     * lookup lists in the background, because saved filter names must be mapped to ids before the
     * books request. The UI thread then installs a fresh adapter and scroll listener.
     */
    private fun loadBooksList(){
        if(loaded_books_list)
            return;

        page = 1;
        total_books = 0;
        loading = true;

        // A network status of "unknown" counts as offline, and the no_network message is shown
        // instead of the list.
        if(NetworkConn.netStatus(container!!.context) != "unknown"){
            // The progress bar is shown only when the pull-to-refresh indicator is not already
            // showing.
            if(!swipeToRefresh.isRefreshing){
                loadOpsBar.visibility = View.VISIBLE
            }
            notifyTextView.visibility = View.GONE
            bookRecyclerView.visibility = View.GONE
            //Long IO operation
            doAsync {
                val booksApi = BooksApi(container!!.context)
                var ganresArray = GenresApi(container!!.context).getGenres()
                var authorsArray = AuthorsApi(container!!.context).getAuthorsList()
                var readersArray = ReadersApi(container!!.context).getReadersList()
                // When buildBooksRequestMap returns null, no books request is made and data stays
                // null.
                val data: Books? = buildBooksRequestMap(ganresArray, authorsArray, readersArray)?.let { booksApi.getBooks(it) }

                //UI operation
                uiThread {

                    // On null data the list is shown again with its previous adapter. loading
                    // stays true, so the earlier scroll listener fetches no more pages until a
                    // load succeeds.
                    if(data !=null) {

                        books = data!!.data;
                        total_books = data!!.total;
                        last_page = data!!.last_page;

                        // The adapter also receives total_books.
                        val viewAdapter: BooksAdapter = BooksAdapter(
                                container!!.context,
                                books!!,
                                { book -> bookClicked(book) },
                                total_books
                        )

                        bookRecyclerView.adapter = viewAdapter
                        // The scroll listener of an earlier load is replaced, not added to.
                        bookRecyclerView.clearOnScrollListeners()
                        bookRecyclerView.addOnScrollListener(setRecycleScrollListener())
                        loading = false;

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
        // This is set right away, before the background work finishes, and also in the offline
        // branch. Retrying after going offline therefore needs a refresh or a sort change.
        loaded_books_list = true
    }

    /**
     * Builds the query for the current page. Saved filters are stored as names joined by ", ", and
     * each is mapped to an id and sent as a comma-joined list. For example, "A, B" becomes "3,7"
     * if those are the ids. Null when a saved filter's list could not be fetched, so no request
     * is made.
     */
    internal fun buildBooksRequestMap(originGenres: ArrayList<Genre>?, originAuthors: ArrayList<AuthorItem>?, originReaders: ArrayList<ReaderItem>?): Map<String,String>?{

        val sortObj = SortByBooksList(container!!.context)

        // page is read as it stands now. The scroll listener raises it before calling here, so the
        // same builder serves both the first page and later ones.
        var requestParams = mutableMapOf<String, String>(
                "billed" to BillingOps(container!!.context).getBooksReqBilledParam(),
                "page" to page.toString(),
                "per_page" to per_page.toString(),
                "sort" to sortObj.getSortMode()!!,
                "sort_by" to sortObj.getSortType()!!
        );

        //Add filters
        val filter_genres_string = container!!.context
                .getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
                .getString("genres_sort", null);
        // A missing or empty value adds no genre filter. Names are split on ", " exactly, so a
        // saved "A,B" stays one name.
        if(filter_genres_string != null && filter_genres_string.length > 0) {
            val genres_names_array = filter_genres_string.split(", ");
            var genres_id_array = ArrayList<String>();
            for (genre_name in genres_names_array) {
                // A genres list that could not be fetched gives no map at all.
                genres_id_array.add(GenreToId.genreToId(genre_name, originGenres ?: return null).toString());
            }
            requestParams.put("genres", genres_id_array.joinToString(separator = ","));
            filter_set = true;
        }

        val filter_authors_string = container!!.context
                .getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
                .getString("authors_sort", null);
        if(filter_authors_string != null && filter_authors_string.length > 0) {
            val authors_names_array = filter_authors_string.split(", ");
            var authors_id_array = ArrayList<String>();
            for (author_name in authors_names_array) {
                // As with genres, an author filter whose list could not be fetched makes the whole
                // map null.
                authors_id_array.add(AuthorToId.authorToId(author_name, originAuthors ?: return null).toString());
            }
            requestParams.put("authors", authors_id_array.joinToString(separator = ","));

            filter_set = true;
        }

        val filter_readers_string = container!!.context
                .getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
                .getString("readers_sort", null);
        if(filter_readers_string != null && filter_readers_string.length > 0) {
            val readers_names_array = filter_readers_string.split(", ");
            var readers_id_array = ArrayList<String>();
            for (reader_name in readers_names_array) {
                // As with genres, a reader filter whose list could not be fetched makes the whole
                // map null.
                readers_id_array.add(ReaderToId.readerToId(reader_name, originReaders ?: return null).toString());
            }
            requestParams.put("readers", readers_id_array.joinToString(separator = ","));

            filter_set = true;
        }
        return requestParams;
    }

    /**
     * Opens BookActivity for the tapped row and passes its id under "book_id".
     */
    internal fun bookClicked(book: Book){
        val intent = Intent(container!!.context, BookActivity::class.java)
        intent.putExtra("book_id", book.id)

        startActivity(intent)
    }

    /**
     * Builds the listener that loads the next page when the list is scrolled to its last row.
     */
    internal fun setRecycleScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = viewManager.childCount;
                val totalItemCount = viewManager.itemCount;
                val firstVisibleItem = viewManager.findFirstVisibleItemPosition()

                // Example: 15 rows loaded, 6 on screen, first visible at 9. Then 6 + 9 = 15 >= 15,
                // and with total_books 40 and page 1 below last_page 3, page 2 is requested.
                if ( !loading && (visibleItemCount + firstVisibleItem) >= totalItemCount && totalItemCount <= total_books && page < last_page) {
                    // Set on the UI thread before the background work starts, so later scroll
                    // callbacks skip this block.
                    loading = true;
                    var data: Books? = null;
                    //Long IO operation
                    doAsync {

                        // page is raised before buildBooksRequestMap runs, so the request asks for
                        // the next page. A request that returns nothing takes it back.
                        page++;

                        val booksApi = BooksApi(container!!.context)
                        // When offline, data stays null and the page increment is undone below.
                        if(NetworkConn.netStatus(container!!.context) != "unknown") {
                            var genresArray = GenresApi(container!!.context).getGenres()
                            var authorsArray = AuthorsApi(container!!.context).getAuthorsList()
                            var readersArray = ReadersApi(container!!.context).getReadersList()
                            data =
                                    buildBooksRequestMap(genresArray, authorsArray, readersArray)?.let { booksApi.getBooks(it) };
                        }
                        //UI operation
                        uiThread {

                            if (data!=null) {
                                // New rows are appended to the ones already loaded, and a new
                                // adapter over the combined array is swapped in. A failed page is
                                // asked for again on the next scroll to the end.
                                books = books!!.plus(data!!.data);
                                total_books = data!!.total;
                                last_page = data!!.last_page;

                                val viewAdapter: BooksAdapter = BooksAdapter(
                                        container!!.context,
                                        books!!,
                                        { book -> bookClicked(book) },
                                        total_books
                                )

                                // The combined array holds every page so far; the new adapter
                                // replaces the old one.
                                bookRecyclerView.swapAdapter(viewAdapter, false);
                                loading = false;
                            } else {
                                // Undoes the earlier increment, so the same page is asked for
                                // again next time.
                                page--;
                                loading = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the first fully visible row. The layout manager returns -1 when no row is fully
     * visible, and that value is stored as it is.
     */
    override fun onPause() {
        super.onPause()
        //Write to shared preferences position in view
        val positionRecycle = (bookRecyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition();
        container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
                .putInt("main_books_list_position", positionRecycle)
                .apply()
    }

    /**
     * Scrolls to the saved row, or to 0 when nothing is saved.
     */
    override fun onResume() {
        super.onResume()
        //Read from shared preferences position in view
        val position_read = container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getInt("main_books_list_position", 0);
        (bookRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(position_read);
    }

    /**
     * Removes the saved position, so a newly created list starts from row 0.
     */
    override fun onDestroy() {
        super.onDestroy()
        container!!.context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .edit()
                .remove("main_books_list_position")
                .apply();
    }

}
