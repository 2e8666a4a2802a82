/*
 * Fetches the genre list through ApiRequest with both trailing flags true and parses it into an
 * ArrayList<Genre>, giving null for a reply under two characters.
 */
package com.daldadex.booklis.api

import android.content.Context
import com.daldadex.booklis.objects.genres.Genre
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GenresApi(private val context: Context) {
    private val gson = Gson()

    fun getGenres(): ArrayList<Genre>? {
        val resp = ApiRequest(context).sendReq("https://audiolibrary.example/api/v1/genres", "GET", null, true, true)
        if(resp.length < 2) return null
        return gson.fromJson(resp, object : TypeToken<ArrayList<Genre>>() {}.type)
    }
}
