/*
 * Stand-in for ExoPlayer 2.9's ExoPlayerFactory (only the 2.14+ line is served, with another API):
 * newSimpleInstance(Context, TrackSelector) makes a SimpleExoPlayer stand-in bound to the calling
 * thread's looper.
 */
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.TrackSelector

object ExoPlayerFactory {
    /** The player renders no sound, so it needs neither the context nor the track selector. */
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: TrackSelector): SimpleExoPlayer = SimpleExoPlayer()
}
