/*
 * Downloads the resource at one fixed URL through an OkHttp client with a disk cache, returning it
 * as a decoded Bitmap or as raw bytes. Both methods block the calling thread and return null for
 * any non-2xx status.
 */
package com.daldadex.booklis.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class BitmapProcessing(private val context: Context, private val url: String, private val timeout: Long = 15) {
    /**
     * Responses are cached in an images folder under the app cache directory, capped at 250 MiB;
     * timeout (seconds) applies only to connecting.
     */
    private val client:OkHttpClient = OkHttpClient.Builder().cache(Cache(File(context.cacheDir.toString()+ File.separator+"images"), 250 * 1024 * 1024)).retryOnConnectionFailure(true)
            .connectTimeout(timeout, TimeUnit.SECONDS).build()

    fun getBitmap(): Bitmap? {
        val request: Request = Request.Builder().url(url).build()
        val response: Response = client.newCall(request).execute()
        if (response.isSuccessful()) {
            // use closes the body after decoding; decodeStream returns null if the bytes are not a
            // decodable image.
            return response.body()!!.use { BitmapFactory.decodeStream(it.byteStream()) }
        }
        response.close()
        return null
    }

    @Throws(IOException::class)
    fun getBytes(): ByteArray? {
        val request: Request = Request.Builder().url(url).build()
        val response: Response = client.newCall(request).execute()
        if (response.isSuccessful()) {
            return response.body()!!.bytes()
        }
        response.close()
        return null
    }
}
