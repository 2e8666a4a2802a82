/*
 * Stand-in for ExoPlayer 2.9's Player interface (only the 2.14+ line is served, with another API):
 * the playback state constants and Player.EventListener, whose ten callbacks all have empty
 * defaults, as in 2.9, so a listener overrides only what it needs.
 */
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface Player {

    interface EventListener {
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onPlayerError(error: ExoPlaybackException?) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
        fun onSeekProcessed() {}
    }

    companion object {
        /** Nothing to play: not prepared yet, stopped, or failed. */
        const val STATE_IDLE = 1
        /** Prepared, but the source is still being read. */
        const val STATE_BUFFERING = 2
        /** Able to play from the current position. */
        const val STATE_READY = 3
        /** The position has reached the end of the source. */
        const val STATE_ENDED = 4

        /** onPositionDiscontinuity reason: the position jumped because of seekTo. */
        const val DISCONTINUITY_REASON_SEEK = 1

        /** onTimelineChanged reason: a prepared source became known. */
        const val TIMELINE_CHANGE_REASON_PREPARED = 0
    }
}
