package com.daldadex.booklis.api

import android.content.Context
import android.content.Intent
import android.os.AsyncTask

import com.daldadex.booklis.LoginActivity
import com.daldadex.booklis.database.helpers.JWTDBHelper
import com.daldadex.booklis.database.models.JWTModel
import com.daldadex.booklis.objects.user.JWT
import com.daldadex.booklis.utils.BuildRequestQuery
import com.google.gson.Gson

import java.io.DataOutputStream
import java.io.IOException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

/**
 *
 * Class queue background request
 *
 * @param[context]       context
 */

class AsyncRequest(private val context: Context): AsyncTask<RequestBooklis, Int, String>() {

    /**
     * jwt_key holds the token in use and is replaced after a successful refresh.
     */
    private val gson = Gson()
    private var jwt_key: String? = null

    override fun doInBackground(vararg params: RequestBooklis): String {

        /**
         *
         * Check presence of user token in the local DB [JWTDBHelper]
         * If no token is stored, redirect to the login page
         *
         */
        jwtToken()

        // The sentinel "no_jwt" means no stored token; jwtToken has already opened the login
        // screen.
        if (jwt_key == "no_jwt") {

            return ""
        }

        var url = params[0].url

        // For GET, args are appended to the URL; for other methods they become the body below.
        if (params[0].args != null) {

            if (params[0].method == "GET") {

                url = params[0].url + BuildRequestQuery.buildQueryString(params[0].args)
            }
        }

        /**
         *
         * Sender params
         *
         */

        var query_post = ""
        var response = ""

        if (params[0].args != null) {

            if (params[0].method != "GET") query_post = BuildRequestQuery.buildQueryPost(params[0].args)
        }

        /**
         *
         * HTTP connection url and method
         *
         */

        val uri = URL(url)
        // The cast means only https URLs are accepted; an http URL fails here.
        var urlConnection = uri.openConnection() as HttpsURLConnection

        /**
         * HTTP 'Authorization' headers && configs
         *
         * setRequestProperty("Authorization", "Bearer JWT")
         * JWT auth token generated from user login and renewing tokens methods
         *
         */

        urlConnection.setRequestProperty("Authorization", "Bearer $jwt_key")
        urlConnection.requestMethod = params[0].method

        // Non-GET requests never use the cache, and GET skips it only when use_cache is false.
        if (!params[0].use_cache || params[0].method != "GET") {
            urlConnection.useCaches = false
        }

        /**
         *
         * HTTP GET request
         * request + renewing previous JWT token or redirect to login page
         *
         */
        if (params[0].method == "GET") {

            val resp_code = urlConnection.responseCode

            // Any 4xx or 5xx is treated as an expired token: refresh once, then retry, else send
            // the user to login.
            if (resp_code >= 400) {

                urlConnection.errorStream.close()

                // renewJWT also stores the new token and sets jwt_key itself.
                jwt_key = renewJWT(jwt_key)

                if (jwt_key != null) {

                    urlConnection = uri.openConnection() as HttpsURLConnection
                    urlConnection.setRequestProperty("Authorization", "Bearer $jwt_key")
                    urlConnection.requestMethod = params[0].method

                    if (urlConnection.responseCode >= 400) {

                        urlConnection.errorStream.close()
                        toLogindPage()
                        return ""
                    }

                    // The retried GET's body is the answer
                    response = urlConnection.inputStream.bufferedReader().readText()
                    urlConnection.inputStream.close()

                } else {

                    toLogindPage()
                    return ""
                }

            } else if (resp_code < 400) {

                // Read the body before the headers and closing the stream.
                response = urlConnection.inputStream.bufferedReader().readText()

                // When the server sends a fresh token in the Authorization header, it is stored
                // after stripping the "Bearer " prefix.
                val auth_token = urlConnection.getHeaderField("Authorization")

                urlConnection.inputStream.close()
                if (auth_token != null) updateJWTDB(auth_token.replace("Bearer ", ""))
            }
        }

        /**
         *
         * HTTP POST, PUT, PATCH, DELETE request
         * request + renewing previous JWT token or redirect to login page
         *
         */
        if (params[0].method != "GET") {
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)

            // The body is written before connect(); responseCode then completes the exchange.
            val out = DataOutputStream(urlConnection.outputStream)
            out.write(query_post.toByteArray())
            out.flush()
            out.close()

            urlConnection.connect()

            val resp_code = urlConnection.responseCode

            if (resp_code >= 400) {

                urlConnection.errorStream.close()

                jwt_key = renewJWT(jwt_key)

                if (jwt_key != null) {

                    // The retried connection sends the form body again.
                    urlConnection = uri.openConnection() as HttpsURLConnection
                    urlConnection.setRequestProperty("Authorization", "Bearer $jwt_key")
                    urlConnection.requestMethod = params[0].method
                    urlConnection.setDoOutput(true)
                    val retryOut = DataOutputStream(urlConnection.outputStream)
                    retryOut.write(query_post.toByteArray())
                    retryOut.close()

                    if (urlConnection.responseCode >= 400) {

                        urlConnection.errorStream.close()
                        toLogindPage()
                        return ""
                    }

                    if (params[0].get_resp) {
                        response = urlConnection.inputStream.bufferedReader().readText()
                    } else urlConnection.responseCode

                    urlConnection.inputStream.close()

                } else {

                    toLogindPage()
                    return ""
                }

            } else {

                if (params[0].get_resp) {
                    response = urlConnection.inputStream.bufferedReader().readText()
                } else urlConnection.responseCode

                val auth_token = urlConnection.getHeaderField("Authorization")
                urlConnection.inputStream.close()
                if (auth_token != null) updateJWTDB(auth_token.replace("Bearer ", ""))
            }
        }

        return response
    }

    /**
     *
     * Read user token
     *
     * see [JWTDBHelper]
     *
     * Sets [jwt_key]
     *
     */
    private fun jwtToken() {

        val jwt = JWTDBHelper(context).read()

        if (jwt != null) {
            jwt_key = jwt.jwt

        } else {
            // A sentinel rather than null, so doInBackground can tell "no token" from a failed
            // refresh.
            jwt_key = "no_jwt"
            toLogindPage()
        }
    }

    /**
     *
     * Renew user token
     *
     * returns the new token or null
     *
     */
    @Throws(IOException::class)
    private fun renewJWT(jwt: String?): String? {

        // The refresh call authenticates with the current token and returns a JSON body holding
        // the new one.
        val url = "https://audiobooks.example/api/v1/auth/refresh"
        val uri = URL(url)
        val urlc = uri.openConnection() as HttpsURLConnection

        urlc.setRequestProperty("Authorization", "Bearer $jwt")
        urlc.requestMethod = "GET"

        if (urlc.responseCode < 400) {

            val response = urlc.inputStream.bufferedReader().readText()
            urlc.inputStream.close()

            val jwtObj = gson.fromJson(response, JWT::class.java)

            updateJWTDB(jwtObj.token.toString())
            jwt_key = jwtObj.token.toString()

            return jwtObj.token.toString()

        } else {

            // The error stream is closed to release the connection before returning null.
            urlc.errorStream.close()
        }

        return null
    }

    /**
     *
     * To Login Activity
     *
     * see [LoginActivity]
     *
     */
    private fun toLogindPage(){

        // Started from a non-activity context too, so the intent asks for a new task.
        val intent = Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     *
     * Update user token in the local DB
     *
     * see [JWTDBHelper]
     *
     */
    private fun updateJWTDB(jwt: String){

        // The token is always stored with the second field set to "no".
        JWTDBHelper(context).update(JWTModel(jwt,"no"))
    }
}
