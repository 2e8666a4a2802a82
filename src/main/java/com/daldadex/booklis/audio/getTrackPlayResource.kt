/*
 * Picks the ExoPlayer media source for a track described by a Bundle carrying book_id, track_id
 * and track_number. If the book is flagged in the "DownloadedBooks" preferences and its file
 * exists, is a regular file and is larger than 5000 bytes, that file is decrypted on read through
 * EncryptedDataSource, using an AES/CTR cipher whose key and IV come from string resources.
 * Otherwise BooksApi returns a stream URL at a quality that depends on the network type, and the
 * track is streamed over OkHttp with a disk cache. The result is null when there is no local file
 * and the API gives no stream.
 */
package com.daldadex.booklis.audio

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle

import com.daldadex.booklis.R
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.objects.books.TrackStore
import com.daldadex.booklis.utils.HashUtils
import com.daldadex.booklis.utils.NetworkConn
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util

import java.io.File
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.Cache
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

class getTrackPlayResource(private val context: Context): AsyncTask<Bundle, Int, ExtractorMediaSource>(){
    override fun doInBackground(vararg params: Bundle?): ExtractorMediaSource? {
        val bundle = params[0]!!

        val shared = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val books_storage_dir = shared.getString("books_storage_dir", context.getExternalFilesDir("")?.path+"/books")
        val downloaded = context.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(bundle.getLong("book_id").toString(), false)

        //Имя файла, в который загружается книга
        val book_file_name = HashUtils.sha1("" + bundle.getLong("book_id") + bundle.getLong("track_id") + bundle.getString("track_number"))
        //Путь к файлу книги
        val book_file_path = books_storage_dir + File.separator + bundle.getLong("book_id").toString()

        // The file name is the SHA-1 of the three values joined with no separator, e.g. book 7,
        // track 12, number "3" hashes "7123".
        val book_file = File(book_file_path, book_file_name)
        // `and` evaluates every operand, so all the file checks run even when downloaded is false.
        if(book_file.exists() and book_file.isFile() and (book_file.length()>5000) and downloaded) {
            val CIPHER_NAME = "AES/CTR/NoPadding"
            // The UTF-8 bytes of these resources must form a valid AES key length and a 16-byte
            // IV, or cipher.init throws.
            val key = SecretKeySpec(context.resources.getString(R.string.encsec).toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec (context.resources.getString(R.string.enciv).toByteArray(Charsets.UTF_8))
            // Needs the "BC" provider to be registered, or getInstance throws.
            val cipher = Cipher.getInstance(CIPHER_NAME, "BC")
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            // Every data source made by this factory shares the one cipher initialised above.
            val dataSourceFactory = object : DataSource.Factory {
                override fun createDataSource(): DataSource {
                    return EncryptedDataSource(cipher, null)
                }
            }
            return ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(book_file_path + File.separator + book_file_name))
        }else{
            // This is a network call; a null result is only checked after the client is built.
            var track_store = getTrackStore(bundle.getLong("track_id"))

            val okHttpClientBuilder = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .connectionPool(ConnectionPool(20, 2 * 60 * 1000, TimeUnit.MILLISECONDS))

            var cache = File(context.cacheDir.toString()+"/player")
            // Responses are cached in cacheDir/player, up to 10*1024*1024 = 10485760 bytes.
            var okHttpClient: Call.Factory = okHttpClientBuilder.cache(Cache(cache, 10 * 1024 * 1024)).build()
            var userAgent = Util.getUserAgent(context, "BooklisPlayer")
            var bandwidthMeter: TransferListener = DefaultBandwidthMeter()
            var dataSourceFactory = OkHttpDataSourceFactory(okHttpClient,
                    userAgent,
                    bandwidthMeter,
                    null)

            if (track_store != null) {
                return ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(track_store.download_url))
            }

        }

        // Reached when the track is not stored locally and the API returned no TrackStore.
        return null
    }

    /**
     * Uses "online_wifi_quality" on Wi-Fi and "online_mobile_quality" otherwise; both default to
     * "medium".
     */
    private fun getTrackStore(track_id: Long):TrackStore?{
        var api = BooksApi(context)
        if(NetworkConn.isWifi(context)){
            val quality = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("online_wifi_quality", "medium")
            return api.playTrack(track_id, quality)
        }else{
            val quality = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("online_mobile_quality", "medium")
            return api.playTrack(track_id, quality)
        }
    }
}
