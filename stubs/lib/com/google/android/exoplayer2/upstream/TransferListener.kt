/*
 * Stand-in for ExoPlayer 2.9's TransferListener (only the 2.14+ line is served, with another API):
 * what a DataSource tells about its transfers, as the app's EncryptedDataSource and the OkHttp
 * data source stand-in call it.
 */
package com.google.android.exoplayer2.upstream

interface TransferListener {
    fun onTransferStart(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean)

    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean, bytesTransferred: Int)

    fun onTransferEnd(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean)
}
