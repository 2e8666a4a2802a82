/*
 * Drives the offline-book features end to end under Robolectric: the book menu's download and
 * remove dialogs, DownloadBookServices writing track files into the books folder, playback of
 * those files, the storage settings screen, and the two scheduled jobs. The private helpers read
 * the app's state directly from its stores: the DownloadedBooks flags, the download queue kept by
 * BooksBDHelper, the track table, and the files that trackFile names. Most cases follow the same
 * order. They first put a book in my books and wait in synced for its author and reader rows. Then
 * they queue the book and run the service by hand with runDownloads, because Robolectric only
 * records that a service was started.
 */
package com.daldadex.booklis

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.audio.getTrackPlayResource
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.database.helpers.AuthorsDBHelper
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.ReadersDBHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.host.Host
import com.daldadex.booklis.jobs.DownloadBooksJobService
import com.daldadex.booklis.jobs.UserSyncJobService
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.settings.StorageSettingsActivity
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.DownloadBooksInfo
import com.daldadex.booklis.utils.HashUtils
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.*
import java.util.concurrent.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField

/**
 * Offline books: the download service, its encryption, playing them, storage settings and the jobs.
 * The low density keeps the player's cover art cheap to copy (see PlaybackTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "40dpi")
class DownloadsTest {
    private val app = Flow.app
    private val prefs get() = Flow.prefs
    /**
     * Keys are book ids as text, and a key set to true counts as downloaded. The downloaded helper
     * reads a missing key as false.
     */
    private val flags get() = app.getSharedPreferences("DownloadedBooks", 0)
    /**
     * This is the default books folder under the app's external files root. Paths and track files
     * in the storage cases are checked against it.
     */
    private val extBooks get() = File("${app.getExternalFilesDir("")}/books")
    /**
     * Collects the text of every notification posted so far, read from EXTRA_TEXT. A notification
     * without text shows up as the string null. The service's outcomes are checked by membership
     * in this list.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * The tables that my books' sync stores a book, its tracks, author and reader in are made
     * first, so no read of a case races the sync's background tasks to make one.
     */
    @Before fun device() {
        // 1L shl 30 bytes is 1 GiB, which free registers as 262144 blocks of 4096 bytes. A case
        // that needs a full device lowers this afterwards.
        free(1L shl 30)
        // The results of these reads are dropped; only the reading itself matters here.
        AuthorsDBHelper(app).read(0); ReadersDBHelper(app).read(0); BooksBDHelper(app).read(0); tracks(0)
    }

    /** The free space the device reports for the books folder. */
    private fun free(bytes: Long) = (bytes / 4096).toInt().let { ShadowStatFs.registerStats(extBooks, it, it, it) }

    /**
     * Returns the screen only once its content is visible, so menu lookups see the menu the loaded
     * book produces.
     */
    private fun book(id: Long) = Flow.open<BookActivity>(Intent(app, BookActivity::class.java).putExtra("book_id", id)).also { a ->
        Flow.settle { a.bookContent.visibility == View.VISIBLE }
    }
    private fun menu(a: BookActivity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    /**
     * performIdentifierAction runs the item's handler as a tap would, even when the item isn't
     * drawn.
     */
    private fun clickMenu(a: BookActivity, id: Int) = a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    /**
     * This is the newest dialog shown anywhere in the app. If it is not a MaterialDialog, the cast
     * fails the case.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog
    private fun yes() = dialog().getActionButton(DialogAction.POSITIVE).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Empties the shadow's record of service starts, so a later started() sees only starts made
     * after this call.
     */
    private fun drain() { while (shadowOf(app).nextStartedService != null) Unit }
    private fun downloaded(id: Long) = flags.getBoolean(id.toString(), false)
    /**
     * Ids of the books the queue still holds, in the order the helper returns them.
     */
    private fun queued() = BooksBDHelper(app).readToDownload().map { it.id }
    private fun tracks(id: Long) = TracksDBHelper(app).readAllByBook(id)
    /**
     * A track file sits in a folder named by the book id. Its name is the HashUtils.sha1 of the
     * book id, track id and track number joined as text. For example, book 7, track 21, number 1
     * hashes the text 7211.
     */
    private fun trackFile(dir: File, id: Long, t: Long, n: Int) = File(dir, "$id/" + HashUtils.sha1("$id$t$n"))

    /** The download service the app last asked the system to start, or null. */
    private fun started(): Intent? = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == DownloadBookServices::class.java.name }

    /** The system runs the download service: its work runs on the service's own worker thread. */
    private fun runDownloads(intent: Intent? = started()) =
            Robolectric.buildService(DownloadBookServices::class.java, intent!!).create().startCommand(0, 1).get()
    /** Waits until the service's worker thread has handled every intent. */
    private fun handled(s: DownloadBookServices) = shadowOf(getField<Looper>(s, "mServiceLooper")).idle()

    /**
     * Waits, as AccountsTest does, for the author and reader that my books' sync stores in the
     * background after addToMyBooks returns; a read of them meanwhile (the download service's)
     * may find them not yet there.
     */
    private fun synced(id: Long) = BooksApi(app).getBook(id)!!.let { b ->
        Flow.settle { db { AuthorsDBHelper(app).read(b.author_id) } != null && db { ReadersDBHelper(app).read(b.reader_id) } != null }
    }

    /** A book in my books, queued as the size dialog queues it, and downloaded. */
    private fun download(id: Long) {
        UserSyncProcessing(app).addToMyBooks(id)
        synced(id)
        // Marks the book as queued, as the size dialog's positive button does.
        BooksBDHelper(app).setDownload(id)
        // The intent carries no extras, so the book that gets downloaded comes from the queue.
        val s = runDownloads(Intent(app, DownloadBookServices::class.java))
        // Also waiting for the self-stop means the whole run has ended, not only this book's part
        // of it.
        Flow.settle { downloaded(id) && shadowOf(s).isStoppedBySelf }
    }

    /**
     * Fetches the medium-quality track from its download_url. The result is the bytes the server
     * sends, which are compared with what lands on disk.
     */
    private fun serverTrack(trackId: Long): ByteArray = OkHttpClient().newCall(Request.Builder()
            .url(BooksApi(app).playTrack(trackId, "medium")!!.download_url).build()).execute().body()!!.bytes()

    @Test fun downloadFromBookMenuWritesEncryptedTracksAndRedrawsBook() {
        Flow.account(paid = true)
        Host.bindMediaService(app)
        val a = book(7)
        // While the book isn't downloaded, the remove item stays hidden.
        assertFalse(menu(a, R.id.remove_downloaded_book).isVisible)
        clickMenu(a, R.id.download_book)
        Flow.settle { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals("The book takes 1 MB. Download it?", dialog().contentView!!.text.toString())
        yes()
        var intent: Intent? = null
        // started() consumes what it reads, so the intent is kept once found instead of being
        // asked for again on the next poll.
        Flow.settle { intent = intent ?: started(); intent != null }
        // The indicator shows once the book is queued, before the service has run at all.
        Flow.settle { a.findViewById<View>(R.id.downloadedIndicator).visibility == View.VISIBLE }
        synced(7)
        assertEquals(listOf(7L), queued())
        // each track's fetch waits at a gate, so the progress shown meanwhile can be read
        val gate = Semaphore(0)
        // From here, every AsyncTask runs on a new thread that first takes one permit from the
        // gate. Each release below therefore lets one more task go on.
        ShadowPausedAsyncTask.overrideExecutor { r -> Thread { gate.acquire(); r.run() }.start() }
        val s = runDownloads(intent)
        // For each of the three tracks, the foreground notification must show k of 3 (0/3, 1/3,
        // 2/3) before the next permit is given.
        for (k in 0..2) {
            Flow.settle { shadowOf(s).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "The Invisible Man : $k/3" }
            gate.release()
        }
        // The cover is also written into the book's folder as part of the download.
        Flow.settle { downloaded(7) && menu(a, R.id.remove_downloaded_book).isVisible && File(extBooks, "7/cover").exists() }
        assertTrue(notes.contains("The Invisible Man has been downloaded"))
        val t = tracks(7)
        // Each track file's length must equal its duration times 4000, so a short or padded write
        // fails here.
        assertEquals(t.map { it.duration * 4000 }, t.map { trackFile(extBooks, 7, it.id, it.number).length() })
        // The stored bytes must differ from the server's bytes for the same track.
        assertFalse(serverTrack(t[0].id).contentEquals(trackFile(extBooks, 7, t[0].id, t[0].number).readBytes()))
    }

    @Test fun downloadedBookPlaysFromItsDecryptedFileOfflineAndSeeks() {
        Flow.account(paid = true)
        download(4)
        val t = tracks(4).first { it.number == 1 }
        val server = serverTrack(t.id)
        // This is the bundle the track resource task reads; track_number goes in as a string.
        val track = Bundle().apply { putLong("book_id", 4); putLong("track_id", t.id); putString("track_number", "1") }
        // get() blocks until the task is done, and the !! fails the case on a null source.
        val source = getTrackPlayResource(app).execute(track).get()!!
        // The source's private uri must point at the local track file.
        assertEquals(trackFile(extBooks, 4, t.id, 1).path, getField<Uri>(source, "uri").path)
        // Each call builds a fresh data source from the source's factory and reads from byte
        // offset from to the end.
        fun read(from: Long) = ByteArrayOutputStream().also { out ->
            val ds = getField<DataSource.Factory>(source, "dataSourceFactory").createDataSource()
            ds.open(DataSpec(getField(source, "uri"), from, C.LENGTH_UNSET))
            val buf = ByteArray(8192)
            // A negative count from read means end of input, which ends the loop.
            while (true) ds.read(buf, 0, buf.size).takeIf { it >= 0 }?.let { out.write(buf, 0, it) } ?: break
            ds.close()
        }.toByteArray()
        assertArrayEquals(server, read(0))
        // Opening at byte 100003 must give the server's bytes from index 100003 to the end, so a
        // read can start mid-file.
        assertArrayEquals(server.copyOfRange(100_003, server.size), read(100_003))

        // With no network, the only way to play is from the file.
        Host.network(app, null)
        val service = Host.bindMediaService(app)
        val c = Flow.controller(service)
        c.transportControls.playFromMediaId(t.id.toString(), null)
        c.transportControls.play()
        val player = getField<SimpleExoPlayer>(service, "exoPlayer")
        // Before seeking, the player must report the track's full duration of 57000 ms.
        Flow.settle { c.playbackState?.state == STATE_PLAYING && player.duration == 57000L }
        c.transportControls.seekTo(40000)
        // A position within 1500 ms of the target counts as seeked, since playback moves on in the
        // meantime.
        Flow.settle { c.playbackState.state == STATE_PLAYING && Math.abs(c.playbackState.position - 40000) < 1500 }
    }

    @Test fun removeDownloadFromBookMenuAfterConfirmingItsSize() {
        Flow.account(paid = true)
        Host.bindMediaService(app)
        download(7)
        val a = book(7)
        assertTrue(menu(a, R.id.remove_downloaded_book).isVisible)
        clickMenu(a, R.id.remove_downloaded_book)
        // The size is shown in the confirmation before anything is removed.
        assertEquals("Remove the downloaded book (1 MB) from this device?", dialog().contentView!!.text.toString())
        yes()
        Flow.settle { menu(a, R.id.download_book).isVisible }
        // Removing clears both the flag and the book's folder.
        assertFalse(downloaded(7) || File(extBooks, "7").exists())
        assertEquals(emptyList<Long>(), queued())
    }

    @Test fun storageSettingsShowSizesMoveBooksAndDeleteThem() {
        Flow.account(paid = true)
        download(7)
        download(11)
        // Writes 3 MiB (3 shl 20 bytes) into the player cache folder, which the cache size row
        // must show as 3 Mb.
        File(app.cacheDir, "player").apply { mkdirs() }.resolve("chunk").writeBytes(ByteArray(3 shl 20))
        val a = Flow.open<StorageSettingsActivity>()
        // rows is a lambda, so each call lists the container's children as they are after
        // deletions.
        val rows = { a.findViewById<LinearLayout>(R.id.booksSizesContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } } }
        assertEquals(listOf(extBooks.path, "3 Mb", "3 Mb"), listOf(R.id.storageDirText, R.id.cacheSize, R.id.booksSize).map { a.text(it) })
        assertEquals(listOf("The Invisible Man 1 Mb", "The Hound of the Baskervilles 1 Mb"), rows().map { it.text(R.id.book_title) + " " + it.text(R.id.book_size) })

        // a folder picked in the chooser once the storage permission is granted, then the SD card
        // (the device's removable volume)
        val chosen = File(app.getExternalFilesDir(""), "moved").apply { mkdirs() }
        a.click(R.id.storageDir)
        // The storage permission request uses code 2, and the result below is delivered with the
        // same code.
        assertEquals(2, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The grant is set on the shadow before the callback, so whatever the activity checks
        // afterwards finds the permission held.
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Flow.idle()
        // The chooser fragment must be the only FolderChooserDialog present.
        val chooser = (a.supportFragmentManager.fragments.single { it is FolderChooserDialog } as FolderChooserDialog).dialog as MaterialDialog
        // Taps the row labelled ... and then the row labelled moved, looking each one up by its
        // label.
        for (folder in listOf("...", "moved")) chooser.onItemSelected(chooser, View(app), chooser.items.indexOfFirst { it.toString() == folder }, folder, false)
        chooser.getActionButton(DialogAction.POSITIVE).performClick()
        Flow.settle { !dialog().isShowing }
        assertEquals(chosen.path, a.text(R.id.storageDirText))
        // Moving puts every track file of book 7 into the chosen folder and removes the book's
        // folder from the old place.
        assertTrue(tracks(7).all { trackFile(chosen, 7, it.id, it.number).exists() } && !File(extBooks, "7").exists())
        // Marks the external files root as a removable volume, so the SD option has one to use.
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDir(""), true)
        a.click(R.id.storeOnSD)
        Flow.settle { !dialog().isShowing }
        // Choosing the SD card sets the folder back to the default books path and turns
        // storage_on_sdcard on.
        assertEquals(extBooks.path to true, prefs.getString("books_storage_dir", "") to prefs.getBoolean("storage_on_sdcard", false))
        // Book 11 moves back from the chosen folder as well.
        assertTrue(tracks(11).all { trackFile(extBooks, 11, it.id, it.number).exists() } && !File(chosen, "11").exists())
        // Book 7 still counts as downloaded after both moves.
        assertTrue(DownloadBooksInfo.isBookDownloaded(app, 7))

        // The first row is book 7, as the title check above ordered them.
        rows()[0].findViewById<View>(R.id.delete_book).performClick()
        yes()
        assertFalse(downloaded(7) || File(extBooks, "7").exists())
        // Deleting a book also takes it off the queue, leaving only book 11.
        assertEquals(listOf(11L), queued())
        assertEquals(1, rows().size)
        a.click(R.id.deleteBooks)
        yes()
        // Deleting all books removes the whole books folder.
        assertFalse(downloaded(11) || extBooks.exists())
        assertEquals(listOf("0 Mb", emptyList<Long>()), listOf(a.text(R.id.booksSize), queued()))
        a.click(R.id.deleteCache)
        yes()
        assertEquals("0 Mb", a.text(R.id.cacheSize))
    }

    @Test fun mainScreenSchedulesJobsAndUnfinishedQueueIsPickedUp() {
        Flow.account(paid = true)
        Host.bindMediaService(app)
        UserSyncProcessing(app).addToMyBooks(4)
        synced(4)
        BooksBDHelper(app).setDownload(4)
        // Only 1 MiB is free (256 blocks), which the run below must report as too little for book
        // 4.
        free(1L shl 20)
        Flow.open<BasicActivity>()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Opening the main screen schedules exactly two jobs.
        Flow.settle { scheduler.allPendingJobs.size == 2 }
        val jobs = scheduler.allPendingJobs.associateBy { it.id }
        // Job 100 runs the user sync. Job 101 runs downloads, and only on an unmetered network.
        assertEquals(UserSyncJobService::class.java.name, jobs[100]!!.service.className)
        assertEquals(DownloadBooksJobService::class.java.name to JobInfo.NETWORK_TYPE_UNMETERED, jobs[101]!!.service.className to jobs[101]!!.networkType)
        // no room for the book: the service says so and leaves it queued
        val s = runDownloads()
        Flow.settle { shadowOf(s).isStoppedBySelf }
        assertTrue(notes.contains(app.getString(R.string.not_space_on_device)))
        assertFalse(downloaded(4))
        assertEquals(listOf(4L), queued())

        free(1L shl 30)
        // while another run holds the lock, the service stops and starts no second download
        File(app.filesDir, "downloads.lock").createNewFile()
        // Waiting out the worker lets the assertions see the whole of the run that met the lock
        // file.
        handled(runDownloads(Intent(app, DownloadBookServices::class.java)))
        assertEquals(listOf(4L) to false, queued() to downloaded(4))
        // Clears recorded starts, so only what the job asks for is left.
        drain()
        // The job must return false from onStartJob, meaning it keeps no work of its own running.
        assertFalse(Robolectric.buildService(DownloadBooksJobService::class.java).create().get().onStartJob(null))
        // The !! in runDownloads requires that the job asked for a service start. That run
        // completes book 4.
        runDownloads()
        Flow.settle { downloaded(4) }
        drain()
        Flow.open<BasicActivity>()
        Flow.idle()
        // Once nothing is left to download, opening the main screen again starts no download
        // service.
        assertNull(started())
    }

    @Test fun userSyncJobChecksTokenThenSyncsMyBooks() {
        Flow.account()
        // Book 5 is added on the server only, so only the sync can bring it to the device.
        UserApi(app).addBookToMustListen(5)
        val job = Robolectric.buildService(UserSyncJobService::class.java).create().get()
        // A true result means the job goes on in the background until it reports being finished.
        assertTrue(job.onStartJob(null))
        // The sync stores book 5 with its three tracks and then finishes the job.
        Flow.settle { db { BooksBDHelper(app).read(5) } != null && db { tracks(5) }?.size == 3 && shadowOf(job).isJobFinished }
        synced(5)
        UserApi(app).addBookToMustListen(6)
        Backend.dropToken(prefs.getString("jwt", "")!!)
        job.onStartJob(null)
        // Thirty rounds of idling plus 100 ms sleeps give background work about three seconds.
        repeat(30) { Flow.idle(); Thread.sleep(100) }
        // With the token dropped, book 6 never reaches the device.
        assertNull(BooksBDHelper(app).read(6))
        // the profile does not come (the token is gone) while a last-listened book is stored
        prefs.edit().putLong("last_listen_book", 5).apply()
        // The sync still returns true while a last-listened book is stored.
        assertTrue(UserSyncProcessing(app).sync())
        // no token: nothing to do
        prefs.edit().putString("jwt", "").apply()
        // With an empty jwt, the job refuses at once.
        assertFalse(job.onStartJob(null))
    }

    @Test fun trackConnectionRefusedIsRetriedAndTheBookStaysQueued() {
        Flow.account(paid = true)
        UserSyncProcessing(app).addToMyBooks(4)
        synced(4)
        BooksBDHelper(app).setDownload(4)
        // the track files' server refuses connections (nothing listens on port 9); the API's calls
        // (RequestProcessing) still go through
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Only requests to the track host made outside RequestProcessing, judged by the
            // current stack, go to a proxy on 127.0.0.1. Every other request uses the saved
            // default selector.
            override fun select(uri: URI) = if (uri.host == "audiolibrary.example" && Thread.currentThread().stackTrace.none { it.className.endsWith(".RequestProcessing") })
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))) else system.select(uri)
            // Failed connections are not reported anywhere.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            handled(runDownloads(Intent(app, DownloadBookServices::class.java)))
        } finally {
            // The default selector is restored even if the run throws, so later cases keep the
            // normal network.
            ProxySelector.setDefault(system)
        }
        // The run must report repeated failures and must not report lack of space.
        assertEquals(listOf(true, false), listOf(R.string.download_many_fails, R.string.not_space_on_device).map { notes.contains(app.getString(it)) })
        assertEquals(listOf(4L), queued())
    }

    @Test fun storageSwitchDraggedAwayFromABooksFolderNeverMadeClosesTheMoveDialog() {
        // The stored folder points at moved, which was never created.
        prefs.edit().putString("books_storage_dir", File(app.getExternalFilesDir(""), "moved").path).apply()
        val a = Flow.open<StorageSettingsActivity>()
        // Setting isChecked runs the switch's change listener, as a drag would.
        a.findViewById<Switch>(R.id.storeOnSD).isChecked = true
        Flow.settle { !dialog().isShowing }
        // The setting falls back to the default books folder.
        assertEquals(extBooks.path, prefs.getString("books_storage_dir", ""))
    }

    @Test fun freeUserGetsSubscribeDialogAndMobileNetworkOnlyQueues() {
        Flow.account()
        Host.bindMediaService(app)
        var a = book(7)
        clickMenu(a, R.id.download_book)
        // A free account gets the subscribe prompt instead of the size dialog.
        assertEquals(app.getString(R.string.not_available_in_free), dialog().contentView!!.text.toString())
        yes()
        // The positive button opens SubscribeActivity.
        assertEquals(SubscribeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // a book already in my books is queued at once; on a mobile network nothing is fetched
        Flow.account(paid = true)
        UserSyncProcessing(app).addToMyBooks(7)
        synced(7)
        Host.network(app, "MOBILE")
        a = book(7)
        clickMenu(a, R.id.download_book)
        // The size dialog text is polled because the dialog shows only after the size has been
        // looked up.
        Flow.settle { dialog().contentView!!.text.startsWith("The book takes") }
        yes()
        assertEquals(listOf(7L), queued())
        // Both toasts appear: one about Wi-Fi-only downloads and one saying the book was queued.
        assertTrue(listOf(R.string.only_wifi_download, R.string.add_to_queue).all { ShadowToast.showedToast(app.getString(it)) })
        assertNull(started())
        // No service is started and no folder is made while on mobile data.
        assertFalse(File(extBooks, "7").exists())
        Host.network(app, null)
        clickMenu(a, R.id.download_book)
        // With no network, the menu item only shows the no-network toast.
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())
    }
}
