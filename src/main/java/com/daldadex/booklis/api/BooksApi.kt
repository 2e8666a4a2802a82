/*
 * Wraps the audiobook endpoints: each method sends a GET through ApiRequest.sendReq and turns the
 * returned string into a model with one shared Gson. A reply shorter than two characters counts as
 * no data and gives null instead of a parse attempt. playTrack and getBookSize pass false as the
 * fourth argument, which getBook exposes as use_cache.
 */
package com.daldadex.booklis.api

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Books
import com.daldadex.booklis.objects.books.Track
import com.daldadex.booklis.objects.books.TrackStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BooksApi(private val context: Context) {
    private val gson = Gson()

    fun getBooks(args:Map<String, String>?): Books? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/books", "GET", args)
        if(resp.length < 2) return null
        return gson.fromJson(resp, Books::class.java)
    }

    fun getBook(book_id:Long, use_cache:Boolean = true): Book? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/book/$book_id", "GET", null, use_cache)
        if(resp.length < 2) return null
        return gson.fromJson(resp, Book::class.java)
    }

    fun getTracks(book_id:Long): ArrayList<Track>? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/book/$book_id/tracks", "GET", null)
        if(resp.length < 2) return null
        // The TypeToken keeps the generic ArrayList<Track> type, which a plain class literal loses
        // to erasure.
        return gson.fromJson(resp, object : TypeToken<ArrayList<Track>>() {}.type)
    }

    fun getTrack(track_id:Long): Track? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/track/$track_id", "GET", null)
        if(resp.length < 2) return null
        return gson.fromJson(resp, Track::class.java)
    }

    fun playTrack(track_id:Long, quality:String = "medium", format:String = "mp3"): TrackStore? {
        // Format comes before quality in the path, so track 7 with defaults requests
        // .../track/7/play/mp3/medium.
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/track/$track_id/play/$format/$quality", "GET", null, false)
        if(resp.length < 2) return null
        return gson.fromJson(resp, TrackStore::class.java)
    }

    fun searchBooks(terms:String): Array<Book>? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/books/search", "GET", mapOf( "terms" to terms), true)
        if(resp.length < 2) return null
        // Replies of two or three characters, such as an empty JSON array "[]", also give null;
        // only longer ones are parsed.
        return if(resp.length > 3) gson.fromJson(resp, object : TypeToken<Array<Book>>() {}.type)
        else null
    }

    fun getBookSize(book_id:Long): Long? {
        val sp: SharedPreferences = context.getSharedPreferences("UserSettings", MODE_PRIVATE)
        // The size is asked for at the user's download_quality setting, medium if unset, so it
        // matches what a download would fetch.
        val quality =sp.getString("download_quality", "medium")

        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/book/$book_id/size/$quality", "GET", null, false)
        if(resp.length < 2) return null
        // The reply must be a bare integer; toLong throws NumberFormatException for anything else.
        return resp.toLong()
    }
}
