/*
 * Plays books through the real MediaPlaybackService that setUp binds. Playback is steered from the
 * BookActivity and BasicActivity player panels, from MediaControllerCompat transport controls and
 * custom commands, and from media-button broadcasts. Cases wait with settle, which moves the main
 * looper's fake clock on in steps and sleeps 30 ms of real time between polls. This lets both the
 * looper's delayed runnables and the player's own threads make progress. watch holds the
 * controller being followed, so a timeout message can show its state, position and title. queued
 * counts pending runnables of one class on the main looper, so cases can check that loops stop or
 * are not doubled.
 */
package com.daldadex.booklis

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ART
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.audio.MediaPlaybackService
import com.daldadex.booklis.audio.PlayerBuilder
import com.daldadex.booklis.audio.UpdPosition
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.host.Host
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Listening through BookActivity/BasicActivity, the media service and the player panel. The low
 * density keeps the album art small (a session scales it to 320dp): under Robolectric every read of
 * a controller's metadata copies the bitmap through a Parcel one pixel at a time, and the app reads
 * it several times a second while playing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "40dpi")
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * UserSettings holds the options the cases set: skip step, playing only downloaded books, auto
     * play on headset, showing the last book, and the last listened book.
     */
    private val prefs = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
    /**
     * This is bound anew before each case, and cases call its lifecycle and error methods
     * directly.
     */
    private lateinit var service: MediaPlaybackService
    /**
     * This is null until a case picks a controller, and it is used only in the timeout message.
     */
    private var watch: MediaControllerCompat? = null

    @Before fun setUp() {
        Backend.start()
        Host.network(app, "WIFI")
        // Sign-in must succeed before the service is bound.
        assertTrue(UserApi(app).auth("test.listener@audiobooks.example", "Listen-4-Tests"))
        service = Host.bindMediaService(app)
    }

    /**
     * Polls cond until it holds or timeout ms of wall-clock time pass. Each round also moves the
     * looper's clock on by step ms. With the defaults, at most about 1000 rounds fit (30000 ms
     * over 30 ms sleeps), moving the looper on by up to about 100 s.
     */
    private fun settle(what: String, step: Long = 100, timeout: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!cond()) {
            // The message adds the followed controller's state, position and title, or null when
            // no controller is followed.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what " + watch?.let { "(${it.playbackState?.state} at ${it.playbackState?.position}, ${title(it)})" })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(30)
        }
    }

    /**
     * The title must be filled as well, not only the content made visible.
     */
    private fun book(id: Long): BookActivity =
            Robolectric.buildActivity(BookActivity::class.java, Intent(app, BookActivity::class.java).putExtra("book_id", id)).setup().get().also { a ->
                settle("book $id shown") { a.bookContent.visibility == View.VISIBLE && text(a, R.id.bookActivity_book_title).isNotEmpty() }
            }

    /** Book [id]'s screen with its first chapter started from the start/continue button, and the screen's controller. */
    private fun listen(id: Long): Pair<BookActivity, MediaControllerCompat> {
        val a = book(id)
        click(a, R.id.bookActivity_start_continue_list)
        // This is the screen's own controller, so the case follows what the screen drives.
        val c = a.mMediaController
        watch = c
        playing(c, "Chapter 1")
        return a to c
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Returns the play button inside the chapter card whose view id is the track id.
     */
    private fun card(a: Activity, trackId: Int) = a.findViewById<LinearLayout>(R.id.BookChapters).findViewById<View>(trackId).findViewById<View>(R.id.chapter_status_play)
    private fun title(c: MediaControllerCompat) = c.metadata?.getString(METADATA_KEY_TITLE)
    /**
     * This is the position as of the last playback state update; PlaybackStateCompat doesn't
     * advance it between updates.
     */
    private fun pos(c: MediaControllerCompat) = c.playbackState.position
    private fun inState(c: MediaControllerCompat, state: Int) = settle("state $state") { c.playbackState?.state == state }
    private fun playing(c: MediaControllerCompat, title: String) =
            settle("playing $title") { c.playbackState?.state == STATE_PLAYING && title(c) == title }
    /**
     * A position within 700 ms counts as being at the target.
     */
    private fun near(c: MediaControllerCompat, ms: Long) = settle("at $ms ms") { Math.abs(pos(c) - ms) < 700 }
    /**
     * Calls the big seek bar's listener with fromUser true, as a drag to ms would, without moving
     * the bar itself.
     */
    private fun userSeek(a: Activity, ms: Int) = a.findViewById<SeekBar>(R.id.playerBig_progress).let { shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, ms, true) }

    /** Picks [item] in the list dialog that a click on [id] opens, as a tap on that row does. */
    private fun choose(a: Activity, id: Int, item: String) {
        click(a, id)
        val d = ShadowDialog.getLatestDialog() as MaterialDialog
        // Calls the dialog's selection callback with the row's index and label, as a tap on that
        // row does.
        d.onItemSelected(d, View(app), d.items.indexOfFirst { it.toString() == item }, item, false)
    }

    private fun ask(c: MediaControllerCompat, command: String): Pair<Int, Bundle?> {
        var answer: Pair<Int, Bundle?>? = null
        // The reply arrives on the main looper, which settle keeps running while it waits.
        c.sendCommand(command, null, object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, data: Bundle?) { answer = code to data }
        })
        settle("answer to $command") { answer != null }
        return answer!!
    }

    /** How many runnables of [type] wait on the main looper. */
    private fun queued(type: Class<*>): Int {
        // Reads the head of the queue's private message chain by reflection. Walking next counts
        // every message whose callback is a [type], whether it is due now or later.
        var m: Message? = ReflectionHelpers.getField(Looper.getMainLooper().queue, "mMessages")
        var n = 0
        while (m != null) { if (type.isInstance(m.callback)) n++; m = ReflectionHelpers.getField(m, "next") }
        return n
    }

    /** A media button as the system sends it: a broadcast to MediaButtonReceiver, which starts the service with it. */
    private fun mediaButton(code: Int) {
        // Clears earlier recorded starts, so the start found below comes from this button.
        while (shadowOf(app).nextStartedService != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))
        var started: Intent? = null
        // Each poll consumes one recorded start. The loop ends when a start carries the media
        // button action.
        settle("media button forwarded") { started = shadowOf(app).nextStartedService; started?.action == Intent.ACTION_MEDIA_BUTTON }
        // Robolectric only records the start, so the intent is handed to the bound service by
        // hand.
        service.onStartCommand(started, 0, 1)
    }

    @Test fun bookScreenPlaysFirstTrackAndChapterCards() {
        val (a, c) = listen(1)
        val md = c.metadata
        val bookTitle = text(a, R.id.bookActivity_book_title)
        val author = text(a, R.id.bookActivity_author_data)
        val reader = text(a, R.id.bookActivity_reader_data)
        // The session metadata carries the book title, author and reader as album, artist and
        // album artist.
        assertEquals(listOf(bookTitle, author, reader), listOf(md.getString(METADATA_KEY_ALBUM), md.getString(METADATA_KEY_ARTIST), md.getString(METADATA_KEY_ALBUM_ARTIST)))
        // Chapter 1 of book 1 lasts 82000 ms.
        assertEquals(82000L, md.getLong(METADATA_KEY_DURATION))
        assertNotNull(md.getBitmap(METADATA_KEY_ALBUM_ART))
        val note = shadowOf(service).lastForegroundNotification
        // The foreground notification shows the chapter as its title and the book as its text.
        assertEquals(listOf("Chapter 1", bookTitle), listOf(note.extras.getString(Notification.EXTRA_TITLE), note.extras.getString(Notification.EXTRA_TEXT)))
        assertEquals(listOf("Chapter 1", bookTitle, author, reader), listOf(R.id.playerBar_track_name, R.id.playerBar_book_title,
                R.id.playerBar_book_author, R.id.playerBar_book_reader).map { text(a, it) })
        assertEquals("Chapter 1", text(a, R.id.playerBig_chapter_name))
        // a chapter card's button while another chapter plays
        card(a, 3).performClick()
        playing(c, "Chapter 3")
        // Chapter 3 lasts 52000 ms, so the metadata switched with the track.
        assertEquals(52000L, c.metadata.getLong(METADATA_KEY_DURATION))
    }

    @Test fun positionIsKeptWhilePlayingSentOnPauseAndContinued() {
        val (a, c) = listen(2)
        // The locally stored position is in whole seconds, so this waits until 15 s or more have
        // been saved.
        settle("kept locally", step = 500) { (UserSavedPositionDBHelper(app).read(2)?.position ?: 0) >= 15 }
        click(a, R.id.playerBar_play_pause)
        inState(c, STATE_PAUSED)
        // p is in seconds, the unit both the server and the local store use.
        val p = (pos(c) / 1000).toInt()
        // The server must hold book 2, track 4, at exactly p.
        settle("sent to the server") { UserApi(app).allSavedPositions()?.any { it.book_id == 2L && it.track_id == 4L && it.position == p } == true }
        settle("kept locally on pause") { UserSavedPositionDBHelper(app).read(2)?.position == p }
        assertEquals(2L, prefs.getLong("last_listen_book", 0))
        val b = book(2)
        assertEquals(app.getString(R.string.continue_listening), text(b, R.id.bookActivity_start_continue_list))
        click(b, R.id.bookActivity_start_continue_list)
        playing(b.mMediaController, "Chapter 1")
        // Continuing starts 5 s before the saved point. For p = 20, the position is about 15000
        // ms, within 1 s.
        assertEquals((p - 5) * 1000.0, pos(b.mMediaController).toDouble(), 1000.0)
    }

    @Test fun panelAndMediaButtonsControlPlayback() {
        // Sets the skip step to 15 s; both the fast-forward and the rewind below move by 15000 ms.
        prefs.edit().putInt("fast_rewind", 15).commit()
        val (a, c) = listen(4)
        userSeek(a, 30000)
        near(c, 30000)
        click(a, R.id.playerBig_track_ff)
        // The target is computed once, from the position reported when near is called.
        near(c, pos(c) + 15000)
        click(a, R.id.playerBig_track_rew)
        near(c, pos(c) - 15000)
        // between one and two steps from the start, one step back
        userSeek(a, 20000)
        near(c, 20000)
        click(a, R.id.playerBig_track_rew)
        // A short idle lets the rewound state arrive, since near isn't used here. One step of
        // 15000 back from 20000 gives 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(5000.0, pos(c).toDouble(), 700.0)
        click(a, R.id.playerBig_track_next)
        playing(c, "Chapter 2")
        click(a, R.id.playerBig_track_prev)
        playing(c, "Chapter 1")
        click(a, R.id.playerBar_play_pause)
        inState(c, STATE_PAUSED)
        click(a, R.id.playerBig_play_pause)
        inState(c, STATE_PLAYING)

        // The same controls now arrive as media buttons by the system's route.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE)
        inState(c, STATE_PAUSED)
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        inState(c, STATE_PLAYING)
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT)
        playing(c, "Chapter 2")
        userSeek(a, 40000)
        near(c, 40000)
        mediaButton(KeyEvent.KEYCODE_MEDIA_REWIND)
        near(c, pos(c) - 15000)
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP)
        inState(c, STATE_STOPPED)
        // A stop hides the player toolbar.
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerToolbar).visibility)
    }

    @Test fun speedAndSleepTimerCommands() {
        val (a, c) = listen(7)
        choose(a, R.id.playedSpeed, "1.5x speed")
        assertEquals("1.5x", text(a, R.id.playedSpeedText))
        assertEquals(1.5f, ask(c, "GET_PLAYBACK_SPEED").second!!.getFloat("speed"))
        val p = pos(c)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // At 1.5x, 10 s of looper time moves the track on by 15000 ms.
        assertEquals(p + 15000.0, pos(c).toDouble(), 700.0)
        choose(a, R.id.playedSpeed, "1x speed")

        choose(a, R.id.sleepTimer, "5 mins")
        // The remaining time comes back in seconds, so 5 minutes is about 300.
        assertEquals(300.0, ask(c, "GET_SLEEP_TIMER_TIME").second!!.getInt("time").toDouble(), 2.0)
        settle("timer shown") { text(a, R.id.sleepTimerText) != app.getString(R.string.off_state) }
        // a new choice replaces the running countdown
        choose(a, R.id.sleepTimer, "15 mins")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The 15-minute choice started at 900 s; 10 s later about 890 remain, so the 5-minute
        // countdown was replaced.
        assertEquals(890.0, ask(c, "GET_SLEEP_TIMER_TIME").second!!.getInt("time").toDouble(), 2.0)
        choose(a, R.id.sleepTimer, "off")
        // With the timer off, the query's result code is 0.
        assertEquals(0, ask(c, "GET_SLEEP_TIMER_TIME").first)
        c.sendCommand("START_SLEEP_TIMER", Bundle().apply { putInt("sleep_times", 1) }, null)
        val start = SystemClock.elapsedRealtime()
        // With sleep_times 1 and no receiver, the stop comes after about 60 s, so the value counts
        // minutes.
        settle("stopped by the timer", step = 1000, timeout = 60000) { c.playbackState.state == STATE_STOPPED }
        assertEquals(60.0, (SystemClock.elapsedRealtime() - start) / 1000.0, 2.0)
        // The stop leaves the same chapter loaded.
        assertEquals("Chapter 1", title(c))
    }

    @Test fun coldStartLoadsLastBookAndReconnectingRefreshes() {
        // Saves book 10 locally at 40 s. Loading it later starts 5 s earlier, at the 35000 ms
        // checked below.
        UpdPosition(app).updLocal(10, 24, 40)
        settle("saved") { UserSavedPositionDBHelper(app).read(10) != null }
        prefs.edit().putLong("last_listen_book", 10).commit()
        Robolectric.buildActivity(BasicActivity::class.java).setup()
        val c = MediaControllerCompat(app, service.sessionToken)
        watch = c
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Without show_last_playable_book, opening the main screen loads nothing: after a second
        // the session still has no metadata.
        assertEquals(null, c.metadata)
        prefs.edit().putBoolean("show_last_playable_book", true).commit()
        val main = Robolectric.buildActivity(BasicActivity::class.java).setup().get()
        // With the option on, the last book is loaded but left paused.
        settle("last book loaded, paused") { c.playbackState?.state == STATE_PAUSED && title(c) == "Chapter 1" }
        assertEquals(35000.0, pos(c).toDouble(), 500.0)
        settle("panel shows it") { text(main, R.id.playerBar_track_name) == "Chapter 1" }
        click(main, R.id.playerBig_track_rew)
        // Rewinding while paused leaves about 25 s, which the reconnected panel must show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        // The system unbinds the service once its clients are gone; a client that connects again
        // sends UPD_USER_SETTINGS (the headset receiver comes back) and UPD_POSITION (the panel
        // shows the position moved while paused).
        service.onUnbind(Intent())
        // Turning auto_play_headset on only after the unbind means the reconnect's settings update
        // is what picks it up.
        prefs.edit().putBoolean("auto_play_headset", true).commit()
        val b = book(10)
        settle("panel at the rewound position") { b.findViewById<SeekBar>(R.id.playerBar_progress).progress in 24500..25500 }
        // A plug broadcast with state 1 now starts playback.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        inState(c, STATE_PLAYING)
    }

    /** A paused screen's panel is left alone by the playback, however often it reconnected; resumed, it shows what plays. */
    @Test fun pausedScreensFollowPlaybackAgainOnResume() {
        val screens = listOf(Robolectric.buildActivity(BasicActivity::class.java).setup(),
                Robolectric.buildActivity(BookActivity::class.java, Intent(app, BookActivity::class.java).putExtra("book_id", 1L)).setup())
        // Reads each screen's private mMediaBrowser to see whether it is connected.
        val connected = { s: ActivityController<out Activity> -> ReflectionHelpers.getField<MediaBrowserCompat>(s.get(), "mMediaBrowser").isConnected }
        for (s in screens) {
            settle("connected") { connected(s) }
            // A pause and resume makes the screen reconnect; it is then paused again and left in
            // the background.
            s.pause().resume()
            settle("connected again") { connected(s) }
            s.pause()
        }
        val c = MediaControllerCompat(app, service.sessionToken)
        watch = c
        c.transportControls.playFromMediaId("1", null)
        c.transportControls.play()
        playing(c, "Chapter 1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // While paused, neither panel switches to the playing chapter.
        for (s in screens) assertNotEquals("Chapter 1", text(s.get(), R.id.playerBar_track_name))
        for (s in screens) {
            s.resume()
            settle("panel shows it") { text(s.get(), R.id.playerBar_track_name) == "Chapter 1" }
        }
    }

    @Test fun endOfTrackPlaysNextAndEndOfBookStops() {
        val (a, c) = listen(8)
        choose(a, R.id.playedSpeed, "1.5x speed")
        // At 65 s into chapter 1 and at 1.5x, the track runs out and the next one starts.
        userSeek(a, 65000)
        settle("next track", step = 500) { c.playbackState?.state == STATE_PLAYING && title(c) == "Chapter 2" }
        // The speed carries over to the next track.
        assertEquals(1.5f, ask(c, "GET_PLAYBACK_SPEED").second!!.getFloat("speed"))
        userSeek(a, 119000)
        // Seeking chapter 2 to 119000 ms lets it run out, which ends the book.
        settle("book ended", step = 500) { c.playbackState.state == STATE_STOPPED }
        assertEquals(View.GONE, a.findViewById<View>(R.id.playerToolbar).visibility)
    }

    @Test fun transientFocusLossPausesAndGainResumesThreeSecondsBack() {
        val (_, c) = listen(1)
        settle("some way in", step = 500) { pos(c) >= 10000 }
        // This is the focus listener from the last focus request the service made.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        inState(c, STATE_PAUSED)
        val p = pos(c)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        inState(c, STATE_PLAYING)
        // Resuming goes 3 s back from where the loss paused it.
        assertEquals(p - 3000.0, pos(c).toDouble(), 700.0)
        // after a loss, a play and a pause by the user leave the gain nothing to resume; so does a stop
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        inState(c, STATE_PAUSED)
        c.transportControls.play()
        inState(c, STATE_PLAYING)
        c.transportControls.pause()
        inState(c, STATE_PAUSED)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The gain after the user's own pause leaves playback paused.
        assertEquals(STATE_PAUSED, c.playbackState.state)
        c.transportControls.play()
        inState(c, STATE_PLAYING)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        inState(c, STATE_PAUSED)
        c.transportControls.stop()
        inState(c, STATE_STOPPED)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a stop, a gain doesn't start anything.
        assertEquals(STATE_STOPPED, c.playbackState.state)
    }

    @Test fun panelBuiltOnceMetadataComesAndOneOfEachLoopRuns() {
        // a play callback before any track has metadata
        val a = book(5)
        a.playerBuilder.actionPlay(a, a.slidePanel, a.mMediaController)
        click(a, R.id.bookActivity_start_continue_list)
        val c = a.mMediaController
        watch = c
        playing(c, "Chapter 1")
        settle("panel built") { text(a, R.id.playerBar_track_name) == "Chapter 1" }
        // seeks and a skip restart the position and time loops, they don't add to them
        click(a, R.id.playerBig_track_ff)
        click(a, R.id.playerBig_track_rew)
        click(a, R.id.playerBig_track_next)
        playing(c, "Chapter 2")
        // Exactly one time loop and one position loop stay queued after two seeks and a skip.
        assertEquals(listOf(1, 1), listOf(queued(MediaPlaybackService.currentTimeUpdater::class.java), queued(MediaPlaybackService.posLocalUpdater::class.java)))
        // the panel rebuilt by a pause and play keeps one sleep-timer ticker, which "off" ends
        choose(a, R.id.sleepTimer, "5 mins")
        click(a, R.id.playerBar_play_pause)
        inState(c, STATE_PAUSED)
        click(a, R.id.playerBig_play_pause)
        inState(c, STATE_PLAYING)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        choose(a, R.id.sleepTimer, "off")
        // No sleep-timer runnable is left once the timer is off.
        assertEquals(0, queued(PlayerBuilder.sleepTimerFun::class.java))
        c.transportControls.stop()
        inState(c, STATE_STOPPED)
        // A stop ends the local position loop.
        assertEquals(0, queued(MediaPlaybackService.posLocalUpdater::class.java))
    }

    @Test fun destroyedWhilePlayingReleasesPlayerLocksReceiverAndLoops() {
        val c = MediaControllerCompat(app, service.sessionToken)
        watch = c
        c.transportControls.playFromMediaId("31", null)
        c.transportControls.play()
        playing(c, "Chapter 1")
        // A 5-minute timer ensures a sleep-timer runnable is pending when the service is
        // destroyed.
        c.sendCommand("START_SLEEP_TIMER", Bundle().apply { putInt("sleep_times", 5) }, null)
        c.transportControls.fastForward()
        val player = ReflectionHelpers.getField<SimpleExoPlayer>(service, "exoPlayer")
        settle("on from the step") { player.currentPosition > 11000 }
        service.onDestroy()
        val at = player.currentPosition
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // Fifteen seconds of looper time later, the released player hasn't moved.
        assertEquals(at, player.currentPosition)
        // None of the three loop types is left on the main looper.
        assertEquals(0, listOf(MediaPlaybackService.currentTimeUpdater::class.java, MediaPlaybackService.posLocalUpdater::class.java,
                MediaPlaybackService.sleepTimerFun::class.java).sumOf { queued(it) })
        // Both the wake lock and the Wi-Fi lock are released.
        assertFalse(ReflectionHelpers.getField<PowerManager.WakeLock>(service, "wakeLock").isHeld || ReflectionHelpers.getField<WifiManager.WifiLock>(service, "wifilock").isHeld)
        // The noisy-audio receiver is unregistered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is MediaPlaybackService.mNotisyReceiver })
        // The default is true, so the played flag must actually have been written as false.
        assertFalse(app.getSharedPreferences("AppStates", Context.MODE_PRIVATE).getBoolean("played", true))
    }

    @Test fun headphonesPluggedBeforeTheServiceRegistersStartNothing() {
        UpdPosition(app).updLocal(13, 31, 40)
        settle("saved") { UserSavedPositionDBHelper(app).read(13) != null }
        // The plug is sent as a sticky broadcast, so a receiver registered later is handed it at
        // once.
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        prefs.edit().putLong("last_listen_book", 13).putBoolean("auto_play_headset", true).commit()
        // this service when a client comes back after an unbind, and a new one, register again
        service.onUnbind(Intent())
        val c = MediaControllerCompat(app, service.sessionToken)
        c.sendCommand("UPD_USER_SETTINGS", null, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The sticky plug starts nothing: there is still no playback state after 2 s.
        assertEquals(null, c.playbackState)
        // A newly bound service doesn't play on the sticky plug either.
        val fresh = MediaControllerCompat(app, Host.bindMediaService(app).sessionToken)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(null, fresh.playbackState)
    }

    @Test fun bookWithASmallCoverFilePlays() {
        // Puts 600 zero bytes in place of book 13's cover file.
        File(app.getExternalFilesDir("")!!.path + "/books/13").apply { mkdirs() }.resolve("cover").writeBytes(ByteArray(600))
        val c = MediaControllerCompat(app, service.sessionToken)
        watch = c
        c.transportControls.playFromMediaId("32", null)
        c.transportControls.play()
        playing(c, "Chapter 2")
        // Album art is still present in the metadata.
        assertNotNull(c.metadata.getBitmap(METADATA_KEY_ALBUM_ART))
    }

    @Test fun onlyDownloadedBooksAndPlayerErrors() {
        prefs.edit().putBoolean("play_only_downloaded_books", true).commit()
        val a = book(12)
        val c = a.mMediaController
        watch = c
        // The start button is disabled, along with the chapter card below, and the notice
        // explaining why is shown.
        assertFalse(a.findViewById<View>(R.id.bookActivity_start_continue_list).isEnabled)
        assertFalse(card(a, 29).isEnabled)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.play_only_downloaded_books_text).visibility)
        c.transportControls.playFromMediaId("29", null)
        c.transportControls.play()
        settle("track loaded") { title(c) == "Chapter 1" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The track loads, but playback doesn't start while the option is on.
        assertNotEquals(STATE_PLAYING, c.playbackState?.state)

        prefs.edit().putBoolean("play_only_downloaded_books", false).commit()
        c.transportControls.play()
        playing(c, "Chapter 1")
        settle("some way in", step = 500) { pos(c) >= 10000 }
        val p = pos(c)
        // The stream breaks: the player goes idle and reports the error, as it does on a failed read.
        ReflectionHelpers.getField<SimpleExoPlayer>(service, "exoPlayer").stop()
        service.onPlayerError(ExoPlaybackException(IOException("connection reset")))
        // The service recovers on its own and plays on to more than 5 s past p.
        settle("goes on", step = 500) { c.playbackState?.state == STATE_PLAYING && pos(c) > p + 5000 }
        assertEquals("Chapter 1", title(c))
        // It stays under 15 s past p, so it resumed near where the stream broke.
        assertTrue(pos(c) < p + 15000)
    }
}
