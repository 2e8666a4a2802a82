/*
 * Downloads the tracks of books queued in the local database, encrypts each one into the
 * configured storage directory and shows progress in a foreground notification. onHandleIntent
 * reads the queue from BooksBDHelper.readToDownload and guards the run with a lock file and the
 * "played_downloaded" flag. It then passes the first book not yet marked in the "DownloadedBooks"
 * preferences to downloadBook. downloadBook checks free space, runs DownloadTrackAsynk for each
 * track in turn with retries and pause waits, then fetches the cover and records completion
 * through setBookDownloaded. The volatile flags download_state, pause_state and download_later are
 * shared by the worker thread, the AsyncTask thread and DownloadStopReceiver, which sets them from
 * notification actions.
 */
package com.daldadex.booklis.services

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.daldadex.booklis.BasicActivity
import com.daldadex.booklis.BookActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.audio.MediaPlaybackService
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.database.models.TrackModel
import com.daldadex.booklis.utils.DownloadBooksInfo
import com.daldadex.booklis.utils.HashUtils
import com.daldadex.booklis.utils.NetworkConn

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLException

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.joda.time.DateTime

/**
 * IntentService handles queued intents one at a time on a single worker thread, so onHandleIntent
 * and everything it calls run sequentially, while the receiver runs on the main thread.
 */
class DownloadBookServices : IntentService("DownloadBookServices") {

    /**
     * Actions that DownloadStopReceiver listens for. notifUpdate and notifPause attach CANCEL and
     * LATER to their notification buttons, and no code in this class sends PAUSE or UNPAUSE.
     */
    val CANCEL_DOWNLOAD_ACTION = "com.daldadex.booklis.CANCEL_DOWNLOAD_ACTION"
    val PAUSE_DOWNLOAD_ACTION = "com.daldadex.booklis.PAUSE_DOWNLOAD_ACTION"
    val UNPAUSE_DOWNLOAD_ACTION = "com.daldadex.booklis.UNPAUSE_DOWNLOAD_ACTION"
    val LATER_DOWNLOAD_ACTION = "com.daldadex.booklis.LATER_DOWNLOAD_ACTION"
    /**
     * True while a run may continue. It is set at the start of every onHandleIntent and cleared by
     * a cancel broadcast or by a non-network IOException in the track task. It is checked between
     * tracks and between buffer reads.
     */
    @Volatile private var download_state = false
    /**
     * While true, pauseLoop sleeps in 3-second steps and the track task deletes any file in
     * progress.
     */
    @Volatile private var pause_state = false
    /**
     * Set by the LATER broadcast or after 15 pause waits. Nothing in this class clears it, so it
     * stays set for the rest of this service instance.
     */
    @Volatile private var download_later = false
    /**
     * Title shown in the progress text. downloadBook sets it before its first notifUpdate call.
     */
    private var book_title = ""
    /**
     * Registered in onCreate and unregistered in allStop.
     */
    private lateinit var reciver: DownloadStopReceiver

    /**
     * Lets allStop run more than once, from onHandleIntent and again from onDestroy, without a
     * second unregisterReceiver, which would throw IllegalArgumentException.
     */
    private var receiverState = false

    /**
     * 51200 bytes. It sets both the BufferedInputStream buffer and the read array.
     */
    private val BUFFER_SIZE = 1024 * 50

    /**
     * Channel for the notifications built by the notify methods. The placeholder in
     * initNotificationChannel uses MediaPlaybackService's channel instead.
     */
    private val DOWNLOAD_CHANNEL_ID = "booklis_downloadnotif"

    private val TAG = "booklis: download_job"

    // NOTIFICATIONS
    private val progressNotify = 2
    /**
     * If this file exists, a run is already in progress, so a later onHandleIntent stops instead
     * of starting a second one. It is removed when a run ends and treated as stale after two
     * hours.
     */
    private lateinit var lockFile: File


    /**
     * Settings read from "UserSettings" in onCreate. Defaults are "<external files dir>/books",
     * wifi-only true and quality "medium". storage_dir is read again before each track and before
     * the cover.
     */
    private var storage_dir = ""
    private var only_wifi_download = true
    private var download_quality = "medium"

     /**
      * The receiver is registered before any intent is handled, so cancel and later actions can
      * reach the flags during the first download.
      */
     override fun onCreate() {
         super.onCreate()

         val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
         val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

         reciver = DownloadStopReceiver()
         val intentFilter = IntentFilter()
         intentFilter.addAction(CANCEL_DOWNLOAD_ACTION)
         intentFilter.addAction(PAUSE_DOWNLOAD_ACTION)
         intentFilter.addAction(UNPAUSE_DOWNLOAD_ACTION)
         intentFilter.addAction(LATER_DOWNLOAD_ACTION)
         registerReceiver(reciver, intentFilter)
         receiverState = true

        // filesDir must exist before the lock file can be created in it.
        if (!File("${this.filesDir}").exists()) File("${this.filesDir}").mkdirs()
        lockFile = File("${this.filesDir}/downloads.lock")

        storage_dir = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${this.getExternalFilesDir("")}/books")
        only_wifi_download = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("only_wifi_download", true)
        download_quality = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("download_quality", "medium")

        // On Android O and later the service starts itself as a foreground service.
        // initNotificationChannel, called just below, then makes the required startForeground
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
        } else {
            this.startService(Intent(applicationContext, DownloadBookServices::class.java))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
        }
    }

     /**
      * allStop removes the lock, the receiver and the progress notification on any shutdown path.
      */
     override fun onDestroy() {
         this.allStop()
         super.onDestroy()
     }

     /**
      * Called when the queue is empty, when another run holds the lock, and from onDestroy. Each
      * step is guarded, so repeated calls do no harm.
      */
     private fun allStop() {
        if (lockFile.exists()) lockFile.delete()
         if (receiverState) {
             unregisterReceiver(this.reciver)
             receiverState = false
         }
         stopAllNotif()
        this.stopSelf()
    }

    /**
     * On O and later the progress notification is the foreground notification, so
     * stopForeground(true) removes it. Below O it was posted with notify under progressNotify and
     * is cancelled by that id.
     */
    private fun stopAllNotif() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            NotificationManagerCompat.from(this).cancel(progressNotify)
        }
    }

    /**
     * Runs on the IntentService worker thread, and every blocking get() and sleep below holds that
     * thread.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (lockFile.exists()) {
            val mtime = lockFile.lastModified()
            if (DateTime.now().millis - mtime >= 7200000) lockFile.delete() // Delete lock if it exist more than 2 hours
        }
        // Reset for each intent, so a cancel in an earlier run does not block a new one.
        download_state = true
        val books = BooksBDHelper(this).readToDownload()
        // "played_downloaded" defaults to true. When it is false, the run stops here like a held
        // lock.
        val playedDownloaded = this.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("played_downloaded", true)
        // An empty queue, or a held lock or false flag, stops the service. The checks are repeated
        // below so the method also returns after allStop.
        if (books.size <= 0) {
            allStop()
        } else {
            if (lockFile.exists() || !playedDownloaded) {
                // If download is already run stop job
                allStop()
                return
            }
        }

        if (books.size <= 0) return
        if (lockFile.exists() || !playedDownloaded) return
        // The lock is created only after both checks pass, and only this run deletes it.
        lockFile.createNewFile()

        // Books already marked true in "DownloadedBooks" are skipped, and the loop breaks after
        // the first remaining one. For a queue [A done, B, C], only B is downloaded in this call.
        for (book in books) {
            if (this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(book.id.toString(), false)) continue
            downloadBook(book)
            // After a cancel, or a storage error from the track task, the book leaves the queue. A
            // LATER stop or a lost Wi-Fi connection leaves it queued.
            if(!download_state) {
                BooksBDHelper(this).unsetDownload(book.id)
                DownloadBooksInfo.removeBook(this, book.id)
            }
            break
        }

        // setBookDownloaded may already have removed the lock, so existence is checked first.
        if (lockFile.exists())  lockFile.delete()
    }

    /**
     * Downloads every track of one book in order, then the cover. It returns early on low space,
     * cancel, later, lost Wi-Fi or repeated failure, and in those cases the book is not marked as
     * downloaded.
     */
    private fun downloadBook(book: BookModel) {

        book.tracks_count
        val tracks = TracksDBHelper(this).readAllByBook(book.id)

        val extDir = File(this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${this.getExternalFilesDir("")}/books"))

        if (!extDir.exists()) {
            extDir.mkdirs()
        }

        val freeSpace = StatFs(extDir.absolutePath).freeBytes // получаем свободное пространство на SD-карте

        // doAsyncResult runs the API call on a background executor, and get() blocks until it
        // returns.
        val remoteBook = doAsyncResult {
            BooksApi(this@DownloadBookServices).getBook(book.id, false)
        }.get()

        // The remote size for the chosen quality plus a 20971520-byte (20 MiB) margin must fit in
        // free space. For example, a 300 MB book with 310 MB free gives 320 ≥ 310, so a no-space
        // notice is shown and the book stays queued.
        if (remoteBook !=  null && remoteBook.sizes != null && remoteBook.sizes[download_quality]!!.toLong() + 20971520 >= freeSpace) {
            notSapceNotify(book)
            return
        }


        book_title = book.title


        // An empty or null track list downloads nothing and skips the cover and setBookDownloaded.
        if (tracks != null && tracks.size > 0) {
            var downloadedCount = 0
            for (track in tracks) {

                // Cancel or later ends the book before the next track starts.
                if (!download_state || download_later) return

                // True when wifi-only is off or the device is on Wi-Fi. Otherwise the method
                // returns and the remaining tracks wait for a later run.
                if (only_wifi_download && NetworkConn.isWifi(this) || !only_wifi_download) {
                    notifUpdate(downloadedCount, tracks.size, track.book_id)
                    // get() blocks until doInBackground finishes, so tracks download strictly one
                    // at a time. A result of true means stop retrying, false means try again.
                    val async = DownloadTrackAsynk().execute(track)
                    var asyncRes = async.get()
                    var pauseCounter = 0
                    // pauseCounter is shared by the first attempt and every retry, so a track
                    // waits at most 15 × 3 s = 45 s in pause before download_later is set.
                    while (pauseLoop(pauseCounter, track.book_id)) pauseCounter++
                    notifUpdate(downloadedCount, tracks.size, track.book_id)
                    var tryCounter = 0
                    // Each false result re-runs the task. Failures that happen while paused do not
                    // count, and five counted failures end the book with a failure notice.
                    while (!asyncRes) {
                        val retry = DownloadTrackAsynk().execute(track)
                        asyncRes = retry.get()
                        if (!pause_state) tryCounter++
                        while (pauseLoop(pauseCounter, track.book_id)) pauseCounter++
                        notifUpdate(downloadedCount, tracks.size, track.book_id)
                        if (tryCounter >= 5) {
                            stopAllNotif()
                            manyFailsNotify(book)
                            this.stopSelf()
                            return
                        }
                    }
                    // The counter advances only after the task returns true, so the bar shows
                    // finished tracks. For example, with 10 tracks the bar moves from 3/10 to 4/10
                    // after the fourth track.
                    notifUpdate(++downloadedCount, tracks.size, track.book_id)
                    SystemClock.sleep(1000) // Delay between downloading a two chapter in check if the download is paused or not
                } else {
                    return
                }
            }
            // The cover is fetched on another thread without waiting, so setBookDownloaded can run
            // before the cover file exists.
            doAsync {
                if (download_state && !download_later) {
                    downloadCover(book)
                }
            }
            setBookDownloaded(book)
        }
    }

    /**
     * Saves the cover as "cover" in the book's directory. A missing file or one under 5000 bytes
     * is downloaded again, and a larger existing file is kept.
     */
    private fun downloadCover(book: BookModel) {
        storage_dir = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${this.getExternalFilesDir("")}/books")

        val bookDir = "$storage_dir/${book.id}"
        if (!File(bookDir).exists()) File(bookDir).mkdirs()

        val image = File("$bookDir${File.separator}cover")
        if (!image.exists() || image.length() < 5000) image.writeBytes(URL(book.cover).readBytes())
    }

    /**
     * DownloadBooksInfo.isBookDownloaded decides the result. True marks the book, shows the
     * completion notice and broadcasts UPDATE_BOOK_STATE. False clears the mark.
     */
    private fun setBookDownloaded(book: BookModel) {
        if (download_state && !download_later) {
            val downloaded = DownloadBooksInfo.isBookDownloaded(this, book.id)
            if (downloaded) {
                this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().putBoolean(book.id.toString(), true).apply()
                completeNotify(book)
                // The action string is read from a new BookActivity instance, since it is a member
                // property of that class.
                val updateIntent = Intent(BookActivity().UPDATE_BOOK_STATE)
                updateIntent.putExtra("updated_book_id", book.id)
                this.sendBroadcast(updateIntent)
            }
            if (!downloaded) this.getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).edit().remove(book.id.toString()).apply()
        }
        // This condition holds in every case, so UPDATE_BOOK_STATE is broadcast here as well, and
        // a successful book sends it twice.
        if (!download_state || download_state) {
            val updateIntent = Intent(BookActivity().UPDATE_BOOK_STATE)
            updateIntent.putExtra("updated_book_id", book.id)
            this.sendBroadcast(updateIntent)
        }
        // The lock and progress notification are cleared here, so the next intent can start even
        // before onHandleIntent finishes.
        if (lockFile.exists()) lockFile.delete()
        stopAllNotif()
    }

    /**
     * Returns true, after a 3-second sleep and a paused notice, while pause_state is set. The
     * counter limit is checked first, so it applies during a pause. Cancel or later end the
     * waiting at once.
     */
    private fun pauseLoop(pauseCounter: Int, book_id: Long): Boolean {
        if (pauseCounter >= 15) download_later = true
        if (download_later) return false
        if (!download_state) return false
        if (pause_state) {
            SystemClock.sleep(3000)
            notifPause(book_id)
            return true
        }
        return false
    }

    /**
     * Tapping opens BookActivity with BasicActivity beneath it, through the TaskStackBuilder back
     * stack. The id is book.id.toInt(), so completion, failure and no-space notices for one book
     * replace each other.
     */
    private fun completeNotify(book: BookModel) {
        val ctx = this
        val intent = Intent(ctx, BookActivity::class.java)
        intent.putExtra("book_id", book.id)
        val stackBuilder = TaskStackBuilder.create(ctx)
        stackBuilder.addNextIntent(Intent(ctx, BasicActivity::class.java))
        stackBuilder.addNextIntent(intent)
        val notifyBuilder = NotificationCompat.Builder(ctx)
        notifyBuilder.setDefaults(0)
        notifyBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notifyBuilder.setSmallIcon(R.mipmap.ic_splash_icon)
        notifyBuilder.setShowWhen(false)
        notifyBuilder.setOnlyAlertOnce(true)
        notifyBuilder.setAutoCancel(true)
        notifyBuilder.setContentText("${book.title} ${this.getString(R.string.download_successfull)}")
        notifyBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notifyBuilder.setChannelId(DOWNLOAD_CHANNEL_ID)
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        } else {
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        }
    }

    /**
     * Has no content intent, so tapping only dismisses it through auto-cancel.
     */
    private fun manyFailsNotify(book: BookModel) {
        val ctx = this
        val notifyBuilder = NotificationCompat.Builder(ctx)
        notifyBuilder.setDefaults(0)
        notifyBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notifyBuilder.setSmallIcon(R.mipmap.ic_splash_icon)
        notifyBuilder.setShowWhen(false)
        notifyBuilder.setOnlyAlertOnce(true)
        notifyBuilder.setAutoCancel(true)
        notifyBuilder.setContentText(this.getString(R.string.download_many_fails))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notifyBuilder.setChannelId(DOWNLOAD_CHANNEL_ID)
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        } else {
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        }
    }

    /**
     * The parameter is nullable because the track task passes the result of BooksBDHelper.read. On
     * null the method returns without notifying.
     */
    private fun notSapceNotify(book: BookModel?) {
        book?: return

        val ctx = this
        val notifyBuilder = NotificationCompat.Builder(ctx)
        notifyBuilder.setDefaults(0)
        notifyBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notifyBuilder.setSmallIcon(R.mipmap.ic_splash_icon)
        notifyBuilder.setShowWhen(false)
        notifyBuilder.setOnlyAlertOnce(true)
        notifyBuilder.setAutoCancel(true)
        notifyBuilder.setContentText(this.getString(R.string.not_space_on_device))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notifyBuilder.setChannelId(DOWNLOAD_CHANNEL_ID)
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        } else {
            NotificationManagerCompat.from(ctx).notify(book.id.toInt(), notifyBuilder.build())
        }
    }

    /**
     * Shows "<title> : progress/max" with a bar. For example, 3 and 10 give "Title : 3/10" at 30%.
     * On O and later, repeated startForeground calls with the same id update the foreground
     * notification in place.
     */
    private fun notifUpdate(progress: Int, max: Int, book_id: Long) {
        val ctx = this
        val intent = Intent(ctx, BookActivity::class.java)
        intent.putExtra("book_id", book_id)
        val stackBuilder = TaskStackBuilder.create(ctx)
        stackBuilder.addNextIntent(Intent(ctx, BasicActivity::class.java))
        stackBuilder.addNextIntent(intent)

        val cancelIntent = Intent(CANCEL_DOWNLOAD_ACTION)
        // Both broadcasts use request code 0 but have different actions, so their PendingIntents
        // stay separate. FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        val cancelPendingIntent = PendingIntent.getBroadcast(ctx, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val postIntent = Intent(LATER_DOWNLOAD_ACTION)
        val postPendingIntent = PendingIntent.getBroadcast(ctx, 0, postIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val notifyBuilder = NotificationCompat.Builder(ctx)
        notifyBuilder.setDefaults(0)
        notifyBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        notifyBuilder.setShowWhen(false)
        notifyBuilder.setOnlyAlertOnce(true)
        notifyBuilder.setAutoCancel(false)
        notifyBuilder.setContentText("${book_title} : ${progress}/${max}")
        notifyBuilder.setProgress(max, progress, false)
        notifyBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
        notifyBuilder.addAction(R.drawable.ic_baseline_close_24px, getString(R.string.cancel), cancelPendingIntent)
        notifyBuilder.addAction(R.drawable.ic_baseline_watch_later_24px, getString(R.string.later), postPendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notifyBuilder.setChannelId(DOWNLOAD_CHANNEL_ID)
            startForeground(progressNotify, notifyBuilder.build())
        } else {
            NotificationManagerCompat.from(ctx).notify(progressNotify, notifyBuilder.build())
        }
    }

    /**
     * Replaces the progress notification under the same id with an indeterminate bar. Its Cancel
     * and Later buttons stay active during the pause.
     */
    private fun notifPause(book_id: Long) {
        val ctx = this
        val intent = Intent(ctx, BookActivity::class.java)
        intent.putExtra("book_id", book_id)
        val stackBuilder = TaskStackBuilder.create(ctx)
        stackBuilder.addNextIntent(Intent(ctx, BasicActivity::class.java))
        stackBuilder.addNextIntent(intent)

        val cancelIntent = Intent(CANCEL_DOWNLOAD_ACTION)
        val cancelPendingIntent = PendingIntent.getBroadcast(ctx, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val postIntent = Intent(LATER_DOWNLOAD_ACTION)
        val postPendingIntent = PendingIntent.getBroadcast(ctx, 0, postIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notifyBuilder = NotificationCompat.Builder(ctx)
        notifyBuilder.setDefaults(0)
        notifyBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        notifyBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
        notifyBuilder.setShowWhen(false)
        notifyBuilder.setOnlyAlertOnce(true)
        notifyBuilder.setAutoCancel(false)
        notifyBuilder.setContentTitle(getString(R.string.suspended))
        notifyBuilder.setContentText(getString(R.string.suspended_message))
        notifyBuilder.setProgress(0, 0, true) // Бесконечный прогресс
        notifyBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT))
        notifyBuilder.addAction(R.drawable.ic_baseline_close_24px, getString(R.string.cancel), cancelPendingIntent)
        notifyBuilder.addAction(R.drawable.ic_baseline_watch_later_24px, getString(R.string.later), postPendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel()
            notifyBuilder.setChannelId(DOWNLOAD_CHANNEL_ID)
            startForeground(progressNotify, notifyBuilder.build())
        } else {
            NotificationManagerCompat.from(ctx).notify(progressNotify, notifyBuilder.build())
        }
    }

    /**
     * Creates the download channel; recreating an existing channel does not change its importance.
     * It then posts an empty placeholder as the foreground notification under progressNotify. That
     * placeholder meets the startForegroundService requirement from onCreate, and the notify
     * methods on O and later repeat it before posting their own notification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name = getString(R.string.notif_channel_downloads)
        val descriptionText = getString(R.string.notif_channel_downloads)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(DOWNLOAD_CHANNEL_ID, name, importance)
        mChannel.description = descriptionText
        mChannel.enableLights(true)
        mChannel.enableVibration(true)
        mChannel.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), null)
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)

        startForeground(progressNotify, NotificationCompat.Builder(this)
                .setContentTitle("")
                .setContentText("")
                .setDefaults(0)
                .setVibrate(null)
                .setSound(null)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setChannelId(MediaPlaybackService().CHANNEL_ID)
                .build())
    }

    /**
     * Downloads one track and returns whether the caller should stop retrying. It returns true on
     * success, when a file of matching size already exists, when wifi-only has no Wi-Fi, or when a
     * cancel or later stopped the transfer. It returns false on errors or a pause, which lead to a
     * retry.
     */
    inner class DownloadTrackAsynk: AsyncTask<TrackModel, Int, Boolean>() {
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
        }

        override fun doInBackground(vararg params: TrackModel?): Boolean {

            if (only_wifi_download && !NetworkConn.isWifi(this@DownloadBookServices)) {
                return true
            }

            // A null track leads to a retry rather than an exception.
            val track = params[0]?: return false

            storage_dir = this@DownloadBookServices.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("books_storage_dir", "${getExternalFilesDir("")}/books")

            // The file name is HashUtils.sha1 of the book id, track id and number joined with no
            // separator. For example, book 12, track 345 and number 3 give the string "123453".
            val fileName = HashUtils.sha1("${track.book_id}${track.id}${track.number}")
            var downloaded = false
            val bookDir = "$storage_dir/${track.book_id}"

            if (!File(storage_dir).exists()) File(storage_dir).mkdirs()
            if (!File(bookDir).exists()) File(bookDir).mkdirs()

            val bookFile = File("$bookDir${File.separator}$fileName")

            // Returns the track's URL and size, and null makes the caller retry.
            val trackURL = BooksApi(this@DownloadBookServices).playTrack(track.id, download_quality, "mp3")

            if (trackURL == null) return false

            // An existing file is accepted when its whole-MiB size is within 1 of the remote size.
            // For example, a local file of 5.9 MiB (5) against a remote size of 7.2 MiB (7) differ
            // by 2, so the file is deleted and the track downloaded again.
            if (bookFile.exists()) {
                val mbOffline = (bookFile.length()/1024/1024).toInt()
                val mbOnline = (trackURL.size/1024/1024).toInt()

                return if (mbOffline - mbOnline in -1..1) {
                    true
                } else {
                    bookFile.delete()
                    false
                }
            } else if(!bookFile.exists() && bookFile.createNewFile()) {
                // CTR with no padding produces ciphertext as long as the input, so the size check
                // above works on the encrypted file. The key and IV bytes come from string
                // resources.
                val cipher = Cipher.getInstance("AES/CTR/NoPadding", "BC")
                val sk = SecretKeySpec(resources.getString(R.string.encsec).toByteArray(), "AES")
                val iv = IvParameterSpec(resources.getString(R.string.enciv).toByteArray())
                cipher.init(Cipher.ENCRYPT_MODE, sk, iv)
                try {
                    val url = URL(trackURL.download_url)

                    // A new client is built for each attempt, with a 120-second connect timeout
                    // and a 30-minute read timeout for large tracks.
                    val client = OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(120, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.MINUTES)
                            .build();

                    var request = Request.Builder()
                            .url(url)
                            .addHeader("Connection", "keep-alive")
                            .build()

                    val response = client.newCall(request).execute()

                    // A non-2xx response leads to a retry.
                    if (!response.isSuccessful) return false

                    val body = response.body()!!

                    val input = body.byteStream()
                    val output = CipherOutputStream(bookFile.outputStream(), cipher)


                    val buffIn = BufferedInputStream(input, BUFFER_SIZE)
                    val data = ByteArray(BUFFER_SIZE)

                    var size = 0

                    // The first pass writes 0 bytes, since size starts at 0. After that, each
                    // chunk read is written at the top of the next pass, until read returns -1.
                    while (size != -1) {
                        if (download_state && !download_later) {
                            if (!pause_state) {
                                output.write(data, 0, size)
                                try {
                                    size = buffIn.read(data, 0, BUFFER_SIZE)
                                } catch (ex: SocketException) {
                                    // A socket or SSL error during a read deletes the partial file
                                    // and asks for a retry.
                                    output.close()
                                    response.close()
                                    if (bookFile.exists()) bookFile.delete()
                                    return false
                                } catch (ex: SSLException) {
                                    output.close()
                                    response.close()
                                    if (bookFile.exists()) bookFile.delete()
                                    return false
                                }
                            } else {
                                // A pause deletes the partial file, so the track starts from the
                                // beginning after the pause.
                                output.close()
                                response.close()
                                if (bookFile.exists()) bookFile.delete()
                                return false
                            }
                        } else {
                            // On cancel or later, the partial file is deleted and true is
                            // returned, so the retry loop ends and downloadBook checks the flags.
                            output.close()
                            response.close()
                            if (bookFile.exists()) bookFile.delete()
                            return true
                        }
                    }

                    // Closing the CipherOutputStream finishes the cipher and closes the file
                    // stream.
                    output.close()
                    response.close()

                } catch(re: RuntimeException) {
                    // Runtime and protocol errors delete the partial file and ask for a retry.
                    if (bookFile.exists()) bookFile.delete()
                    return false
                } catch (re: ProtocolException) {
                    if (bookFile.exists()) bookFile.delete()
                    return false
                } catch (ie: IOException) {
                    // A connection that fails or times out is retried like the errors above
                    if (ie is SocketException || ie is InterruptedIOException || ie is UnknownHostException || ie is SSLException) {
                        if (bookFile.exists()) bookFile.delete()
                        return false
                    }
                    // Any other IOException, such as a failed write, clears download_state and
                    // shows the no-space notice. Once downloadBook returns, onHandleIntent then
                    // removes the book from the queue.
                    download_state = false
                   notSapceNotify(BooksBDHelper(this@DownloadBookServices).read(track.book_id))
                    return false
                }

                // After a completed transfer, the file must exist and pass the same size check as
                // a file that was already present.
                downloaded = bookFile.exists()

                if (!downloaded) return false

                trackURL.size

                if (downloaded) {
                    val mbOffline = (bookFile.length()/1024/1024).toInt()
                    val mbOnline = (trackURL.size/1024/1024).toInt()

                    return if (mbOffline - mbOnline in -1..1) {
                        true
                    } else {
                        bookFile.delete()
                        false
                    }
                }
            }
            return true
        }
    }

    /**
     * Sets the shared flags from broadcasts on the main thread, and null intents or actions are
     * ignored. The worker and AsyncTask threads see the changes because the flags are volatile.
     */
    inner class DownloadStopReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action != null && intent.action ==  CANCEL_DOWNLOAD_ACTION) {
                download_state = false
            }
            if (intent != null && intent.action != null && intent.action ==  PAUSE_DOWNLOAD_ACTION) {
                pause_state = true
            }
            if (intent != null && intent.action != null && intent.action ==  UNPAUSE_DOWNLOAD_ACTION) {
                pause_state = false
            }
            if (intent != null && intent.action != null && intent.action ==  LATER_DOWNLOAD_ACTION) {
                download_later = true
            }
        }
    }

}
