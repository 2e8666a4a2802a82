/*
 * Stand-in for ExoPlayer 2.9's Player interface (only the 2.14+ line is served, with another API):
 * STATE_ENDED and Player.EventListener with the ten callbacks that MediaPlaybackService overrides.
 */
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface Player {

    interface EventListener {
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int)
        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?)
        fun onLoadingChanged(isLoading: Boolean)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onRepeatModeChanged(repeatMode: Int)
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean)
        fun onPlayerError(error: ExoPlaybackException?)
        fun onPositionDiscontinuity(reason: Int)
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?)
        fun onSeekProcessed()
    }

    companion object {
        /** The position has reached the end of the source. */
        const val STATE_ENDED = 4
    }
}
