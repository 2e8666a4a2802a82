/*
 * Sends a login-related request on a background thread with OkHttp and returns the reply body as a
 * string, or an empty string on any failure. Only the first RequestBooklis passed in is used. Its
 * args go into the query string for GET and into a form-encoded body for other methods.
 * ApiRequest.sendAuth runs this task and blocks on get() for the result.
 */
package com.daldadex.booklis.api

import android.os.AsyncTask

import com.daldadex.booklis.utils.BuildRequestQuery

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 *
 * Class queue background request
 *
 */
class AsyncAuth(): AsyncTask<RequestBooklis, Int, String>() {

    override fun doInBackground(vararg params: RequestBooklis): String {

        /**
         *
         * OkHttp client init
         *
         */
        val client = OkHttpClient.Builder()
                .connectTimeout(50, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

        var url = params[0].url

        if (params[0].method == "GET" && params[0].args != null) {

            url = params[0].url + BuildRequestQuery.buildQueryString(params[0].args)
        }

        val uri = URL(url)

        // Both noStore and noCache are set, so replies are never served from or saved to the HTTP
        // cache whatever use_cache holds.
        val request_builder = Request.Builder().url(uri)
                .cacheControl(CacheControl.Builder().noStore().noCache().build())

        if (params[0].method != "GET" && params[0].args != null) {

            request_builder.method(
                    params[0].method,
                    RequestBody.create(
                            MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"),
                            BuildRequestQuery.buildQueryPost(params[0].args)))
        }

        val request = request_builder.build()

        /**
         *
         * Request response as JSON string
         *
         */
        try {
            val response = client.newCall(request).execute()
            // Any non-2xx code, such as a 401 on wrong credentials, returns an empty string, as an
            // IOException does below, so callers cannot tell these cases apart.
            if (!response.isSuccessful) return ""
            if (response.code() >= 400) return ""
            return response.body()!!.string()

        } catch (e: IOException) {

            return ""
        }
    }
}
