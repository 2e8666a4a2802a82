/*
 * Handles a press of the listen button. It shows a progress bar and stops subscriber-only books
 * for users without billing. Otherwise it works on a background thread. There it broadcasts a
 * pause to the download service and reads the downloaded flag from the "DownloadedBooks"
 * preferences. When the device is online or the book is stored, it drives the media controller to
 * resume from the saved position or start at the first track. UI changes are posted back with
 * uiThread.
 */
package com.daldadex.booklis

import android.content.Context
import android.content.Intent
import android.support.design.widget.Snackbar
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Track
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.utils.NetworkConn
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PlayClickListener(private val activity: BookActivity, private val book: Book,
                        private val tracks: ArrayList<Track>, private val startListenBtn: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.longOpsBar.visibility = View.VISIBLE
        // The lock file's presence only adds a warning. Playback still goes ahead.
        if (File(activity.filesDir.toString() + "/downloads.lock").exists()) {
            Snackbar.make(activity.swipeToRefresh, R.string.downloading_play_delays_possible, Snackbar.LENGTH_SHORT).show()
        }
        // The dialog appears only when both hold: no billing and a subscriber-only book. It hides
        // the progress bar at once, since nothing async follows.
        if (!activity.is_billing && book.for_subscribers) {
            MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.newbooks_only_for_subs))
                    .positiveText(activity.getString(R.string.profile_subscriptions))
                    .negativeText(activity.getString(R.string.no))
                    .onPositive { _, _ ->
                        activity.startActivity(Intent(activity, SubscribeActivity::class.java))
                    }
                    .show()
            activity.longOpsBar.visibility = View.GONE
        } else {
            activity.doAsync {
                // Downloads are paused before playback so both do not compete.
                val pauseIntent = Intent(DownloadBookServices().PAUSE_DOWNLOAD_ACTION)
                activity.sendBroadcast(pauseIntent)
                activity.is_book_downloaded = activity.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(activity.book_id.toString(), false)
                // Either condition is enough to try playback. The offline case relies on the flag
                // just read from preferences.
                if (NetworkConn.isNetworkConnected(activity) || activity.is_book_downloaded) {
                    activity.getBookPosition()
                    try {
                        // Playback commands are sent only when the browser is connected and the
                        // controller's session is ready. Otherwise nothing plays, but the button
                        // and bar are still reset below.
                        if ((activity.mMediaBrowser.isConnected) && activity.mMediaController != null && activity.mMediaController.isSessionReady) {
                            if (activity.mMediaController.playbackState != null) {
                                val pbState = activity.mMediaController.playbackState
                                if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                                    activity.mMediaController.transportControls.pause()
                                }
                            }
                            // With no saved position, playback starts at tracks[0], so tracks must
                            // not be empty here.
                            if (activity.position == null) {
                                activity.mMediaController.transportControls.playFromMediaId(tracks[0].id.toString(), null)
                                activity.mMediaController.transportControls.play()
                            } else {
                                // The saved value is used as seconds. Position 42 seeks to (42 -
                                // 5) * 1000 = 37000 ms within the saved track.
                                activity.mMediaController.transportControls.playFromMediaId(activity.position!!.track_id.toString(), null)
                                // Resume a few seconds before the saved position
                                activity.mMediaController.transportControls.seekTo(((activity.position!!.position) - 5) * 1000L)
                                activity.mMediaController.transportControls.play()
                            }
                        }
                    } catch (ex: IllegalStateException) { }
                }
                // This is the exact negation of the check above, so the toast appears only when
                // playback was not attempted.
                if (!NetworkConn.isNetworkConnected(activity) && !activity.is_book_downloaded) {
                    uiThread {
                        Toast.makeText(activity, activity.getString(R.string.no_connection_no_book_offline_message), Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs on every path of the async block, including after a swallowed
                // IllegalStateException. It relabels the button and hides the bar shown at the
                // start.
                uiThread {
                    startListenBtn.text = activity.getString(R.string.continue_listening)
                    activity.longOpsBar.visibility = View.GONE
                }
            }
        }
    }
}
