/*
 * Runs once the media browser has connected. In the background it sends the "UPD_POSITION" custom
 * command to the session. On the UI thread it then binds the play and pause actions on slidePanel
 * and sets the seek bar from the controller's current metadata and playback position.
 */
package com.daldadex.booklis

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class MediaConnectedAsync(private val callbacks: BookActivity.mConnectionCallbacks) : (AnkoAsyncContext<BookActivity.mConnectionCallbacks>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<BookActivity.mConnectionCallbacks>) {
        callbacks.activity.mMediaController!!.sendCommand("UPD_POSITION", null, null)

        it.uiThread {
            callbacks.activity.playerBuilder.actionPlay(callbacks.activity, callbacks.activity.slidePanel, callbacks.activity.mMediaController)
            callbacks.activity.playerBuilder.actionPause(callbacks.activity, callbacks.activity.slidePanel, callbacks.activity.mMediaController!!)
            // The playback state and metadata are read with no null check, so the session must
            // already have both.
            callbacks.activity.playerBuilder.updSeekBar(callbacks.activity.mMediaController!!.metadata, callbacks.activity.slidePanel, callbacks.activity.mMediaController!!.playbackState.position)
        }

    }
}
