/*
 * Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter (only the 2.14+ line is served, with another
 * API): a TransferListener handed to the OkHttp data source. Nothing asks it for a bandwidth
 * estimate (the stand-in player adapts no bit rate), so it keeps none and ignores the events.
 */
package com.google.android.exoplayer2.upstream

class DefaultBandwidthMeter : TransferListener {
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean) {}

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean, bytesTransferred: Int) {}

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec?, isNetwork: Boolean) {}
}
