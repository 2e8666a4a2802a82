/*
 * Stand-in for ExoPlayer 2.9's ExtractorMediaSource (only the 2.14+ line is served, with another
 * API): Factory(DataSource.Factory).createMediaSource(Uri) pairs a URI with the factory whose
 * DataSources the SimpleExoPlayer stand-in opens and reads it through.
 */
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource private constructor(
    internal val dataSourceFactory: DataSource.Factory,
    internal val uri: Uri
) {
    class Factory(private val dataSourceFactory: DataSource.Factory) {
        fun createMediaSource(uri: Uri): ExtractorMediaSource = ExtractorMediaSource(dataSourceFactory, uri)
    }
}
