/*
 * Lets the user pick genres, authors and readers to filter books, and keeps those picks in the
 * "FilterBooks" shared preferences. onCreate restores saved names into the summary texts, then
 * loads the three lists on a background thread. Back on the UI thread it builds one multi-choice
 * dialog per list and makes the three areas clickable. Each dialog's callback replaces its
 * selection, rewrites or clears the matching preference pair and refreshes its summary text. The
 * apply menu item then opens BasicActivity and closes this screen, with the choices already saved.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.api.AuthorsApi
import com.daldadex.booklis.api.GenresApi
import com.daldadex.booklis.api.ReadersApi
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FilterBooksActivity : AppCompatActivity() {
    lateinit var genresApi: GenresApi
    lateinit var authorsApi: AuthorsApi
    lateinit var readersApi: ReadersApi
    /**
     * Each summary text shows its current selection joined with ", ", or the single all-text
     * placeholder.
     */
    lateinit private var GenresText: TextView
    lateinit private var AuthorsText: TextView
    lateinit private var ReadersText: TextView
    /**
     * The dialogs are assigned only inside the uiThread block, so the click listeners and
     * callbacks that use them are reachable only after the lists have loaded.
     */
    lateinit var genresDialog: MaterialDialog
    lateinit var authorsDialog: MaterialDialog
    lateinit var readersDialog: MaterialDialog
    /**
     * Each selection list holds the chosen names, or just the all-text entry when nothing is
     * chosen; the callbacks replace it with a new list rather than clearing it.
     */
    private var selectedGenres: MutableList<String> = mutableListOf()
    private var selectedAuthors: MutableList<String> = mutableListOf()
    private var selectedReaders: MutableList<String> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_books)
        genresApi = GenresApi(this)
        authorsApi = AuthorsApi(this)
        readersApi = ReadersApi(this)
        // These defaults stand only until a saved selection is found in the preferences below.
        selectedGenres.add(getString(R.string.all_text))
        selectedAuthors.add(getString(R.string.all_text))
        selectedReaders.add(getString(R.string.all_text))

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Each category uses two keys: *_sort holds the chosen names joined by ", ", and
        // *_sort_indexes holds their list positions joined the same way. The callbacks always
        // write both keys together and remove both together.
        val sharedPreferences = getSharedPreferences("FilterBooks", MODE_PRIVATE)
        val genresSort = sharedPreferences.getString("genres_sort", null)
        val genresSortIndexes = sharedPreferences.getString("genres_sort_indexes", null)
        val authorsSort = sharedPreferences.getString("authors_sort", null)
        val authorsSortIndexes = sharedPreferences.getString("authors_sort_indexes", null)
        val readersSort = sharedPreferences.getString("readers_sort", null)
        val readersSortIndexes = sharedPreferences.getString("readers_sort_indexes", null)
        if (genresSort != null) {
            // A saved value such as "Fantasy, Poetry" is split back into two entries, the same
            // format that joinToString produces.
            selectedGenres = genresSort.split(", ") as MutableList<String>
        }
        if (authorsSort != null) {
            selectedAuthors = authorsSort.split(", ") as MutableList<String>
        }
        if (readersSort != null) {
            selectedReaders = readersSort.split(", ") as MutableList<String>
        }

        val genresArea = findViewById<RelativeLayout>(R.id.genres_area)
        val authorsArea = findViewById<RelativeLayout>(R.id.authors_area)
        val readersArea = findViewById<RelativeLayout>(R.id.readers_area)
        GenresText = findViewById<TextView>(R.id.genres_text)
        // joinToString uses ", " by default, so the text matches the stored format.
        GenresText.text = selectedGenres.joinToString()
        AuthorsText = findViewById<TextView>(R.id.authors_text)
        AuthorsText.text = selectedAuthors.joinToString()
        ReadersText = findViewById<TextView>(R.id.readers_text)
        ReadersText.text = selectedReaders.joinToString()

        // Loading runs off the main thread. If a list is still null after the second request, its
        // dialog is built with no items.
        doAsync{
            // each list is requested a second time if the first request returned nothing
            var genres = genresApi.getGenres()
            if (genres == null) {
                genres = genresApi.getGenres()
            }
            var authors = authorsApi.getAuthorsList()
            if (authors == null) {
                authors = authorsApi.getAuthorsList()
            }
            var readers = readersApi.getReadersList()
            if (readers == null) {
                readers = readersApi.getReadersList()
            }
            uiThread {
                val genresList = mutableListOf<String>()
                val authorsList= mutableListOf<String>()
                val readersList = mutableListOf<String>()
                // A null result leaves its list empty, so the dialog simply opens with nothing to
                // pick.
                genres?.forEach{ gen -> genresList.add(gen.name) }
                authors?.forEach{ aut -> authorsList.add(aut.name) }
                readers?.forEach{ rea -> readersList.add(rea.name) }
                // Because of alwaysCallMultiChoiceCallback, onSelection fires on every check or
                // uncheck, not only on the positive button. Preferences and summary text therefore
                // update as the user taps.
                genresDialog = MaterialDialog.Builder(this@FilterBooksActivity)
                        .title(R.string.genres)
                        .items(genresList)
                        .itemsCallbackMultiChoice(null, genresCallback())
                        .positiveText(R.string.positive_choise_text)
                        .alwaysCallMultiChoiceCallback()
                        .alwaysCallInputCallback()
                        .build()
                authorsDialog = MaterialDialog.Builder(this@FilterBooksActivity)
                        .title(R.string.authors)
                        .items(authorsList)
                        .itemsCallbackMultiChoice(null, authorsCallback())
                        .positiveText(R.string.positive_choise_text)
                        .alwaysCallMultiChoiceCallback()
                        .alwaysCallInputCallback()
                        .build()
                readersDialog = MaterialDialog.Builder(this@FilterBooksActivity)
                        .title(R.string.readers)
                        .items(readersList)
                        .itemsCallbackMultiChoice(null, readersCallback())
                        .positiveText(R.string.positive_choise_text)
                        .alwaysCallMultiChoiceCallback()
                        .alwaysCallInputCallback()
                        .build()
                // The index string is the one read in onCreate, so "0, 2" becomes [0, 2] and those
                // rows are pre-checked once; from then on the callbacks keep each dialog's checks.
                if(genresSortIndexes != null && genresSortIndexes.length>0) {
                    genresDialog.setSelectedIndices(genresSortIndexes.split(", ").map{it.toInt()}.toTypedArray())
                }
                if(authorsSortIndexes != null && authorsSortIndexes.length>0) {
                    authorsDialog.setSelectedIndices(authorsSortIndexes.split(", ").map{it.toInt()}.toTypedArray())
                }
                if(readersSortIndexes != null && readersSortIndexes.length>0) {
                    readersDialog.setSelectedIndices(readersSortIndexes.split(", ").map{it.toInt()}.toTypedArray())
                }
                // Listeners are attached only here, so a tap before loading finishes does nothing.
                genresArea.setOnClickListener{
                    genresDialog.show()
                }
                authorsArea.setOnClickListener{
                    authorsDialog.show()
                }
                readersArea.setOnClickListener{
                    readersDialog.show()
                }
            }
        }
    }

    /**
     * Handles the authors dialog and keeps the authors preferences and summary text in step with
     * the checked rows.
     */
    inner class authorsCallback: MaterialDialog.ListCallbackMultiChoice {

        override fun onSelection(dialog: MaterialDialog?, which: Array<Int?>?, text: Array<CharSequence>?): Boolean {
            selectedAuthors= mutableListOf()
            val editor = getSharedPreferences("FilterBooks", MODE_PRIVATE).edit()

            // An empty text array means every row is unchecked. The selection then returns to the
            // all-text placeholder and both keys are removed, so the next onCreate shows the
            // default again.
            if(text!!.size>0) {
                text.forEach{aut -> selectedAuthors.add(aut.toString())}
                editor.putString("authors_sort", selectedAuthors.joinToString())
                // For example, checked rows [1, 3] are stored as "1, 3", which the click listener
                // parses back into indices.
                editor.putString("authors_sort_indexes", which!!.joinToString())

            } else {
                selectedAuthors.add(getString(R.string.all_text))
                editor.remove("authors_sort")
                editor.remove("authors_sort_indexes")
            }
            AuthorsText.text = selectedAuthors.joinToString()
            // commit writes synchronously, so the values are on disk before this callback returns.
            editor.commit()
            // The dialog's checked rows are set to which again, or to none when which is null.
            authorsDialog.setSelectedIndices(which ?: arrayOf())
            // Returning true accepts the change, so the tapped row keeps its new checked state.
            return true
        }
    }

    /**
     * Same flow as the authors callback, applied to the genres selection, the genres_sort keys and
     * the genres summary text.
     */
    inner class genresCallback : MaterialDialog.ListCallbackMultiChoice {
        override fun onSelection(dialog: MaterialDialog?, which: Array<Int?>?, text: Array<CharSequence>?): Boolean {
            selectedGenres = mutableListOf()
            val editor = getSharedPreferences("FilterBooks", MODE_PRIVATE).edit()

            if(text!!.size>0) {
                text.forEach{gen -> selectedGenres.add(gen.toString())}
                editor.putString("genres_sort", selectedGenres.joinToString())
                editor.putString("genres_sort_indexes", which!!.joinToString())

            } else {
                selectedGenres.add(getString(R.string.all_text))
                editor.remove("genres_sort")
                editor.remove("genres_sort_indexes")
            }
            GenresText.text = selectedGenres.joinToString()
            editor.commit()
            genresDialog.setSelectedIndices(which ?: arrayOf())
            return true
        }
    }

    /**
     * Same flow as the authors callback, applied to the readers selection, the readers_sort keys
     * and the readers summary text.
     */
    inner class readersCallback: MaterialDialog.ListCallbackMultiChoice {
        override fun onSelection(dialog: MaterialDialog?, which: Array<Int?>?, text: Array<CharSequence>?): Boolean {
            selectedReaders= mutableListOf()
            val editor = getSharedPreferences("FilterBooks", MODE_PRIVATE).edit()

            if(text!!.size>0) {
                text.forEach{rea -> selectedReaders.add(rea.toString())}
                editor.putString("readers_sort", selectedReaders.joinToString())
                editor.putString("readers_sort_indexes", which!!.joinToString())
            } else {
                selectedReaders.add(getString(R.string.all_text))
                editor.remove("readers_sort")
                editor.remove("readers_sort_indexes")
            }
            ReadersText.text = selectedReaders.joinToString()
            editor.commit()
            readersDialog.setSelectedIndices(which ?: arrayOf())
            return true
        }
    }


    /**
     * The toolbar up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu) :Boolean {
        menuInflater.inflate(R.menu.filter_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * No extras are put on the intent; the filter choices are already saved in the "FilterBooks"
     * preferences when this item is tapped.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.apply_filter)  {
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
        }
        // Every item, including apply, is still passed on to the default handling.
        return super.onOptionsItemSelected(item)
    }

}
