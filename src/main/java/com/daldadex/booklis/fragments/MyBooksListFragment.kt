/*
 * Shows the books read from the local book database as a scrolling list, with a fade-in animation
 * adapter. The loaded_books_list flag gates loadMyBooksView: the first load happens in
 * onCreateView, and pull-to-refresh clears the flag so the list is rebuilt. Tapping a row opens
 * BookActivity with that book's id.
 */
package com.daldadex.booklis.fragments

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.daldadex.booklis.BookActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.adapters.MyBooksAdapter
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.models.BookModel
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

class MyBooksListFragment : Fragment() {
    private lateinit var frg: View
    private lateinit var container: ViewGroup
    private lateinit var BookRecyclerView: RecyclerView
    private lateinit var BookViewManager: LinearLayoutManager
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var loadOpsBar: ProgressBar
    /**
     * When true, loadMyBooksView does nothing. Only the refresh listener sets it back to false.
     */
    private var loaded_books_list = false

    override fun onCreateView(
            inflater: LayoutInflater, mcontainer: ViewGroup, savedInstanceState: Bundle?): View {
        // The layout is inflated with no parent, and mcontainer is kept only as a source of a
        // Context.
        frg = inflater.inflate(R.layout.fragment_my_books_list, null)
        container = mcontainer
        BookRecyclerView = frg.findViewById<RecyclerView>(R.id.BooksRecycle)
        BookViewManager = LinearLayoutManager(container.context)
        // The layout's root view is the pull-to-refresh container
        swipeToRefresh = frg as SwipeRefreshLayout
        loadOpsBar = frg.findViewById<ProgressBar>(R.id.longOpsBar)
        initMyBooks()

        swipeToRefresh.setOnRefreshListener {
            // The flag must be cleared first, or loadMyBooksView would return without reloading
            // after the first load.
            loaded_books_list = false
            loadMyBooksView()
        }
        return frg
    }

    private fun initMyBooks(){
        BookRecyclerView.setHasFixedSize(false)
        BookRecyclerView.layoutManager = BookViewManager
        loadMyBooksView()
    }

    private fun loadMyBooksView(){
        if (!loaded_books_list) {
            BookRecyclerView.visibility=View.GONE
            // During a pull-to-refresh the swipe spinner is already showing, so the progress bar
            // appears only on the first load.
            if(!swipeToRefresh.isRefreshing) loadOpsBar.visibility=View.VISIBLE
            BookRecyclerView.removeAllViews()
            val storedBooks:ArrayList<BookModel> = BooksBDHelper(container.context).readAll()
            // Copies the list into a nullable array sized to match, because the adapter takes an
            // array. For example, 3 stored books give an array of 3.
            val booksArray = arrayOfNulls<BookModel>(storedBooks.size)
            storedBooks.toArray(booksArray)
            val BookViewAdapter = MyBooksAdapter(
                    container.context, booksArray, this::BookClicked,
                    container.context.getSharedPreferences(
                            "DownloadedBooks", Context.MODE_PRIVATE).all)
            // Passing true removes and recycles the views the old adapter had bound.
            BookRecyclerView.swapAdapter(AlphaInAnimationAdapter(BookViewAdapter), true)
            swipeToRefresh.isRefreshing = false
            loadOpsBar.visibility=View.GONE
            BookRecyclerView.visibility=View.VISIBLE
            loaded_books_list = true
        }
    }

    /**
     * book must not be null, because the !! operator throws on null.
     */
    private fun BookClicked(book : BookModel?) {
        startActivity(
                Intent(container.context, BookActivity::class.java)
                        .putExtra("book_id", book!!.id)
        )
    }
}
