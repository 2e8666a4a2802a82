/*
 * Stand-in for ExoPlayer 2.9's TrackGroupArray (only the 2.14+ line is served, with another API):
 * handed to Player.EventListener.onTracksChanged; the stand-in player selects no tracks, so it
 * carries nothing.
 */
package com.google.android.exoplayer2.source

class TrackGroupArray
