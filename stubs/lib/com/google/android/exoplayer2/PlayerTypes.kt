/*
 * Stand-ins for small ExoPlayer 2.9 value types (only the 2.14+ line is served, with another API):
 * ExoPlaybackException (a failure reported to Player.EventListener.onPlayerError),
 * PlaybackParameters (playback speed) and Timeline (the type of onTimelineChanged's argument;
 * it carries nothing the app reads).
 */
package com.google.android.exoplayer2

/** Playback failed; [cause] is what the source threw while it was opened or read. */
class ExoPlaybackException(cause: Exception) : Exception(cause)

class PlaybackParameters(val speed: Float)

class Timeline
