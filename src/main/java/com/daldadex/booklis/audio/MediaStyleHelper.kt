/*
 * Builds a notification from the metadata currently set on a media session. Title, album and
 * artist fill the text lines, and the album art becomes the large icon. Tapping it opens
 * BookActivity for the metadata's book_id on top of BasicActivity. Sound, vibration and defaults
 * are cleared and it alerts only once, so rebuilding it to refresh it stays silent.
 */
package com.daldadex.booklis.audio

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import com.daldadex.booklis.BasicActivity
import com.daldadex.booklis.BookActivity
import com.daldadex.booklis.R

object MediaStyleHelper {

    // Builds a notification using the info from the given media session.
    fun from(context: Context, mMediaSession: MediaSessionCompat): NotificationCompat.Builder {
        val controller = mMediaSession.controller
        val mediaMetadata = controller.metadata
        // Metadata must be set on the session before this is called, because it is dereferenced
        // directly.
        val description = mediaMetadata.description

        // The task stack makes Back from BookActivity return to BasicActivity.
        val taskBuilder = TaskStackBuilder.create(context)
        taskBuilder.addNextIntent(Intent(context, BasicActivity::class.java))

        val detailsPage = Intent(context, BookActivity::class.java)
        // getLong returns 0 when the metadata has no book_id entry.
        detailsPage.putExtra("book_id", mediaMetadata.getLong("book_id"))

        taskBuilder.addNextIntent(detailsPage)

        val builder = NotificationCompat.Builder(context)
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // opens the latest book_id.
        builder
                .setDefaults(0) // При каждом обновлении звука и вибрации не срабатывают
                .setVibrate(null)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                .setSubText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                .setContentText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .setContentTitle(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .setLargeIcon(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                .setSmallIcon(R.drawable.ic_play_chapter)
                .setContentIntent(taskBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Don't display the timestamp (the default is the time the notification was created)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)

        return builder
    }
}
