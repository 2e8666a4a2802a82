package com.daldadex.booklis.utils

import java.net.URLEncoder

// Request parameters as URL-encoded text
object BuildRequestQuery {

    /**
     * Query appended straight to a URL: "?k=v&k=v", or "" when there is nothing to send.
     */
    fun buildQueryString(args: Map<String, String>?): String {
        return if (args.isNullOrEmpty()) "" else "?" + buildQueryPost(args)
    }

    /**
     * Form body "k=v&k=v" with keys and values URL-encoded as UTF-8.
     */
    fun buildQueryPost(args: Map<String, String>?): String {
        return args.orEmpty().entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
    }
}
