package com.daldadex.booklis.api

import android.content.Context
import android.graphics.Bitmap

import com.daldadex.booklis.utils.NetworkConn

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Class queue/send requests to Booklis servers
 *
 * @param[context]       context
 */

class ApiRequest(private val context: Context) {

    /**
     * Method for requests along JWT token
     * On timeout the request is repeated once with a 7000 s connect timeout
     *
     * @param[url]      end-point
     * @param[method]   [method POST|GET|PATCH|DELETE]
     * @param[args]     key/value request params
     * @param[use_cache]
     * @param[get_resp]
     * @param[login_redirect]
     *
     * RequestProcessing(context, requestBooklis).send()
     * '.send()' returns response as a string
     *
     */
    fun sendReq(url: String, method: String, args: Map<String, String>?
                , use_cache: Boolean = true, get_resp: Boolean = true
                , login_redirect: Boolean = true): String {
        // A timeout gets exactly one retry; any other exception, or a second timeout, propagates
        // to the caller.
        return try {
            RequestProcessing(context,
                    RequestBooklis(url, method, args, use_cache, get_resp)
                    , withLoginRedirect = login_redirect).send()
        } catch (e: SocketTimeoutException) {
            // The retry passes 7000L as the timeout argument, so the second attempt waits up to
            // 7000 seconds to connect.
            RequestProcessing(context,
                    RequestBooklis(url, method, args, use_cache, get_resp), 7000L
                    , login_redirect).send()
        }
    }

    /**
     * Method for image download
     *
     * @param[src] image url
     *
     * BitmapProcessing(context, src).getBitmap()
     * '.getBitmap()' returns bitmap
     */
    fun getImgBitmap(src: String): Bitmap? {
        // Returns null without trying when there is no network connection.
        return if(NetworkConn.isNetworkConnected(context)) {

            // Timeouts and unknown host errors each get one retry; a second failure of the same
            // kind is thrown.
            try {
                BitmapProcessing(context, src).getBitmap()
            } catch (e: SocketTimeoutException) {
                BitmapProcessing(context, src).getBitmap()
            } catch (e: UnknownHostException) {
                BitmapProcessing(context, src).getBitmap()
            }
        } else null
    }

    /**
     * Unlike getImgBitmap, this does not check connectivity first and retries only on timeout.
     */
    @Throws(IOException::class)
    fun getImgBytes(src: String): ByteArray? {

        return try {
            BitmapProcessing(context, src).getBytes()
        } catch (e: SocketTimeoutException) {
            BitmapProcessing(context, src).getBytes()
        }
    }

    /**
     * Method for user authentication requests
     *
     * @param[url]      end-point
     * @param[method]   [method POST|GET]
     * @param[args]     key/value request params
     *
     * AsyncAuth().execute(requestBooklis).get()
     * '.get()' returns response as a string
     *
     */
    fun sendAuth(url: String, method: String, args: Map<String, String>?
            , use_cache: Boolean = true , get_resp: Boolean = true): String {
        // get() blocks the calling thread until the background task finishes, so this must not run
        // on the main thread.
        return AsyncAuth().execute(
                RequestBooklis(url, method, args, use_cache, get_resp)).get()
    }
}
