/*
 * Shows how much space the cache and the downloaded books use, lets the user delete either one or
 * a single book, and moves the book files when the storage location changes. The location comes
 * from the SD card switch or a folder chooser and is stored under "books_storage_dir" in the
 * "UserSettings" preferences. buildContent rereads that path and the to-download list and redraws
 * the sizes. moveIfNewDir compares the stored path with a new one, counts the files, then copies
 * them on a background thread while a progress dialog advances. The list in booksArr, filled once
 * in onCreate, decides which subdirectories count as book folders during a move.
 */
package com.daldadex.booklis.settings

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog
import com.daldadex.booklis.R
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.utils.DownloadBooksInfo
import com.daldadex.booklis.utils.StorageChoiser

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import org.jetbrains.anko.ctx
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class StorageSettingsActivity : AppCompatActivity(), FolderChooserDialog.FolderCallback {

    private lateinit var storageDir: LinearLayout
    private lateinit var toolbar: Toolbar
    private lateinit var longOpsBar: ProgressBar
    /**
     * Ids from readToDownload, taken once in onCreate; findInBooks matches directory names against
     * them, so a book added later is not recognised until the activity is recreated.
     */
    private val booksArr: MutableList<Long> = arrayListOf()
    private lateinit var swipeToRefresh: SwipeRefreshLayout
    private lateinit var storageDirText: TextView
    private lateinit var storeOnSD: Switch
    /**
     * Reassigned on every buildContent; copyDir and countFiles read its size, so buildContent must
     * have run before any move.
     */
    private lateinit var books: ArrayList<BookModel>
    /**
     * True only between onStart and onStop, so folderSelection shows the chooser only while the
     * screen is visible.
     */
    private var runDialog = true
    /**
     * Set after a granted permission result; onRestart then reopens the chooser once and clears
     * it.
     */
    private var permissState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_settings)

        toolbar = findViewById(R.id.toolbar)
        longOpsBar = findViewById(R.id.longOpsBar)
        swipeToRefresh = findViewById(R.id.swipeToRefresh)
        storageDir = findViewById(R.id.storageDir)
        storageDirText = findViewById(R.id.storageDirText)
        storeOnSD = findViewById(R.id.storeOnSD)

        // A click asks for the storage permission; the granted result (request code 2) opens the
        // folder chooser.
        storageDir.setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2)
        }

        val bookslist = BooksBDHelper(ctx).readToDownload()

        if (bookslist.size > 0) {
            // i always equals the current list size, so add(i, id) appends ids in the order they
            // were read.
            var i = 0
            for (book in bookslist) {
                booksArr.add(i, book.id)
                i++
            }
        }

        val settings: SharedPreferences = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        storeOnSD.isChecked = settings.getBoolean("storage_on_sdcard", false)
        storeOnSD.setOnCheckedChangeListener { _, _ ->
            if (storeOnSD.isChecked) {
                var newDir = StorageChoiser(ctx).getFilePath(true) + "/books"

                val dest = File(newDir)
                if (!dest.exists()) {
                    dest.mkdirs()
                }
                dest.setWritable(true)

                // Must run before the preference write below, because moveIfNewDir reads the old
                // path from that preference; writing first would make both paths equal and skip
                // the move.
                moveIfNewDir(newDir)

                getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("books_storage_dir", newDir).putBoolean("storage_on_sdcard", true).apply()
            }
            if (!storeOnSD.isChecked) {
                var newDir = StorageChoiser(ctx).getFilePath(false) + "/books"

                val dest = File(newDir)
                if (!dest.exists()) {
                    dest.mkdirs()
                }
                dest.setWritable(true)

                moveIfNewDir(newDir)

                getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("books_storage_dir", newDir).putBoolean("storage_on_sdcard", false).apply()
            }
            // Redraws at once; the move runs asynchronously and calls buildContent again when it
            // finishes.
            buildContent()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        swipeToRefresh.setOnRefreshListener {
            buildContent()
        }

        buildContent()
    }

    override fun onStop() {
        super.onStop()
        runDialog = false
    }

    override fun onStart() {
        super.onStart()
        runDialog = true
    }

    override fun onRestart() {
        super.onRestart()
        if (permissState) {
            folderSelection()
            permissState = false
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        buildContent()
    }

    override fun onFolderSelection(dialog: FolderChooserDialog, folder: File) {
        folder.setWritable(true)

        val newDir = folder.absolutePath

        // Called before the path is saved below so the stored value is still the old directory.
        moveIfNewDir(newDir)

        //change oldDir to new dir
        val settings: SharedPreferences =
                getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        settings.edit().putString("books_storage_dir", folder.path).apply()
        storageDirText.text = folder.path

        buildContent()
    }

    fun buildContent() {
        // When a swipe triggered the rebuild, its own indicator is already spinning, so the bar is
        // shown only for other callers.
        if (!swipeToRefresh.isRefreshing) {
            longOpsBar.visibility = View.VISIBLE
        }

        // With no saved path, the default is a "books" folder inside the app's external files
        // directory.
        val booksDirPath = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getString("books_storage_dir", "${getExternalFilesDir("")}/books")

        storageDirText.text = booksDirPath

        books = BooksBDHelper(ctx).readToDownload()

        var cacheSize = 0L

        val cacheFolder = File(cacheDir.toString())

        if (cacheFolder.exists()) {
            // Integer division truncates to whole mebibytes, e.g. 3,500,000 bytes / 1024 / 1024 =
            // 3, and anything under 1,048,576 bytes shows 0.
            cacheSize = folderSize(cacheFolder) / 1024 / 1024
        }

        findViewById<TextView>(R.id.cacheSize).text = "$cacheSize Mb"

        // The listener is replaced on every rebuild and captures this call's cacheFolder.
        findViewById<ImageButton>(R.id.deleteCache).setOnClickListener { _ ->
            MaterialDialog.Builder(this)
                    .title(R.string.are_u_sure)
                    .content(R.string.delete_data_mess)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive { _, _ ->
                        cacheFolder.deleteRecursively()
                        buildContent()
                    }
                    .show()
        }

        var booksSize = 0L

        val booksFolder = File(booksDirPath)

        if (booksFolder.exists()) {
            booksSize = folderSize(booksFolder) / 1024 / 1024
        }

        findViewById<TextView>(R.id.booksSize).text = "$booksSize Mb"

        findViewById<ImageButton>(R.id.deleteBooks).setOnClickListener { _ ->
            MaterialDialog.Builder(this)
                    .title(R.string.are_u_sure)
                    .content(R.string.delete_data_mess)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive { _, _ ->

                        if (books.size > 0) {
                            for (book in books) {
                                BooksBDHelper(ctx).unsetDownload(book.id)
                            }
                            getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().clear().apply()
                        }

                        booksFolder.deleteRecursively()
                        buildContent()
                    }
                    .show()
        }


        val container = findViewById<LinearLayout>(R.id.booksSizesContainer)
        // Cleared so repeated rebuilds do not stack duplicate rows.
        container.removeAllViews()

        if (books.size > 0) {
            for (book in books) {
                if (book != null) {
                    var rv = LayoutInflater.from(this).inflate(R.layout.book_storage_management, null)
                    // The Long id is narrowed to Int for use as the view id.
                    rv.id = book.id.toInt()
                    var title = rv.findViewById<TextView>(R.id.book_title)
                    var size = rv.findViewById<TextView>(R.id.book_size)
                    var del = rv.findViewById<ImageButton>(R.id.delete_book)

                    title.text = book.title

                    var bookSize = 0L
                    // Each book's files live in a subdirectory named after its id, e.g.
                    // ".../books/42".
                    val bookDir = File(booksDirPath + "/" + book.id)

                    if (bookDir.exists()) {
                        bookSize = folderSize(bookDir) / 1024 / 1024
                    }

                    size.text = "$bookSize Mb"

                    del.setOnClickListener {
                        MaterialDialog.Builder(this)
                                .title(R.string.are_u_sure)
                                .content(R.string.delete_data_mess)
                                .positiveText(R.string.yes)
                                .negativeText(R.string.no)
                                .onPositive { _, _ ->
                                    BooksBDHelper(ctx).unsetDownload(book.id)
                                    // After the database flag is unset, the id is passed to
                                    // DownloadBooksInfo.removeBook, then the screen is rebuilt.
                                    DownloadBooksInfo.removeBook(this, book.id)

                                    buildContent()
                                }
                                .show()
                    }

                    container.addView(rv)
                }
            }
        }

        // All work above runs on the main thread, so both indicators are hidden only after every
        // size is computed.
        longOpsBar.visibility = View.GONE
        swipeToRefresh.isRefreshing = false
    }

    /**
     * Recursively sums file lengths. list() returns null for a non-directory or on an I/O error,
     * which yields 0.
     */
    private fun folderSize(directory: File): Long {
        var length: Long = 0
        val list = directory.list()
        if (list != null) {
            if (list.isNotEmpty()) {
                for (file in list) {
                    val place = File(directory.absolutePath, file)
                    if (place.isFile) {
                        length += place.length()
                    }
                    if (place.isDirectory) {
                        length += folderSize(place)
                    }
                }
            }
        }
        return length
    }

    /**
     * The chooser opens at the current storage path and may create new folders.
     */
    private fun folderSelection() {
        val dialog = FolderChooserDialog.Builder(this)
                .chooseButton(R.string.positive_choise_text)
                .initialPath(getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                        .getString("books_storage_dir", "${getExternalFilesDir("")}/books"))
                .allowNewFolder(true, R.string.sett_new_folder)

        if (runDialog) {
            dialog.show(this)
        }
    }

    override fun onFolderChooserDismissed(dialog: FolderChooserDialog) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 2 with exactly one granted result opens the chooser; permissState
        // makes onRestart open it again after the activity returns.
        if (requestCode == 2) {
            if (grantResults.size == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    folderSelection()
                    permissState = true
                }
            }
        }
    }

    /**
     * Moves rather than copies: each file is written to target and then deleted from source. At
     * every level, a subdirectory is skipped unless its name is an id in booksArr, and all
     * subdirectories are skipped while books is empty. Files are always moved, e.g. "notes.txt"
     * and "42/" move when 42 is listed, but "99/" stays.
     */
    fun copyDir(source: File, target: File, dialog: MaterialDialog? = null) {
        if (source.isDirectory) {
            if (!target.exists()) target.mkdirs()
            for (child in source.list()) {

                // Skip Directory if isn't downloaded
                if (!File(source, child).isFile) {
                    if (books.size <= 0) {
                        continue
                    }
                    if (!findInBooks(child)) {
                        continue
                    }
                }

                copyDir(File(source, child), File(target, child), dialog)

            }
        }

        if (source.isFile) {
            if (!target.parentFile.exists()) {
                target.parentFile.mkdirs()
            }
            val inStream = FileInputStream(source)
            val outStream = FileOutputStream(target)
            // Copies in 5120-byte chunks until read returns -1 at end of stream.
            val inBuff = BufferedInputStream(inStream, 5120)
            val outBuff = ByteArray(5120)
            try {
                var len = inBuff.read(outBuff, 0, 5120)

                while (len != -1) {
                    outStream.write(outBuff, 0, len)
                    len = inBuff.read(outBuff, 0, 5120)
                }
            } finally {
                inStream.close()
                outStream.close()
            }
            // Only the file is deleted here; emptied directories are removed later by
            // moveIfNewDir.
            source.delete()

            if (dialog != null) {
                // One step per moved file, matching the total from countFiles.
                dialog.incrementProgress(1)
            }
        }
    }

    /**
     * Applies the same skip rules as copyDir, so the result equals the number of progress
     * increments the move will make.
     */
    private fun countFiles(source: File): Int {
        var result = 0

        if (source.isDirectory) {
            for (child in source.list()) {

                // Skip Directory if isn't downloaded
                if (!File(source, child).isFile) {
                    if (books.size <= 0) {
                        continue
                    }
                    if (!findInBooks(child)) {
                        continue
                    }
                }

                result += countFiles(File(source, child))
            }
        }

        if (source.isFile) {
            result += 1
        }
        return result
    }

    // Moves the downloaded books from the stored directory to newDir, showing progress
    private fun moveIfNewDir(newDir: String) {
        val oldDir = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getString("books_storage_dir", "${getExternalFilesDir("")}/books")

        // Compares the path strings as given; equal strings mean nothing is moved.
        if (oldDir != newDir) {
            val dialog = MaterialDialog.Builder(this)
                    .title(R.string.move_files)
                    .content(R.string.please_wait)
                    .progress(false, countFiles(File(oldDir)), true)
                    .autoDismiss(false)
                    .show()

            // The dialog has autoDismiss off and cannot be cancelled by an outside touch, so it
            // stays up until the background copy closes it.
            dialog.setCanceledOnTouchOutside(false)

            // The copy runs off the main thread; the dialog's progress is advanced from that
            // thread.
            doAsync {
                // copy folder
                copyDir(File(oldDir), File(newDir), dialog)

                //empty old folder
                val children = File(oldDir).list()

                // File.delete removes only empty directories, so a book folder disappears only if
                // the copy emptied it completely. list() gives null for an old folder never made.
                if (children != null && children.isNotEmpty()) {
                    for (chi in children) {
                        if (File(oldDir, chi).isDirectory) {
                            if (findInBooks(chi)) {
                                File(oldDir, chi).delete()
                            }
                        }
                    }
                }

                // Closing the dialog and redrawing must happen on the main thread.
                uiThread {
                    dialog.cancel()
                    buildContent()
                }
            }
        }
    }

    /**
     * Matches a directory name against the decimal form of each id, e.g. "42" matches 42L but
     * "042" does not.
     */
    fun findInBooks(find: String): Boolean {
        if (booksArr.size == 0) return false
        for (book in booksArr) {
            if (book.toString() == find) return true
        }
        return false
    }
}
