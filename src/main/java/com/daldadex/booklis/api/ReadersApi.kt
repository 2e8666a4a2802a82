/*
 * Queries the reader endpoints through ApiRequest and parses each reply with one shared Gson,
 * returning null whenever the reply has fewer than two characters.
 */
package com.daldadex.booklis.api

import android.content.Context
import com.daldadex.booklis.objects.readers.Reader
import com.daldadex.booklis.objects.readers.ReaderItem
import com.daldadex.booklis.objects.readers.Readers
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReadersApi(private val context: Context) {
    private val gson = Gson()

    fun getReaders(args:Map<String, String>?): Readers? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/readers", "GET", args)
        if(resp.length < 2) return null
        return gson.fromJson(resp, Readers::class.java)
    }

    fun getReader(reader_id:Long): Reader? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/reader/$reader_id", "GET", null)
        if(resp.length < 2) return null
        return gson.fromJson(resp, Reader::class.java)
    }

    fun getReadersList(): ArrayList<ReaderItem>? {
        // Both trailing flags are true here, as in GenresApi's list request.
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/readers/list/names", "GET", null, true, true)
        if(resp.length < 2) return null
        // A reply of two or three characters, such as "[]" for an empty list, also yields null, so
        // callers never get an empty list.
        return if(resp.length > 3) gson.fromJson(resp, object : TypeToken<ArrayList<ReaderItem>>() {}.type)
                else null
    }
}
