package com.daldadex.booklis

import android.app.*
import android.app.job.*
import android.bluetooth.*
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.media.AudioManager
import android.media.session.*
import android.media.session.MediaController
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.*
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.audio.MediaPlaybackService
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.database.helpers.UserDBHelper
import com.daldadex.booklis.database.models.UserModel
import com.daldadex.booklis.host.Host
import com.daldadex.booklis.settings.*
import com.daldadex.booklis.utils.BillingOps
import com.google.android.exoplayer2.SimpleExoPlayer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField

/** Helpers for this tests. */
object Flow {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("UserSettings", 0)

    /** Runs the paused main looper and its clock until [cond] holds. */
    fun settle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    inline fun <reified T : Activity> open(intent: Intent? = null): T = Robolectric.buildActivity(T::class.java, intent).setup().get()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new account, logged in on Wi-Fi; [paid] through the backend's test hook. */
    fun account(paid: Boolean = false) {
        Backend.start()
        Host.network(app, "WIFI")
        val email = "t" + System.nanoTime() + "@audiobooks.example"
        assertTrue(UserApi(app).register(email, "Test Reader") && UserApi(app).auth(email, Backend.mailedPassword(email)!!))
        if (paid) Backend.setPaid(email)
        assertEquals(paid, BillingOps(app).fullCheck())
    }

    /** A controller on the media service's session (the host relays it, stubs/host/MediaSessions.kt). */
    fun controller(service: MediaPlaybackService) = MediaControllerCompat(app, service.sessionToken)

    /** The media service playing track 1 (book 1), its controller and its player. */
    fun playing(): Pair<MediaControllerCompat, SimpleExoPlayer> {
        val service = Host.bindMediaService(app)
        val controller = controller(service)
        controller.transportControls.playFromMediaId("1", null)
        controller.transportControls.play()
        val player = getField<SimpleExoPlayer>(service, "exoPlayer")
        settle { controller.playbackState?.state == STATE_PLAYING && player.duration > 0 }
        return controller to player
    }

    fun state(c: MediaControllerCompat, state: Int) = settle { c.playbackState?.state == state }
}

/**
 * A read from the test thread; null while the app's own sync threads are still making the
 * table it reads (each helper makes its table on the first failed read).
 */
fun <T> db(read: () -> T): T? = try { read() } catch (e: SQLiteException) { null }

fun Activity.click(id: Int) = findViewById<View>(id).performClick()
fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = Flow.app
    private val prefs get() = Flow.prefs

    private fun Activity.selected(id: Int) = findViewById<Button>(id).currentTextColor == app.getColor(R.color.colorWhite)
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun settingsOpensEachOfItsFiveScreens() {
        val a = Flow.open<SettingsActivity>()
        mapOf(R.id.connectionsAndQuality to ConnectionSettingsActivity::class.java, R.id.autoOps to AutoactionsSettingsActivity::class.java,
                R.id.playerSettings to PlayerSettingsActivity::class.java, R.id.storageSettings to StorageSettingsActivity::class.java,
                R.id.notifySettings to NotificationSettingsActivity::class.java).forEach { (id, screen) ->
            a.click(id)
            assertEquals(screen.name, started().component!!.className)
        }
    }

    @Test fun connectionSettingsSavedShownAndRescheduledDownloadsHiddenFromFreeUser() {
        var a = Flow.open<ConnectionSettingsActivity>()
        listOf(R.id.downloads_quality_text, R.id.downloads_quality_low, R.id.play_only_downloaded_books, R.id.only_wifi_download)
                .forEach { assertFalse(a.shows(it)) }
        Flow.account(paid = true)
        a = Flow.open<ConnectionSettingsActivity>()
        listOf(R.id.settings_wifi_playing_quality_low, R.id.settings_mobile_playing_quality_hight, R.id.downloads_quality_low,
                R.id.play_only_downloaded_books, R.id.only_wifi_download).forEach { a.click(it) }
        Flow.idle()
        assertEquals(listOf("low", "hight", "low"), listOf("online_wifi_quality", "online_mobile_quality", "download_quality").map { prefs.getString(it, null) })
        assertEquals(listOf(true, false), listOf("play_only_downloaded_books", "only_wifi_download").map { prefs.getBoolean(it, true) })
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.id == 101 }
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)

        a = Flow.open<ConnectionSettingsActivity>()
        assertEquals(listOf(false, false, true, true, true), listOf(R.id.settings_wifi_playing_quality_hight, R.id.settings_wifi_playing_quality_medium,
                R.id.settings_wifi_playing_quality_low, R.id.settings_mobile_playing_quality_hight, R.id.downloads_quality_low).map { a.selected(it) })
        assertEquals(true to false, a.findViewById<Switch>(R.id.play_only_downloaded_books).isChecked to a.findViewById<Switch>(R.id.only_wifi_download).isChecked)
        // a drag of the thumb changes the checked state without a click
        a.findViewById<Switch>(R.id.play_only_downloaded_books).isChecked = false
        a.findViewById<Switch>(R.id.only_wifi_download).isChecked = true
        Flow.idle()
        assertEquals(listOf(false, true), listOf("play_only_downloaded_books", "only_wifi_download").map { prefs.all[it] })
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.id == 101 }.networkType)
    }

    @Test fun playerSettingsSavedAndReadByTheMediaService() {
        Flow.account()
        val a = Flow.open<PlayerSettingsActivity>()
        a.click(R.id.lastPlayableBook)
        a.click(R.id.swipePlayerNotifi)
        val bar = a.findViewById<SeekBar>(R.id.defaultPlayerSpeedSeekbar)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 104, true)
        a.click(R.id.fastRewind)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.onItemSelected(dialog, View(app), 3, dialog.items[3], false)
        assertEquals("30 secs", a.findViewById<TextView>(R.id.fastRewindText).text.toString())

        val (controller, player) = Flow.playing()
        assertEquals(1.5f, player.playbackParameters.speed)
        controller.transportControls.seekTo(60000)
        controller.transportControls.rewind()
        Flow.idle()
        assertEquals(30000L, player.currentPosition)
        // swipeable: the paused notification has no Close action
        controller.transportControls.pause()
        Flow.state(controller, STATE_PAUSED)
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).actions.size)
        Flow.settle { prefs.getLong("last_listen_book", 0) == 1L }
        // a new service loads the last playable book, paused
        val next = Flow.controller(Host.bindMediaService(app))
        next.sendCommand("START_LAST_BOOK_PLAY", null, null)
        Flow.state(next, STATE_PAUSED)
        assertEquals(1L, next.metadata.getLong("track_id"))
        a.findViewById<Switch>(R.id.lastPlayableBook).isChecked = false
        assertFalse(prefs.getBoolean("show_last_playable_book", true))
    }

    @Test fun autoactionsSavedAndActedOnByTheMediaService() {
        Flow.account()
        val a = Flow.open<AutoactionsSettingsActivity>()
        listOf(R.id.muffleWhenNotif, R.id.autoHeadphones, R.id.autoPlayA2DP).forEach { a.click(it) }
        assertEquals(listOf(false, true, true), listOf("miffle_sound_when_notif", "auto_play_headset", "auto_play_a2dp").map { prefs.getBoolean(it, false) })

        val (controller, player) = Flow.playing()
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(1f, player.volume)
        a.click(R.id.muffleWhenNotif)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, player.volume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player.volume)

        val headset = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
        val a2dp = Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
        for ((plugged, expected) in listOf(headset to STATE_PLAYING, a2dp to STATE_PLAYING, headset to STATE_PAUSED)) {
            if (expected == STATE_PAUSED) a.click(R.id.autoHeadphones)
            controller.transportControls.pause()
            Flow.state(controller, STATE_PAUSED)
            app.sendBroadcast(plugged)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(expected, controller.playbackState.state)
        }
        a.findViewById<Switch>(R.id.autoPlayA2DP).isChecked = false
        assertFalse(prefs.getBoolean("auto_play_a2dp", true))
    }

    @Test fun notificationSwitchesSentToServerAndSavedWhenItAnswersOk() {
        Flow.account()
        val a = Flow.open<NotificationSettingsActivity>()
        val push = a.findViewById<Switch>(R.id.pushNotif)
        val email = a.findViewById<Switch>(R.id.emailNotif)
        push.performClick()
        email.performClick()
        Flow.settle { prefs.contains("push_notifications") && prefs.contains("email_notifications") }
        assertFalse(prefs.getBoolean("push_notifications", true) || prefs.getBoolean("email_notifications", true))
        assertFalse(UserApi(app).getMe()!!.email_notify!!)
        // no answer: the switch turns back and connection_error shows
        Host.network(app, null)
        email.performClick()
        Flow.settle { !email.isChecked }
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.getBoolean("email_notifications", true))
    }

    @Test fun aboutShowsVersionEmailsAndPrivacyLink() {
        var a = Flow.open<AboutActivity>()
        assertEquals("v. 1.0", a.findViewById<TextView>(R.id.appVersion).text.toString())
        a.click(R.id.emailWriteBnt)
        assertNull(started())
        // a user stored after the screen opened is read again
        UserDBHelper(app).insert(UserModel(7, "reader", "Test Reader", "reader@audiobooks.example", "", "2020-01-01 00:00:00"))
        a.click(R.id.emailWriteBnt)
        assertEquals("mailto:info@readingapp.example?subject=In-APP message v: 1.0 u: 7", Uri.decode(started().dataString))
        a = Flow.open<AboutActivity>()
        a.click(R.id.supportEmail)
        assertEquals("mailto:support@readingapp.example?subject=In-APP message v: 1.0 u: 7", Uri.decode(started().dataString))
        a.click(R.id.privacyPolicy)
        val link = started()
        assertEquals(Intent.ACTION_VIEW to "https://readingapp.example/about/privacy-policy", link.action to link.dataString)
    }
}
