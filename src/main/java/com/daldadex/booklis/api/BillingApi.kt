/*
 * Fetches the user's billing data with an authenticated GET and parses it with Gson into a Billing
 * object.
 */
package com.daldadex.booklis.api

import android.content.Context

import com.daldadex.booklis.objects.user.Billing
import com.google.gson.Gson

class BillingApi(private val context: Context) {

    private val gson = Gson()

    fun get(cache: Boolean = false): Billing? {

        val response = ApiRequest(context).sendReq(
                "https://audiobooks.example/api/v1/me/billing", "GET", null, cache
        )

        // Replies under five characters, including an empty failure reply, give null.
        return if(response.length < 5) null
        else gson.fromJson(response, Billing::class.java)
    }
}
