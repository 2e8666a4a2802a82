/*
 * Sends one configured request to the service over OkHttp and returns the response body as a
 * string, or an empty string on any failure. send() drives the flow: it calls request(), which
 * builds each call through buildRequest(), and on a status of 400 or more it asks renewJWT() for a
 * new token and repeats the call once. The token is kept under "jwt" in the UserSettings
 * preferences. request() and renewJWT() write it, and buildRequest() reads it afresh for every
 * call, which is what lets the retry carry the renewed token.
 */
package com.daldadex.booklis.api

import android.content.Context
import android.content.Intent
import com.daldadex.booklis.LoginActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.objects.user.JWT
import com.daldadex.booklis.utils.BuildRequestQuery
import com.daldadex.booklis.utils.NetworkConn
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class RequestProcessing(private val context: Context, private val req: RequestBooklis, private val timeout: Long = 15, private val withLoginRedirect: Boolean = true) {
    private val gson = Gson()

    /**
     * The client is built once per instance from the outer req. Every call through it, the token
     * refresh included, shares this cache choice and a pool of up to 30 idle connections kept for
     * 2 minutes.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(30, 2, TimeUnit.MINUTES))
            .apply {
                // 150 * 1024 * 1024 = 157,286,400 bytes of disk cache.
                val cacheSize: Long = 150 * 1024 * 1024
                if (req.use_cache && req.method == "GET") {
                    val cache = Cache(File(context.cacheDir.toString() + File.separator + "okhttp"), cacheSize)
                    cache(cache)
                }
                // This test is the complement of the one above, so exactly one branch runs: only
                // GET requests with use_cache set get a disk cache.
                if (!req.use_cache || req.method != "GET")
                    cache(null)
            }
            .build()

    fun send(): String {
        // When offline, nothing is sent and the caller gets the same empty string as a failed
        // request.
        if (!NetworkConn.isNetworkConnected(context))
            return ""

        val result = request()
        if (result["status"]!!.toInt() < 400)
            return result["response"]!!

        // Refresh the token and try once more
        val renewed = renewJWT()
        val retryResult = request()
        if (retryResult["status"]!!.toInt() < 400)
            return retryResult["response"]!!

        // Only a token that could not be renewed sends the user to log in; a 401-403 that a fresh
        // token still gets (a free user's play link) is about rights, not the login
        if (retryResult["status"]!!.toInt() > 400 && retryResult["status"]!!.toInt() <= 403 && !renewed && withLoginRedirect)
            // FLAG_ACTIVITY_NEW_TASK is needed because context is not required to be an Activity.
            context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return ""
    }

    @Throws(MalformedURLException::class)
    private fun buildRequest(customReq: RequestBooklis? = null): okhttp3.Request {
        val booklisReq = customReq ?: req

        // GET arguments go into the query string; other methods carry them as a form-encoded body
        // below.
        val urlString = if (booklisReq.method == "GET" && booklisReq.args != null) {
            booklisReq.url + BuildRequestQuery.buildQueryString(booklisReq.args)
        }else {
            booklisReq.url
        }

        val url = URL(urlString)

        return Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer ${context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("jwt", "")}")
                .addHeader("Connection", "keep-alive")
                .addHeader("X-Client-Booklis", context.getString(R.string.devheader))
                .apply {
                    if (booklisReq.method != "GET" && booklisReq.args != null)
                        method(booklisReq.method, RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), BuildRequestQuery.buildQueryPost(booklisReq.args)))

                    // A non-GET with no arguments gets a null body; a GET keeps the builder's
                    // default method.
                    if (booklisReq.method != "GET" && booklisReq.args == null)
                        method(booklisReq.method, null)
                }
                .build()
    }

    private fun request(customReq: RequestBooklis? = null): Map<String, String> {
        // This value is only returned for a non-success code; a success and an IOException both
        // return earlier.
        var status = "500"
        try {
            val res = client.newCall(buildRequest(customReq)).execute()
            if (res.isSuccessful) {
                if (res.code() < 400) {
                    // A token the server sends back in the Authorization header replaces the
                    // stored one, stored without its "Bearer " prefix.
                    val jwtToken = res.header("Authorization", null)
                    if (jwtToken != null)
                        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("jwt", jwtToken.replace("Bearer ", "")).apply()
                }

                // isSuccessful means a 2xx code, so the body is read and returned with that code.
                return mapOf("status" to res.code().toString(), "response" to res.body()!!.string())
            }
            // Any other answer keeps its own status, so send() can tell a refused token apart
            status = res.code().toString()
            res.close()
        } catch (e: IOException) {
            return mapOf("status" to "500", "response" to "")
        }
        return mapOf("status" to status, "response" to "")
    }

    private fun renewJWT(): Boolean {
        val renewReq = RequestBooklis("https://audiobook-service.example/api/v1/auth/refresh", "GET", null, false, true)
        val result = request(renewReq)
        // Only exactly 200 counts as renewed. The body is parsed as a JWT and its token is stored
        // before send() retries.
        if (result["status"]!!.toInt() == HttpURLConnection.HTTP_OK) {
            val jwtObj = gson.fromJson(result["response"]!!, JWT::class.java)
            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("jwt", jwtObj.token).apply()
            return true
        }
        return false
    }
}
