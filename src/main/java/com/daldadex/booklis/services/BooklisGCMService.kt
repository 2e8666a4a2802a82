/*
 * Handles Firebase Cloud Messaging events. Each incoming data message first checks the
 * UserSettings preferences and stops if the user turned push notifications off. Otherwise it
 * clears the OkHttp cache directory, and a message whose payload_type is "book" goes to
 * bookPayload, which posts a notification that opens BookActivity for the given book_id. On
 * Android 8.0 and later, bookPayload first registers BOOKLIS_PUSH_CHANNEL through
 * initNotificationChannel, because a notification there must name an existing channel. New
 * registration tokens are sent to the server with UserApi on a background thread, together with
 * the install_uuid stored in the same preferences.
 */
package com.daldadex.booklis.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.daldadex.booklis.BasicActivity
import com.daldadex.booklis.BookActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.utils.NetworkConn
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.File

import org.jetbrains.anko.doAsync

class BooklisGCMService : FirebaseMessagingService() {

    /**
     * Channel id shared by initNotificationChannel, which creates the channel, and bookPayload,
     * which posts to it.
     */
    private val BOOKLIS_PUSH_CHANNEL = "BOOKLIS_PUSH_CHANNEL"

    override fun onCreate() {
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val usettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // Defaults to true, so messages produce notifications until the user saves the setting as
        // false.
        val push_notifications = usettings.getBoolean("push_notifications", true)
        if ( !push_notifications ) {
            return
        }

        // Drop the OkHttp response cache
        val dir = applicationContext.cacheDir.toString() + "/okhttp"
        // This runs before the payload is inspected, so every message reaching this method clears
        // the cache while notifications are enabled, whether or not it is a book payload.
        File(dir).deleteRecursively()


        if ( message?.data != null ) {
            val data = message?.data

            // A message with any other payload_type, or with none, is ignored once the cache is
            // cleared.
            if ( data.containsKey("payload_type") ) {
                if ( data["payload_type"] == "book" ) {
                    bookPayload(data)
                }
            }


        }


    }

    override fun onNewToken(token: String) {

        // With no connection the token is not sent at all, and nothing in this class sends it
        // later.
        if (NetworkConn.isNetworkConnected(this@BooklisGCMService)) {
            // Runs on an Anko background thread so the service callback is not blocked by the
            // request.
            doAsync {
                val userApi = UserApi(this@BooklisGCMService)
                val usettings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val install_uuid = usettings.getString("install_uuid", "")!!

                userApi.sendGCMKey(install_uuid, token)
            }
        }


    }


    private fun bookPayload( data: Map<String, String> ) {

        // book_id must be present and numeric; if it is missing, the !! throws, and if it is not a
        // number, toLong throws.
        val book_id : Long = data["book_id"]!!.toLong()
        val ctx = this@BooklisGCMService


        val resultIntent = Intent(ctx, BookActivity::class.java)
        resultIntent.putExtra("book_id", book_id)

        val stackBuilder = TaskStackBuilder.create(ctx)
        stackBuilder.addNextIntent(Intent(applicationContext, BasicActivity::class.java))
        stackBuilder.addNextIntent(resultIntent)
        val mBuilder = NotificationCompat.Builder(ctx)
        // The builder adds no default sound, vibration or lights; on Android 8.0 and later the
        // channel settings decide these instead.
        mBuilder.setDefaults(0)
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        mBuilder.setSmallIcon(R.mipmap.ic_splash_icon)
        mBuilder.setShowWhen(true)
        mBuilder.setAutoCancel(true)
        mBuilder.setContentTitle(data["title"].toString())
        mBuilder.setContentText(data["message"].toString())
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent, so a tap
        // opens the book_id from this message and not one from an older message.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()

            mBuilder.setChannelId(BOOKLIS_PUSH_CHANNEL)
            // The fixed id 1 means each new book notification replaces the one still shown.
            NotificationManagerCompat.from(ctx).notify(1, mBuilder.build())
        }
        else {
            NotificationManagerCompat.from(ctx).notify(1, mBuilder.build())
        }


    }

    /**
     * Called on every book push; for a channel id that already exists, Android keeps the user's
     * sound, light and vibration choices and only updates the name and description.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name = getString(R.string.push_notif_channel)
        val description = getString(R.string.push_notif_channel_desc)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(BOOKLIS_PUSH_CHANNEL, name, importance)
        mChannel.description = description
        mChannel.enableLights(true)
        mChannel.enableVibration(true)
        mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)

        val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.createNotificationChannel(mChannel)
    }

}
