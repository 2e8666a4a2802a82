/*
 * Stand-in for ExoPlayer 2.9's OkHttp extension factory, OkHttpDataSourceFactory(Call.Factory,
 * userAgent, TransferListener?, CacheControl?) (only the 2.14+ line is served, with another API):
 * each createDataSource() gives a new OkHttpDataSource with the listener added.
 */
package com.google.android.exoplayer2.ext.okhttp

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener
import okhttp3.CacheControl
import okhttp3.Call

class OkHttpDataSourceFactory(
    private val callFactory: Call.Factory,
    private val userAgent: String,
    private val listener: TransferListener?,
    private val cacheControl: CacheControl?
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        val dataSource = OkHttpDataSource(callFactory, userAgent, cacheControl)
        dataSource.addTransferListener(listener)
        return dataSource
    }
}
