/*
 * Starts playback of one chapter when its card is tapped. On the UI thread it first warns if
 * downloads.lock exists. It then turns away users without billing from subscriber-only books with
 * a dialog and returns before any playback. Otherwise it shows the progress bar and moves to a
 * background task. That task pauses downloads, reads the downloaded flag again and, when there is
 * a network or a local copy, plays the track through the activity's media controller. It ends by
 * hiding the progress bar on the UI thread.
 */
package com.daldadex.booklis

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.support.design.widget.Snackbar
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Track
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.utils.NetworkConn
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChapterCardClickListener(private val activity: BookActivity,
                               private val book: Book,
                               private val track: Track ) : View.OnClickListener{
    override fun onClick(view: View?) {

        // A downloads.lock file in filesDir only brings up a snackbar. Playback still goes ahead.
        if (File(activity.filesDir.toString() + "/downloads.lock").exists()) {
            Snackbar.make(activity.swipeToRefresh, R.string.downloading_play_delays_possible, Snackbar.LENGTH_SHORT).show()
        }

        // This relies on is_billing having been set beforehand, as BuildActivityAsync does.
        if (!activity.is_billing && book.for_subscribers) {
            MaterialDialog.Builder(activity)
                    .content(activity.getString(R.string.newbooks_only_for_subs))
                    .positiveText(activity.getString(R.string.profile_subscriptions))
                    .negativeText(activity.getString(R.string.no))
                    .onPositive { _, _ -> activity.startActivity(Intent(activity, SubscribeActivity::class.java)) }.show()
            activity.longOpsBar.visibility = View.GONE
            return
        }

        activity.longOpsBar.visibility = View.VISIBLE

        activity.doAsync {
            // A new DownloadBookServices instance is created only to read the
            // PAUSE_DOWNLOAD_ACTION string for the broadcast.
            activity.sendBroadcast(Intent(DownloadBookServices().PAUSE_DOWNLOAD_ACTION))
            // The flag is read again here because the preferences may have changed since the
            // screen was built.
            activity.is_book_downloaded = activity.getSharedPreferences("DownloadedBooks", MODE_PRIVATE).getBoolean(activity.book_id.toString(), false)
            if (NetworkConn.isNetworkConnected(activity) || activity.is_book_downloaded) {
                // Only the playing case does more than start the track. For example, if track 5 is
                // playing and track 7 is tapped, stateStop(5) runs with the id from the metadata,
                // then pause, then playback of 7.
                if (activity.mMediaController!!.playbackState != null) {
                    if (activity.mMediaController!!.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        activity.stateStop(activity.mMediaController!!.metadata.getLong("track_id"))
                        activity.mMediaController!!.transportControls.pause()
                        activity.mMediaController!!.transportControls.playFromMediaId(track.id.toString(), null)
                        activity.mMediaController!!.transportControls.play()
                    } else {
                        activity.mMediaController!!.transportControls.playFromMediaId(track.id.toString(), null)
                        activity.mMediaController!!.transportControls.play()
                    }
                } else {
                    activity.mMediaController!!.transportControls.playFromMediaId(track.id.toString(), null)
                    activity.mMediaController!!.transportControls.play()
                }
            }

            // A status of "unknown" from netStatus counts as offline. The toast appears only when
            // there is also no downloaded copy.
            if (NetworkConn.netStatus(activity) == "unknown" && !activity.is_book_downloaded) {
                val text = activity.getString(R.string.no_connection_no_book_offline_message)
                val duration = Toast.LENGTH_SHORT

                // Toasts need a looper thread
                uiThread {
                    Toast.makeText(activity, text, duration).show()
                }
            }
            // This runs on every path through the background task, so the progress bar shown
            // earlier is always hidden.
            uiThread {
                activity.longOpsBar.visibility = View.GONE
            }
        }
    }
}
