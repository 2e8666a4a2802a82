/*
 * Stand-in for ExoPlayer 2.9's OkHttpDataSource (only the 2.14+ line is served, with another API):
 * a DataSource that fetches DataSpec.uri with OkHttp 3, sending the User-Agent, the optional
 * CacheControl and a Range header from DataSpec.position (and length), and reads the response body.
 * A non-2xx answer fails open with an IOException; a server that ignores Range (200 for a request
 * from a later position) has the bytes before the position skipped.
 */
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * Keeps one response at a time: open fills response and body, read counts bytesRemaining down, and
 * close releases them, telling listeners of the end only when open got that far.
 */
class OkHttpDataSource(
    private val callFactory: Call.Factory,
    private val userAgent: String,
    private val cacheControl: CacheControl?
) : DataSource {

    private val listeners = CopyOnWriteArrayList<TransferListener>()
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var body: InputStream? = null
    private var bytesRemaining = C.LENGTH_UNSET
    private var opened = false

    override fun addTransferListener(transferListener: TransferListener?) {
        if (transferListener != null) listeners.addIfAbsent(transferListener)
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        val request = Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent)
        if (cacheControl != null) request.cacheControl(cacheControl)
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET) {
            val last = if (dataSpec.length == C.LENGTH_UNSET) "" else (dataSpec.position + dataSpec.length - 1).toString()
            request.header("Range", "bytes=${dataSpec.position}-$last")
        }
        val response = callFactory.newCall(request.build()).execute()
        this.response = response
        val responseBody = response.body()
        // A non-2xx answer gives a plain IOException here, where ExoPlayer's OkHttpDataSource
        // throws HttpDataSource.InvalidResponseCodeException, a subclass of it.
        if (!response.isSuccessful || responseBody == null) {
            throw IOException("HTTP ${response.code()} ${response.message()} for ${dataSpec.uri}")
        }
        val stream = responseBody.byteStream()
        val rangeIgnored = response.code() == 200 && dataSpec.position > 0
        // The stub skips the ignored-range bytes inside open, whereas ExoPlayer's class skips them
        // during the first reads.
        if (rangeIgnored) skipFully(stream, dataSpec.position)
        val contentLength = responseBody.contentLength()
        bytesRemaining = when {
            dataSpec.length != C.LENGTH_UNSET -> dataSpec.length
            contentLength == -1L -> C.LENGTH_UNSET
            rangeIgnored -> contentLength - dataSpec.position
            else -> contentLength
        }
        body = stream
        opened = true
        for (listener in listeners) listener.onTransferStart(this, dataSpec, true)
        return bytesRemaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val stream = body ?: throw IOException("read before open")
        val toRead = if (bytesRemaining == C.LENGTH_UNSET) readLength else minOf(bytesRemaining, readLength.toLong()).toInt()
        val read = stream.read(buffer, offset, toRead)
        if (read == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) throw EOFException("${dataSpec?.uri} ended $bytesRemaining bytes early")
            return C.RESULT_END_OF_INPUT
        }
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read
        for (listener in listeners) listener.onBytesTransferred(this, dataSpec, true, read)
        return read
    }

    /** The URL the response came from (after redirects), while open. */
    override fun getUri(): Uri? = response?.let { Uri.parse(it.request().url().toString()) }

    override fun close() {
        val wasOpened = opened
        opened = false
        try {
            response?.close()
        } finally {
            response = null
            body = null
            if (wasOpened) for (listener in listeners) listener.onTransferEnd(this, dataSpec, true)
        }
    }

    @Throws(IOException::class)
    private fun skipFully(stream: InputStream, count: Long) {
        val scratch = ByteArray(8192)
        var left = count
        while (left > 0) {
            val read = stream.read(scratch, 0, minOf(left, scratch.size.toLong()).toInt())
            if (read == -1) throw EOFException("${dataSpec?.uri} is shorter than position $count")
            left -= read
        }
    }
}
