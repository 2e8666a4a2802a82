/*
 * Provides a book search screen. Typed text is debounced by SearchInputListener, sent to BooksApi
 * on a background thread, and the results are shown in a RecyclerView. Tapping a result opens
 * BookActivity with that book's id. At any moment the code shows the list, a placeholder, an
 * empty-results message or a progress bar. The keyboard is forced open on creation and hidden
 * before the screen is left.
 */
package com.daldadex.booklis

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.daldadex.booklis.adapters.BooksAdapter
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.utils.NetworkConn

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.util.Timer
import java.util.TimerTask

class SearchActivity : AppCompatActivity() {
    lateinit var loading: ProgressBar
    lateinit var booksList: RecyclerView
    lateinit var placeholder: TextView
    lateinit var emptyResults: TextView
    /**
     * Set in onCreate and used by onSupportNavigateUp, onDestroy and bookClicked, so those must
     * only run after onCreate.
     */
    lateinit var inputManager: InputMethodManager
    /**
     * Kept so onDestroy can cancel the debounce timer it holds.
     */
    private val searchInputListener = SearchInputListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        loading = findViewById(R.id.longOpsBar)
        booksList = findViewById(R.id.MainBooksRecycle)
        placeholder = findViewById(R.id.searchPlaceholder)
        emptyResults = findViewById(R.id.searchNoResults)

        // False because the number of rows changes with every search.
        booksList.setHasFixedSize(false)
        booksList.layoutManager = LinearLayoutManager(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        // Not null here because setSupportActionBar was just called.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val text = findViewById<EditText>(R.id.search_input)
        text.requestFocus()
        inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard at once for the focused field, and it stays open until
        // hidden explicitly, which is why the later hide calls exist.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        // mutate() gives this field its own drawable state, so the white tint does not spread to
        // other views that share the same background resource.
        text.background.mutate().setColorFilter(resources.getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
        text.addTextChangedListener(searchInputListener)
    }

    override fun onSupportNavigateUp(): Boolean {
        inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        searchInputListener.timer.cancel()
        inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }

    private fun bookClicked(book: Book) {
        val intent = Intent(this, BookActivity::class.java)
        // Only the id travels, under the key "book_id", which BookActivity must read with the same
        // key.
        intent.putExtra("book_id", book.id)
        inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        startActivity(intent)
    }

    inner class SearchInputListener : TextWatcher {

        /**
         * Replaced on every change because a cancelled java.util.Timer cannot schedule tasks
         * again.
         */
        var timer = Timer()
        /**
         * For example, five keystrokes 200 ms apart cause a single update one second after the
         * last keystroke.
         */
        private val DELAY = 1000L

        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // Debounce: restart the timer on every change and update the list only after DELAY ms of inactivity
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            timer?.cancel()
            timer = Timer()
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, but views may only be touched on
                    // the UI thread.
                    runOnUiThread {
                        updateList(s, start, before, count)
                    }
                }
            }, DELAY)
        }

        private fun updateList(s: CharSequence?, start: Int, before: Int, count: Int) {
            // s is the whole text, used as the query once it has three or more characters.
            if ((s?.length ?: 0) >= 3) {
                // Drops the old rows before new results arrive.
                booksList.removeAllViews()
                if (NetworkConn.netStatus(this@SearchActivity) != "unknown") {
                    // Hides every other state so only the progress bar shows while the request
                    // runs.
                    booksList.visibility = View.GONE
                    placeholder.visibility = View.GONE
                    emptyResults.visibility = View.GONE
                    loading.visibility = View.VISIBLE
                    // searchBooks runs off the main thread, and uiThread brings the result back to
                    // it for the view changes.
                    doAsync {
                        val books = BooksApi(this@SearchActivity).searchBooks(s.toString())
                        uiThread {
                            // A null result switches to the empty-results message instead of the
                            // list.
                            if (books != null) {
                                loading.visibility = View.GONE
                                booksList.visibility = View.VISIBLE
                                // Clicks are routed to bookClicked, and the last argument is the
                                // result count as a Long.
                                val adapter = BooksAdapter(this@SearchActivity, books, { book -> bookClicked(book) }, books.size.toLong())
                                // Wrapping the adapter makes the new rows fade in.
                                booksList.adapter = AlphaInAnimationAdapter(adapter)
                            } else {
                                loading.visibility = View.GONE
                                emptyResults.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }

            // A text shorter than three characters returns the screen to the placeholder.
            if ((s?.length ?: 0) < 3) {
                booksList.visibility = View.GONE
                placeholder.visibility = View.VISIBLE
                emptyResults.visibility = View.GONE
                loading.visibility = View.GONE
            }
        }
    }
}
