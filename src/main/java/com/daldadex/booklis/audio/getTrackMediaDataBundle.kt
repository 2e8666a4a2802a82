/*
 * Builds a Bundle of playback metadata for one track id on a background thread. The track is read
 * from the local tracks table and fetched through BooksApi only when no row exists; the track's
 * book is then resolved the same way. Cover bytes come from a local "cover" file under the book's
 * storage folder, or else from a downloaded bitmap, or else from a bundled drawable, each
 * re-encoded as JPEG. If the track or the book cannot be found, the returned Bundle is empty.
 */
package com.daldadex.booklis.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle

import com.daldadex.booklis.R
import com.daldadex.booklis.api.ApiRequest
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Track

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Started with execute(trackId); only the first vararg value is read.
 */
class getTrackMediaDataBundle(private val context: Context): AsyncTask<Long, Int, Bundle>() {
    override fun doInBackground(vararg params: Long?): Bundle {
        val bundle = Bundle()
        val booksApi = BooksApi(context)
        // Throws if no id is passed or the first one is null.
        val track_id = params[0]!!

        val user_settings = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val books_storage_dir = user_settings.getString("books_storage_dir", context.getExternalFilesDir("")?.path+"/books")

        val trackModel = TracksDBHelper(context).read(track_id)
        // A local row always wins, so a cached track is never refreshed from the API here.
        val track: Track? = if (trackModel == null) booksApi.getTrack(track_id) else trackModel.toDataObject()
        if (track != null) {
            val bookModel = BooksBDHelper(context).read(track.book_id)
            val book: Book? = if (bookModel == null) booksApi.getBook(track.book_id) else bookModel.toDataObject()

            if (book != null) {
                // For a storage dir of "/x/books" and book id 42, the cover is looked up at
                // "/x/books/42/cover".
                var book_storage_dir= "$books_storage_dir/${book.id}"
                var bookCoverFile = File(book_storage_dir,"cover")

                //Если покрытие книги лежит локально в файле
                if (bookCoverFile.exists() and (bookCoverFile.length() > 5000)) {
                    // A cover file of 5000 bytes or less is not read; it is fetched below instead.
                    bundle.putByteArray("book_cover", bookCoverFile.readBytes())
                }

                //Если покрытие книги не хранится локально, то скачиваем его
                if(!bundle.containsKey("book_cover")){
                    val stream = ByteArrayOutputStream()
                    // Runs when no local cover was read, whether the file is missing or too small.
                    var output = ApiRequest(context).getImgBitmap(book.cover)
                    if (output == null) {
                        output = BitmapFactory.decodeResource(context.resources, R.drawable.tlen1)
                    }
                    if (output != null) {
                        // The bitmap is copied out as JPEG bytes at quality 100 and then recycled,
                        // because only the bytes are kept.
                        output.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        bundle.putByteArray("book_cover", stream.toByteArray())
                        output.recycle()
                    }
                }

                // "cover" holds the cover URL string, while "book_cover" holds the image bytes.
                bundle.putString("cover", book.cover)
                bundle.putLong("track_id", track.id)
                bundle.putLong("book_id", track.book_id)
                bundle.putString("track_name", track.name)
                bundle.putLong("track_duration", track.duration)
                bundle.putString("book_title", book.title)
                bundle.putString("author_name", book.author_name)
                bundle.putString("reader_name", book.reader_name)
                bundle.putString("track_number", track.number.toString())

                // 0 marks a missing neighbour track, so readers of "next_track" and "prev_track"
                // must treat 0 as none.
                if(track.next_id == null){
                    bundle.putLong("next_track", 0)
                }else{
                    bundle.putLong("next_track", track.next_id!!)
                }
                if(track.prev_id == null){
                    bundle.putLong("prev_track", 0)
                }else{
                    bundle.putLong("prev_track", track.prev_id!!)
                }
            }
        }

        // Empty when either lookup returned null.
        return bundle
    }
}
