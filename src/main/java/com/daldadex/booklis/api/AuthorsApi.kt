/*
 * Wraps the author end-points: each method sends a GET through ApiRequest.sendReq and parses the
 * JSON reply with Gson. A reply shorter than two characters, such as the empty string the request
 * layer returns on failure, becomes null. Callers therefore check for null rather than catching
 * errors.
 */
package com.daldadex.booklis.api

import android.content.Context

import com.daldadex.booklis.objects.authors.Author
import com.daldadex.booklis.objects.authors.AuthorItem
import com.daldadex.booklis.objects.authors.Authors
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class AuthorsApi(private val context: Context) {

    private val gson = Gson()

    fun getAuthors(args: Map<String, String>?): Authors? {

        val response = ApiRequest(context).sendReq(
                "https://audiobooks.example/api/v1/authors", "GET", args
        )

        return if (response.length < 2) null
        else {
            gson.fromJson(response, Authors::class.java)
        }
    }

    fun getAuthor(author_id: Long): Author? {

        val response = ApiRequest(context).sendReq(
                "https://audiobooks.example/api/v1/author/" + author_id, "GET", null
        )

        return if (response.length < 2) null
        else {
            gson.fromJson(response, Author::class.java)
        }
    }

    fun getAuthorsList(): ArrayList<AuthorItem>? {

        val response = ApiRequest(context).sendReq(
                "https://audiobooks.example/api/v1/authors/list/names", "GET", null, true, true
        )

        // A reply of two or three characters, for example "[]" when there are no names, also
        // yields null, so an empty list is never returned.
        return if (response.length < 2) null
        else if (response.length > 3) gson.fromJson(
                response, object : TypeToken<ArrayList<AuthorItem>>() {}.type)
        else null
    }
}
