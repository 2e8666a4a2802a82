/*
 * Stand-ins for ExoPlayer 2.9's track selection types (only the 2.14+ line is served, with another
 * API): TrackSelector, DefaultTrackSelector (what ExoPlayerFactory.newSimpleInstance takes) and
 * TrackSelectionArray (handed to Player.EventListener.onTracksChanged). The stand-in player
 * renders nothing, so there is nothing to select and these carry nothing.
 */
package com.google.android.exoplayer2.trackselection

abstract class TrackSelector

class DefaultTrackSelector : TrackSelector()

class TrackSelectionArray
