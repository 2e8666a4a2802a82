/*
 * Stand-ins for small ExoPlayer 2.9 value types (only the 2.14+ line is served, with another API):
 * ExoPlaybackException (a failure reported to Player.EventListener.onPlayerError),
 * PlaybackParameters (playback speed and pitch) and Timeline (handed to onTimelineChanged once a
 * prepared source is known; it carries nothing the app reads).
 */
package com.google.android.exoplayer2

/** Playback failed; [cause] is what the source threw while it was opened or read. */
class ExoPlaybackException(cause: Exception) : Exception(cause)

class PlaybackParameters @JvmOverloads constructor(val speed: Float, val pitch: Float = 1f) {
    init {
        require(speed > 0f && pitch > 0f) { "speed and pitch must be positive" }
    }

    override fun equals(other: Any?): Boolean =
        other is PlaybackParameters && other.speed == speed && other.pitch == pitch

    override fun hashCode(): Int = 31 * speed.hashCode() + pitch.hashCode()
}

class Timeline
