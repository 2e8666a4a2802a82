/*
 * Manages downloaded books stored in per-book subdirectories, named by book id, under the
 * books_storage_dir preference, which defaults to the external files dir plus /books.
 * isBookDownloaded checks the track records in TracksDBHelper against files on disk, sizeBookDir
 * sums the book's file sizes, and removeBook deletes the directory and its DownloadedBooks entry.
 */
package com.daldadex.booklis.utils

import android.content.Context
import com.daldadex.booklis.database.helpers.TracksDBHelper
import java.io.File

object DownloadBooksInfo {

    fun isBookDownloaded(context: Context, book_id: Long): Boolean {
        val booksDir = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${context.getExternalFilesDir("")}/books")

        // get downloaded tracks
        val db = TracksDBHelper(context)
        val downloadedTracks = db.readAllByBook(book_id)

        if (downloadedTracks.size > 0) {
            // if has stored tracks check them
            for (track in downloadedTracks) {
                // File names are the SHA-1 of book id, track id and track number joined with no
                // separator; for example book 12, track 7, number 3 hashes "1273".
                val hashFileName = HashUtils.sha1("${book_id}${track.id}${track.number}")

                val filePath = "${booksDir}/${book_id}"
                val file = File(filePath, hashFileName)
                // check file exists and filled
                if (!file.exists() || file.length() < 5000) {
                    return false
                }
                // continue with next file
            }
            return true // all files exist and are filled
        } else {
            // A book with no track records in the database reports false even if its files exist.
            return false
        }

    }

    fun sizeBookDir(context: Context, book_id: Long): Long {
        val booksDir = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${context.getExternalFilesDir("")}/books")

        val directory = File(booksDir + "/" + book_id.toString())
        return if (directory.exists()) {
            var size: Long = 0
            val fileList = directory.listFiles()
            for (file in fileList) {
                // Only direct files are counted; subdirectories are skipped, not walked.
                if (file.isFile) {
                    size += file.length()
                }
            }
            size
        } else {
            // doesn't exists
            0L
        }
    }

    fun removeBook(context: Context, book_id: Long): Boolean {
        val booksDir = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${context.getExternalFilesDir("")}/books")

        val directory = File(booksDir + "/" + book_id.toString())
        // The preference entry is removed only after the directory is deleted; a missing directory
        // returns false and leaves the record in place.
        return if (directory.exists() && directory.deleteRecursively()) {

            // drop the saved download record
            val booksSaves = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            val editorBooksSaves = booksSaves.edit()
            editorBooksSaves.remove(book_id.toString())
            // commit writes synchronously, so the entry is gone before true is returned.
            editorBooksSaves.commit()

            true
        } else false
    }

}
