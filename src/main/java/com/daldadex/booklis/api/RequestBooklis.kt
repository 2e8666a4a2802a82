/*
 * Bundles one request's URL, method, optional args map and two flags, use_cache and get_resp, both
 * true by default.
 */
package com.daldadex.booklis.api

data class RequestBooklis(val url: String, val method: String, val args:Map<String, String>?, val use_cache:Boolean = true, val get_resp:Boolean = true)
