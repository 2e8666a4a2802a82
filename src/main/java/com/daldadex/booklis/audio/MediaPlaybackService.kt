/*
 * Plays an audiobook's tracks on an ExoPlayer and exposes them through a MediaSessionCompat.
 * Receivers, focus changes and track ends act by calling the session's transport controls, so
 * loading, playing, pausing and stopping run in mMediaSessionCallback. onPlayFromMediaId fetches a
 * track's data bundle, prepares the player and publishes metadata; its custom keys track_id,
 * book_id, next_id and prev_id are later read to chain tracks and save positions. onPlay takes
 * audio focus, the locks and the notification and starts the runnables posted on mHandler; onPause
 * and onStop remove them and post a final position save. Flags such as onPause, keep_speed and
 * focusChangePause carry state from one callback to the next.
 */
package com.daldadex.booklis.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import com.daldadex.booklis.R
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.utils.NetworkConn
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * Foreground audio service built on ExoPlayer with a MediaSession and MediaStyle notification.
 * Handles audio focus, headset / A2DP auto play, becoming-noisy pause, sleep timer
 * and periodic saving of the listening position.
 */
class MediaPlaybackService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener,Player.EventListener {

    /**
     * Id of the notification channel made in initNotificationChannel and set on both notification
     * builders on Android O and later.
     */
    val CHANNEL_ID = "booklis_media_notify_channel"
    /**
     * Command names matched in mMediaSessionCallback.onCommand. A client sends one of these
     * strings through the session to register receivers, start the last book, run or query the
     * sleep timer, change or read the speed, or refresh the reported position.
     */
    protected val UPD_USER_SETTINGS = "UPD_USER_SETTINGS"
    protected val START_LAST_BOOK_PLAY = "START_LAST_BOOK_PLAY"
    protected val START_SLEEP_TIMER = "START_SLEEP_TIMER"
    protected val GET_SLEEP_TIMER_TIME = "GET_SLEEP_TIMER_TIME"
    protected val SET_PLAYBACK_SPEED = "SET_PLAYBACK_SPEED"
    protected val GET_PLAYBACK_SPEED = "GET_PLAYBACK_SPEED"
    protected val STOP_SLEEP_TIMER = "STOP_SLEEP_TIMER"
    protected val UPD_POSITION = "UPD_POSITION"
    /**
     * True while the Bluetooth and headset receivers are registered. Every register and unregister
     * site checks it, so neither receiver is registered twice or unregistered while absent, which
     * would make unregisterReceiver throw.
     */
    protected var globalReceiversState = false
    /**
     * The same guard for the becoming-noisy receiver, which is registered only while playing.
     */
    protected var mNoticeReveiverState = false
    /**
     * Set by setMediaPlaybackState: true after STATE_PLAYING, false after PAUSED or STOPPED. Other
     * states leave it as it was.
     */
    protected var audioFocusListenerState = false
    /**
     * True after a focus loss paused playback, so that a later AUDIOFOCUS_GAIN resumes; onPlay and
     * onStop clear it.
     */
    protected var focusChangePause = false
    /**
     * True after onPause paused a playing player. The next onPlay then steps back 3 s and keeps
     * the in-memory speed; a seek step, a skip or a newly loaded track clears it.
     */
    protected var onPause = false
    /**
     * True between a successful onPlay and the next pause or stop; onPlayerError rebuilds the
     * player only while it is set.
     */
    protected var onPlay = false
    /**
     * Set only by playLastBook's cold-start path. When show_last_playable_book is on, it lets the
     * following onPlay skip the audio focus request.
     */
    protected var onColdStart = false
    protected var is_book_downloaded = false
    protected var pause_runner = false
    /**
     * Seconds left on the sleep timer, or null when none runs; sleepTimerFun counts it down once a
     * second.
     */
    protected var sleepTimerTime: Int? = null
    /**
     * Speed applied to every new player and on each onPlay; onCreate loads it from the
     * played_speed preference.
     */
    protected var playbackSpeed: Float = 1f
    /**
     * Set just before an automatic playFromMediaId so that the next onPlay keeps playbackSpeed
     * instead of rereading it; onPlay clears it.
     */
    protected var keep_speed = false
    /**
     * Position in seconds, taken from the "position" extra of playFromMediaId.
     */
    protected var seek_on_start = 0L
    /**
     * Length of the current track in seconds, from the track_duration entry of its data bundle.
     */
    protected var track_duration = 0L
    /**
     * Position of the current track in whole seconds, refreshed every 200 ms by currentTimeUpdater
     * while playing. The end-of-track check and error recovery use it.
     */
    protected var track_playing_duration = 0L
    /**
     * Media id of the last track prepared; null until one has loaded.
     */
    protected var play_track: Long? = null
    // tag for the wake and wifi locks
    protected val TAG = "booklis: player_service"
    private lateinit var mMediaSessionCompat: MediaSessionCompat
    private lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Built on O and later by successfullyRetrievedAudioFocus. onDestroy abandons it only if it
     * was built.
     */
    internal lateinit var audioFocusRequestOreo: AudioFocusRequest
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var wifilock: WifiManager.WifiLock
    private lateinit var notisyReceiver: mNotisyReceiver
    private lateinit var bluetoothReceiver: mBluetoothReceiver
    private lateinit var headesetPlugReceiver: mHeadsetReceiver
    /**
     * Each runnable is one shared instance posted on mHandler, so removeCallbacks with the same
     * field cancels its pending run.
     */
    private lateinit var current_time_updater: currentTimeUpdater
    private lateinit var sleepTimer: sleepTimerFun
    private lateinit var pos_local_updater: posLocalUpdater
    private lateinit var pos_remote_updater: posRemoteUpdater

    /**
     * Created with no looper argument, so it posts to the thread that builds the service, the main
     * thread. Every loop below runs there alongside the session and player calls.
     */
    protected var mHandler = Handler()


    /**
     * Only a client from this app's own package gets a root. For any other package null is
     * returned, which refuses the browser connection.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {

        return if (TextUtils.equals(clientPackageName, packageName)) {
            MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null)
        } else null

    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents sent through MediaButtonReceiver arrive here and are turned into
        // calls on the session callback. START_STICKY asks the system to recreate the service
        // after it is killed.
        if (startIntent != null) {
            MediaButtonReceiver.handleIntent(mMediaSessionCompat, startIntent)
        }
        return Service.START_STICKY
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.media.MediaBrowserServiceCompat#onLoadChildren(java.lang.String, android.support.v4.media.MediaBrowserServiceCompat.Result)
     */
    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // No browsable items are offered; clients connect only for the session token and its
        // transport controls.
        result.sendResult(null)

    }

    /**
     * Registers the Bluetooth A2DP and headset-plug receivers once. The UPD_USER_SETTINGS command
     * calls it, so a client can register them again after onUnbind or stopService removed them.
     */
    private fun registerGlobalReceivers() {
        if (!globalReceiversState) {
            registerReceiver(bluetoothReceiver, IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
            registerReceiver(headesetPlugReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
            globalReceiversState = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receivers and the sleep timer runnable are built before anything can register or
        // post them.
        notisyReceiver = mNotisyReceiver()
        bluetoothReceiver = mBluetoothReceiver()
        headesetPlugReceiver = mHeadsetReceiver()
        sleepTimer = sleepTimerFun()

        // get last_player_speed from preferences
        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // Read before initMediaPlayer so that the first player is built with the saved speed.
        playbackSpeed = settings.getFloat("played_speed", 1f)
        // initual wake and wifi locks
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A partial wake lock keeps the CPU running with the screen off, and the high-performance
        // Wi-Fi lock keeps Wi-Fi up for streaming. onPlay acquires them; pause, stop and destroy
        // release them.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG)


        // The same registration as registerGlobalReceivers, guarded by the same flag.
        if (!globalReceiversState) {
            registerReceiver(bluetoothReceiver, IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
            registerReceiver(headesetPlugReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
            globalReceiversState = true
        }
        //Create a new Notification Channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            initNotificationChannel()
        }

        // The loop runnables exist before the session is created, because the session callback
        // posts them.
        current_time_updater = currentTimeUpdater()
        pos_local_updater = posLocalUpdater()
        pos_remote_updater = posRemoteUpdater()

        // The player is created before the session, since every session callback uses both.
        initMediaPlayer()
        initMediaSession()
    }


    /**
     * Resumes the book saved under last_listen_book from its stored position minus 5 s; for
     * example, a saved 125 s seeks to 120,000 ms. With the default "pause" the book is loaded,
     * played and paused, so the session shows it ready but silent; "play" leaves it playing. A
     * book id of 0 or no saved progress does nothing.
     */
    private fun playLastBook(type: String = "pause") {
        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val book_id = settings.getLong("last_listen_book", 0L)

        if (book_id > 0) {
            val positionDBHelper = UserSavedPositionDBHelper(this)
            //get last listen book
            val bookProgress = positionDBHelper.read(book_id)
            // Setting onColdStart lets the play below skip the focus request when
            // show_last_playable_book is on, so a cold start does not take focus from other apps.
            if (bookProgress != null && type == "pause") { // cold start
                onColdStart = true
                // The calls go through the session's own transport controls, so they reach
                // mMediaSessionCallback as load, seek, play and pause.
                mMediaSessionCompat.controller.transportControls.playFromMediaId(bookProgress.track_id.toString(), null)
                mMediaSessionCompat.controller.transportControls.seekTo(((bookProgress.position - 5) * 1000).toLong())
                mMediaSessionCompat.controller.transportControls.play()
                mMediaSessionCompat.controller.transportControls.pause()
            } else if (bookProgress != null && type == "play") {
                mMediaSessionCompat.controller.transportControls.playFromMediaId(bookProgress.track_id.toString(), null)
                mMediaSessionCompat.controller.transportControls.seekTo(((bookProgress.position - 5) * 1000).toLong())
                mMediaSessionCompat.controller.transportControls.play()
            }
        }
    }

    /**
     * Builds the notification shown while playing. Actions are indexed in the order added (0
     * rewind, 1 pause, 2 fast forward, 3 close), so the compact view (1, 3) shows pause and close.
     * On O and later the service becomes foreground with it, as startForegroundService in onPlay
     * requires; earlier versions only post it. Nothing is shown if MediaStyleHelper.from gives
     * null.
     */
    private fun showPlayingNotification() {
        val builder = MediaStyleHelper.from(this, mMediaSessionCompat) ?: return
        builder.addAction(NotificationCompat.Action(R.drawable.ic_baseline_replay_24px, "Rew", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND)))
        builder.addAction(
                NotificationCompat.Action(R.drawable.baseline_pause_24,
                        "Pause",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)))
        builder.addAction(NotificationCompat.Action(R.drawable.ic_baseline_frw_24px, "Fast Froward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)))
        builder.addAction(
                NotificationCompat.Action(R.drawable.baseline_stop_24, "Close",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
        builder.setStyle(
                android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(1, 3)
                        .setMediaSession(mMediaSessionCompat.sessionToken))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
            //If on Oreo then notification required a notification channel.
            startForeground(1, builder.build())
        } else {

            NotificationManagerCompat.from(this).notify(1, builder.build())
        }
    }

    /**
     * Builds the paused notification. With swipe_player_notifi off it matches the playing layout
     * with play in slot 1 and close in slot 3, and on O and later stays foreground. With it on, no
     * close action is added and the compact view shows only play. On O and later the notification
     * is then posted and stopForeground(false) drops the foreground state while leaving the
     * notification in place.
     */
    private fun showPausedNotification() {
        val builder = MediaStyleHelper.from(this, mMediaSessionCompat) ?: return
        builder.addAction(NotificationCompat.Action(R.drawable.ic_baseline_replay_24px, "Rew", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND)))
        builder.addAction(
                NotificationCompat.Action(R.drawable.baseline_play_arrow_24, "Play",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)))
        builder.addAction(NotificationCompat.Action(R.drawable.ic_baseline_frw_24px, "Fast Froward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD)))
        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val swipe_notify = settings.getBoolean("swipe_player_notifi", false)
        if (!swipe_notify) {
            builder.addAction(
                    NotificationCompat.Action(R.drawable.baseline_stop_24, "Close",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)))
            builder.setStyle(
                    android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(1, 3)
                            .setMediaSession(mMediaSessionCompat.sessionToken))
        }


        if (swipe_notify) {
            builder.setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(1)
                    .setMediaSession(mMediaSessionCompat.sessionToken))

        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID)
            //If on Oreo then notification required a notification channel.
            if (!swipe_notify) {
                startForeground(1, builder.build());
            }

            if (swipe_notify) {
                NotificationManagerCompat.from(this).notify(1, builder.build())
                stopForeground(false)
            }
        } else {
            NotificationManagerCompat.from(this).notify(1, builder.build())
        }
    }

    /**
     * Builds a fresh player with this service as its event listener and the current playbackSpeed.
     * It also replaces a released or failed player.
     */
    private fun initMediaPlayer() {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())
        exoPlayer.addListener(this)
        exoPlayer.playbackParameters = PlaybackParameters(playbackSpeed)
    }

    /**
     * Creates the session, sends its callbacks to mMediaSessionCallback and sets a media button
     * PendingIntent aimed at MediaButtonReceiver, which hands button presses back through
     * onStartCommand. Assigning sessionToken is what lets MediaBrowser clients connect and get a
     * controller.
     */
    private fun initMediaSession() {
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mMediaSessionCompat = MediaSessionCompat(this, "Booklis", mediaButtonReceiver, null)

        mMediaSessionCompat.setCallback(mMediaSessionCallback())
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        mMediaSessionCompat.setMediaButtonReceiver(pendingIntent)

        sessionToken = mMediaSessionCompat.sessionToken
    }

    /**
     * Publishes a state with the actions allowed in it and keeps audioFocusListenerState in step.
     * The position is in ms and the speed is given as 0f, so controllers see the position change
     * only when a new state arrives; currentTimeUpdater sends one every 200 ms while playing.
     * Other states, such as the skipping ones, get no actions.
     */
    private fun setMediaPlaybackState(state: Int, position: Int = 0) {
        val playbackstateBuilder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
                            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND)
            audioFocusListenerState = true
        }
        if (state == PlaybackStateCompat.STATE_PAUSED) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP
                            or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND)
            audioFocusListenerState = false
        }
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            playbackstateBuilder.setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY)
            audioFocusListenerState = false
        }
        playbackstateBuilder.setState(state, position.toLong(), 0f)
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun initNotificationChannel() {
        val name = getString(R.string.player_channel_name)
        val descriptionText = getString(R.string.player_channel_desc)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
        mChannel.description = descriptionText
        mChannel.enableLights(false)
        mChannel.enableVibration(false)
        mChannel.setSound(null, null)

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)

    }

    /**
     * Called from onPlay; disableNoisyReceiver undoes it on pause, stop and destroy, and the flag
     * stops a second registration.
     */
    private fun initNoisyReceiver() {
        //Handles headphones coming unplugged. cannot be done through a manifest receiver
        if (!mNoticeReveiverState) {
            val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            registerReceiver(notisyReceiver, filter)
            mNoticeReveiverState = true
        }
    }

    /**
     * An IllegalArgumentException from unregisterReceiver is swallowed; in that case the flag
     * stays true.
     */
    private fun disableNoisyReceiver() {
        if (mNoticeReveiverState) {
            try {
                unregisterReceiver(notisyReceiver)
                mNoticeReveiverState = false
            } catch (e: IllegalArgumentException) {
            }
        }
    }


    /**
     * Releases the wake and Wi-Fi locks, lets the data sync run again and stops listening for
     * headphones coming unplugged; a stop and the service's end both let go of them.
     */
    private fun releaseHolds() {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
        if (wifilock.isHeld) {
            wifilock.release()
        }
        lockDataSync(false)
        disableNoisyReceiver()
    }

    override fun onDestroy() {

        // The loops, the player, the locks and the noisy receiver are released with the service.
        mHandler.removeCallbacks(pos_local_updater)
        mHandler.removeCallbacks(current_time_updater)
        mHandler.removeCallbacks(sleepTimer)
        exoPlayer.release()
        releaseHolds()

        // Audio focus is given back. On O and later this happens only if a request was ever built,
        // because reading the unset lateinit field would throw. Below O the listener itself
        // identifies the request, and the notification with id 1 is cancelled as well.
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (::audioFocusRequestOreo.isInitialized) {
                am.abandonAudioFocusRequest(audioFocusRequestOreo)
            }
        } else {
            NotificationManagerCompat.from(this).cancel(1)
            am.abandonAudioFocus(this)

        }
        // Unregistered only if still registered, since onUnbind or stopService may already have
        // done it.
        if (globalReceiversState) {
            unregisterReceiver(bluetoothReceiver)
            unregisterReceiver(headesetPlugReceiver)
            globalReceiversState = false
        }
        stopNotifyes()
        mMediaSessionCompat.release()
        stopSelf()
        super.onDestroy()

    }

    /**
     * Runs when stopService is called on this service's own context. Before the normal stop it
     * stops playback through the session, ends the local save loop and drops the Bluetooth and
     * headset receivers.
     */
    override fun stopService(name: Intent?): Boolean {
        mMediaSessionCompat.controller.transportControls.stop()
        mHandler.removeCallbacks(pos_local_updater)

        if (globalReceiversState) {
            unregisterReceiver(bluetoothReceiver)
            unregisterReceiver(headesetPlugReceiver)
            globalReceiversState = false
        }

        return super.stopService(name)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * When a client unbinds, the auto-play receivers are dropped; UPD_USER_SETTINGS registers them
     * again.
     */
    override fun onUnbind(intent: Intent?): Boolean {

        // unregistering receivers
        if (globalReceiversState) {
            unregisterReceiver(bluetoothReceiver)
            unregisterReceiver(headesetPlugReceiver)
            globalReceiversState = false
        }

        return super.onUnbind(intent)
    }

    /**
     * Returns true when playback may start. On a cold start from playLastBook with
     * show_last_playable_book on, it returns true without asking for focus. Otherwise it requests
     * AUDIOFOCUS_GAIN and returns true only for AUDIOFOCUS_REQUEST_GRANTED; on O and later the
     * request is kept for onDestroy. Both paths clear onColdStart.
     */
    private fun successfullyRetrievedAudioFocus(): Boolean {

        val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        val show_last_book = settings.getBoolean("show_last_playable_book", false)
        if (show_last_book && onColdStart) {
            onColdStart = false
            return true
        }
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val result: Int
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // setWillPauseWhenDucked(true) stops the system from ducking on its own, so a CAN_DUCK
            // loss reaches onAudioFocusChange. Without delayed gain, the answer is only granted or
            // failed.
            audioFocusRequestOreo = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(
                            AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                    .build()
            result = audioManager.requestAudioFocus(audioFocusRequestOreo)
        } else {
            result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)
        }

        onColdStart = false
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun onAudioFocusChange(focusChange: Int) {

        // Focus changes are only acted on while STATE_PLAYING was the last state set
        // (setMediaPlaybackState sets and clears this flag) or after a focus-loss pause.
        if (audioFocusListenerState || focusChangePause) {
            when (focusChange) {

                // A short loss during which others may play over this audio. The volume drops to
                // 0.2 when miffle_sound_when_notif is on (default true); otherwise nothing
                // changes.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {

                    val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    val miffle_sound_when_notif = settings.getBoolean("miffle_sound_when_notif", true)
                    if (miffle_sound_when_notif) {
                        exoPlayer.volume = 0.2f
                    }
                }

                // Full volume comes back on any gain, including after a duck.
                AudioManager.AUDIOFOCUS_GAIN -> {

                    exoPlayer.volume = 1.0f
                    if (focusChangePause) {
                        // Resumes only when the session is active and the player is not already
                        // set to play.
                        if (mMediaSessionCompat.isActive) {
                            if (!exoPlayer.playWhenReady) {
                                // Resuming after a transient loss steps back 3 s (onPlay does it
                                // after a pause) so the listener hears the words again. Only a
                                // pause caused by focus loss (focusChangePause) resumes on its own.
                                mMediaSessionCompat.controller.transportControls.play()
                                focusChangePause = false
                            }
                        }
                    }
                }

                // any other focus loss pauses playback
                else -> {
                    // Covers AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT. focusChangePause is
                    // set only if something was playing, so a later gain never starts a book the
                    // user had paused.
                    if (exoPlayer.playWhenReady) {
                        mMediaSessionCompat.controller.transportControls.pause()
                        focusChangePause = true
                    }
                }
            }

        }
    }

    /**
     * On O and later, stopForeground(true) leaves the foreground state and removes its
     * notification. Earlier versions cancel the notification by id 1, the id both builders use.
     */
    private fun stopNotifyes() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(true)
        } else {
            NotificationManagerCompat.from(this).cancel(1)
        }
    }

    /**
     * Turns a track data bundle into session metadata. It returns false and sets nothing when the
     * book_cover bytes are missing. Durations arrive in seconds and are stored in ms; for example,
     * 1800 becomes 1,800,000. The skip, save and end-of-track code read back the custom keys
     * track_id, book_id, next_id and prev_id. track_number is also parsed with toLong, so it must
     * be a numeric string.
     */
    private fun initMediaMetaData(args: Bundle): Boolean {
        val builder = MediaMetadataCompat.Builder()
        val b_cover = args.getByteArray("book_cover") ?: return false
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, args.getString("track_name"))
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, args.getString("book_title"))
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, args.getString("author_name"))
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, args.getString("reader_name"))
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, args.getLong("track_duration") * 1000)
        builder.putLong("track_id", args.getLong("track_id"))
        builder.putLong("book_id", args.getLong("book_id"))
        builder.putString("track_number", args.getString("track_number"))
        val bitmap = BitmapFactory.decodeByteArray(b_cover, 0, b_cover.size)
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
        builder.putLong("next_id", args.getLong("next_track"))
        builder.putLong("prev_id", args.getLong("prev_track"))
        builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, args.getString("track_number").toLong())
        mMediaSessionCompat.setMetadata(builder.build())

        return true
    }

    /**
     * Stores the AppStates flag "played": true once onPlay starts playback, false when
     * releaseHolds runs.
     */
    private fun lockDataSync(state: Boolean) {
        val settings = getSharedPreferences("AppStates", Context.MODE_PRIVATE)
        settings.edit().putBoolean("played", state).apply()
    }

    /**
     * Of the player events, only onPlayerStateChanged and onPlayerError do any work.
     */
    override fun onLoadingChanged(isLoading: Boolean) {

    }

    /**
     * Only STATE_ENDED is handled. If the last position seen was within 5 s of the track's length,
     * the track counts as finished. For example, a duration of 1800 s and a last position of 1797
     * s give 3, so the next track (next_id > 0) is loaded and played, or playback stops when there
     * is none. A larger gap, such as ending at 1200 s, reloads the same track and seeks to
     * 1,200,000 ms.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if(playbackState == Player.STATE_ENDED) {
            if(mMediaSessionCompat.controller.metadata != null) {
                // The speed is captured first and reapplied after playFromMediaId; keep_speed keeps
                // it through the onPlay that the transport controls run later, which would
                // otherwise reread speed from preferences.
                val speed = playbackSpeed
                if(((track_duration - track_playing_duration) <= 5)) {
                    val next_track = mMediaSessionCompat.controller.metadata.getLong("next_id")
                    if(next_track > 0) {
                        setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,exoPlayer.currentPosition.toInt())
                        // After publishing SKIPPING_TO_NEXT, blocks the thread handling this
                        // player event for 400 ms before the next track is requested.
                        SystemClock.sleep(400)
                        keep_speed = true
                        mMediaSessionCompat.controller.transportControls.playFromMediaId(next_track.toString(),null)
                        mMediaSessionCompat.controller.transportControls.play()
                        exoPlayer.playbackParameters = PlaybackParameters(speed)
                    } else {
                        mMediaSessionCompat.controller.transportControls.stop()
                    }
                } else {
                    val track_id = mMediaSessionCompat.controller.metadata.getLong("track_id")
                    keep_speed = true
                    mMediaSessionCompat.controller.transportControls.playFromMediaId(track_id.toString(),null)
                    mMediaSessionCompat.controller.transportControls.seekTo(track_playing_duration * 1000)
                    mMediaSessionCompat.controller.transportControls.play()
                    exoPlayer.playbackParameters = PlaybackParameters(speed)
                }
                playbackSpeed = speed
            }
        }
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {

    }

    override fun onSeekProcessed() {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onPlayerError(error: ExoPlaybackException?) {
            // On a player error during playback, the player is rebuilt and the current track goes
            // on from the last whole second played. The "position" extra is in seconds and is
            // stored as seek_on_start.
            if(onPlay && play_track != null && track_playing_duration >= 0) {
                // initMediaPlayer gives the new player this listener and the current speed; the
                // old instance is released first.
                exoPlayer.release()
                initMediaPlayer()
                val bundle = Bundle()
                bundle.putLong("position", track_playing_duration)
                mMediaSessionCompat.controller.transportControls.playFromMediaId(play_track.toString(),bundle)
                mMediaSessionCompat.controller.transportControls.seekTo(track_playing_duration * 1000)
                mMediaSessionCompat.controller.transportControls.play()
            }

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {

    }


    /*---------

    Receivers Block

    ----------*/


    inner class mNotisyReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // This broadcast is sent when audio is about to move to the speaker, for example when
            // headphones are pulled out. It pauses only if playing, so an existing paused state is
            // not overwritten.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                if (exoPlayer.playWhenReady) {
                    mMediaSessionCompat.controller.transportControls.pause()
                }
            }
        }

    }

    /**
     * With auto_play_a2dp on, an A2DP device reaching STATE_CONNECTED while nothing plays resumes
     * a paused session. With no session state, or any state other than paused, it starts the last
     * book playing through playLastBook("play"). Other connection states are ignored here.
     */
    inner class mBluetoothReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var state: Int?
            val settings = getSharedPreferences("UserSettings", MODE_PRIVATE)
            val auto_play_a2dp = settings.getBoolean("auto_play_a2dp", false)
            if (!auto_play_a2dp) {
                return
            }
            if (intent.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) {
                state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                if ((state == BluetoothProfile.STATE_CONNECTED) && !exoPlayer.playWhenReady) {
                    state = null
                    if((mMediaSessionCompat.controller != null) && (mMediaSessionCompat.controller.playbackState != null)) {
                        state = mMediaSessionCompat.controller.playbackState.state
                    }
                    if ((state != null) && (state == PlaybackStateCompat.STATE_PAUSED)) {
                        if (state == (PlaybackStateCompat.STATE_PAUSED)) {
                            mMediaSessionCompat.controller.transportControls.play()
                        }
                    } else {
                        playLastBook("play")
                    }
                }
            }
        }

    }

    /**
     * Applies the same rule to wired headsets. With auto_play_headset on, a plug event with state
     * 1 (plugged in) resumes a paused session or starts the last book; state 0 (unplugged) is
     * ignored here.
     */
    inner class mHeadsetReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            var state: Int?
            val settings = getSharedPreferences("UserSettings", MODE_PRIVATE)
            val auto_play_headset = settings.getBoolean("auto_play_headset", false)

            // ACTION_HEADSET_PLUG is sticky: registering replays the last one, which is no plug.
            if (!auto_play_headset || isInitialStickyBroadcast) {
                return
            }
            if (intent.action == Intent.ACTION_HEADSET_PLUG) {
                state = intent.getIntExtra("state", -1)

                if (state == 1) {
                    state = null
                    if(mMediaSessionCompat.controller != null && (mMediaSessionCompat.controller.playbackState) != null ) {
                        state = mMediaSessionCompat.controller.playbackState.state
                    }
                    if ((state != null) && (state == PlaybackStateCompat.STATE_PAUSED)) {
                        if (state == (PlaybackStateCompat.STATE_PAUSED)) {
                            mMediaSessionCompat.controller.transportControls.play()
                        }
                    }else {
                        playLastBook("play")
                    }

                }
            }
        }

    }

    /**
     * Runs every 200 ms from each onPlay until pause, stop or destroy removes it, and reposts
     * itself even when not playing. While playing it publishes STATE_PLAYING with the position in
     * ms and stores the position in whole seconds; for example, 125,400 ms gives 125.
     */
    inner class currentTimeUpdater : Runnable {
        override fun run() {
            if (exoPlayer.playWhenReady) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.currentPosition.toInt())
                track_playing_duration = exoPlayer.currentPosition / 1000
                val diff = (track_duration - track_playing_duration).toInt()
                // about a minute before the end, preload the next track's data
                if(diff in 60..61) {
                    // Position and duration are whole seconds, so the 60..61 window holds across
                    // several 200 ms ticks. For example, with a duration of 1800 s it matches at
                    // positions 1739 and 1740 s.
                    val next_id = mMediaSessionCompat.controller.metadata.getLong("next_id")
                    if(next_id > 0) {
                        getTrackMediaDataBundle(this@MediaPlaybackService).execute(next_id)
                    }
                }
            }
            mHandler.postDelayed(this, 200)
        }
    }

    inner class posLocalUpdater : Runnable {

        override fun run() {
            if (exoPlayer.playWhenReady) {
                // Saves only when metadata is set and more than 1 s has played, so a just-loaded
                // track does not overwrite the saved position with 0. Positions are stored in
                // whole seconds.
                if(mMediaSessionCompat.controller.metadata != null && exoPlayer.currentPosition > 1000) {
                    UpdPosition(this@MediaPlaybackService).updLocal(mMediaSessionCompat.controller.metadata.getLong("book_id"),
                            mMediaSessionCompat.controller.metadata.getLong("track_id"),(exoPlayer.currentPosition / 1000).toInt())
                }
            }
            // Each run posts itself again, so removeCallbacks(pos_local_updater) ends the loop;
            // while playing it saves every 10 s.
            mHandler.postDelayed(this, 10000)
        }
    }

    /**
     * A one-shot runnable posted by onPlay, onPause and onStop; it does not repost itself. With
     * metadata set and more than 100 ms played, it saves the position locally and remotely and
     * records the book as last_listen_book, which playLastBook reads back.
     */
    inner class posRemoteUpdater : Runnable {
        override fun run() {

            if (mMediaSessionCompat.controller.metadata != null && exoPlayer.currentPosition > 100) {

                UpdPosition(this@MediaPlaybackService).updLocal(mMediaSessionCompat.controller.metadata.getLong("book_id"),
                        mMediaSessionCompat.controller.metadata.getLong("track_id"),(exoPlayer.currentPosition / 1000).toInt())
                UpdPosition(this@MediaPlaybackService).updRemote(mMediaSessionCompat.controller.metadata.getLong("book_id"),
                        mMediaSessionCompat.controller.metadata.getLong("track_id"),(exoPlayer.currentPosition / 1000).toInt())
                val settings = getSharedPreferences("UserSettings",Context.MODE_PRIVATE)
                settings.edit().putLong("last_listen_book",mMediaSessionCompat.controller.metadata.getLong("book_id")).apply()
            }
        }
    }

    /**
     * Counts sleepTimerTime down once per second. For example, a value of 2 becomes 1 on the first
     * run; the second run makes it 0, sends stop and clears the time. It reposts itself even with
     * no time set, until STOP_SLEEP_TIMER, onStop or onDestroy removes it. onPause does not remove
     * it, so the countdown continues while paused.
     */
    inner class sleepTimerFun : Runnable {
        override fun run() {
           if (sleepTimerTime != null && sleepTimerTime!! > 0) {
               sleepTimerTime = sleepTimerTime!! - 1
           }
           if (sleepTimerTime != null && sleepTimerTime == 0) {
               mMediaSessionCompat.controller.transportControls.stop()
               sleepTimerTime = null
           }
           mHandler.postDelayed(this, 1000)
        }
    }

    /*---------

    Callbacks Block

    ----------*/


    inner class mMediaSessionCallback : MediaSessionCompat.Callback() {
        /**
         * Starts or resumes playback. It returns without playing when no metadata is set, when
         * play_only_downloaded_books is on and DownloadedBooks does not mark the book, or when
         * audio focus is refused. Otherwise it starts the service, applies the speed, shows the
         * notification, takes the locks and sets the player going, then starts the state and save
         * loops.
         */
        override fun onPlay() {
            super.onPlay()
            if (mMediaSessionCompat.controller.metadata == null) { //play only if title set
                return
            }
            // check if book downloaded
            val downloaded_prefs = getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE)
            val isDownloaded = downloaded_prefs.getBoolean(mMediaSessionCompat.controller.metadata.getLong("book_id").toString(), false)

            // get settings
            val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            val play_downloaded_only = settings.getBoolean("play_only_downloaded_books", false)
            if (play_downloaded_only && !isDownloaded) {
                return
            }
            if (!this@MediaPlaybackService.successfullyRetrievedAudioFocus()) {
                return
            }
            // Playing again, the pause that a focus loss made is over: a later gain resumes nothing.
            focusChangePause = false

            // Starting the service itself keeps it running after clients unbind. On O and later,
            // startForegroundService must be followed soon by startForeground, which
            // showPlayingNotification calls below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val startIntent = Intent(applicationContext, MediaPlaybackService::class.java)
                startForegroundService(startIntent)
            } else {
                startService(Intent(applicationContext, MediaPlaybackService::class.java))
            }
            // On a fresh start the speed is reread from preferences; after a pause or a track's
            // end the in-memory speed set by SET_PLAYBACK_SPEED is kept.
            if (!onPause && !keep_speed) {
                playbackSpeed = settings.getFloat("played_speed", 1f)
            }
            keep_speed = false
            exoPlayer.playbackParameters = PlaybackParameters(playbackSpeed)
            showPlayingNotification()
            mMediaSessionCompat.setActive(true)
            // The wake lock is always taken; the Wi-Fi lock is taken only for a streamed book
            // while on Wi-Fi.
            if (!wakeLock.isHeld) {
                wakeLock.acquire()
            }
            if (!wifilock.isHeld && !isDownloaded && NetworkConn.isWifi(this@MediaPlaybackService)) {
                wifilock.acquire()
            }

            // A resume after a pause steps back 3 s; for example, a pause at 125,000 ms resumes at
            // 122,000 ms.
            if (onPause) {
                exoPlayer.seekTo(exoPlayer.currentPosition - 3000)
                onPause = false
            }
            onPlay = true
            exoPlayer.playWhenReady = true
            // A streamed book sends PAUSE_DOWNLOAD_ACTION and a downloaded one sends
            // UNPAUSE_DOWNLOAD_ACTION; played_downloaded in AppStates records which case applies.
            if (!isDownloaded) {
                sendBroadcast(Intent(DownloadBookServices().PAUSE_DOWNLOAD_ACTION))
                getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("played_downloaded", false).apply()
            }
            if (isDownloaded) {
                sendBroadcast(Intent(DownloadBookServices().UNPAUSE_DOWNLOAD_ACTION))
                getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("played_downloaded", true).apply()
            }
            // Publishing STATE_PLAYING also turns on audio focus handling through
            // audioFocusListenerState.
            if (exoPlayer.playWhenReady) {
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING, exoPlayer.currentPosition.toInt())
                initNoisyReceiver()
                // A play while playing (a skip, the next track) restarts the loops, never doubles them.
                mHandler.removeCallbacks(current_time_updater)
                mHandler.removeCallbacks(pos_local_updater)
                mHandler.post(current_time_updater)
                mHandler.post(pos_local_updater)
                // The remote save is one-shot, so it is posted without being removed first.
                mHandler.post(pos_remote_updater)
                lockDataSync(true)
            }
        }

        /**
         * Unlike onPause, this also cancels the sleep timer and clears onPause. The next play
         * therefore rereads the speed from preferences and does not step back 3 s.
         */
        override fun onStop() {
            super.onStop()
            mHandler.removeCallbacks(current_time_updater)
            mHandler.removeCallbacks(pos_local_updater)
            mHandler.removeCallbacks(sleepTimer)
            mHandler.post(pos_remote_updater)
            if (exoPlayer != null) {
                sleepTimerTime = null
                exoPlayer.stop()
                setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED, exoPlayer.currentPosition.toInt())
                onPause = false
                onPlay = false
                focusChangePause = false
            }
            sendBroadcast(Intent(DownloadBookServices().UNPAUSE_DOWNLOAD_ACTION))
            getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("played_downloaded", true).apply()

            releaseHolds()
            stopNotifyes()
        }

        /**
         * Pauses only when playing, so a repeated pause leaves onPause, the state and the
         * notification as they are. The loops are removed, a remote save is posted and the locks
         * and noisy receiver are released either way. The sleep timer keeps running.
         */
        override fun onPause() {
            super.onPause()
            mHandler.removeCallbacks(current_time_updater)
            mHandler.removeCallbacks(pos_local_updater)
            mHandler.post(pos_remote_updater)
            if (exoPlayer.playWhenReady) {
                exoPlayer.playWhenReady = false
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED, exoPlayer.currentPosition.toInt())
                showPausedNotification()
                onPause = true
                onPlay = false
                // Downloads continue while nothing plays.
                sendBroadcast(Intent(DownloadBookServices().UNPAUSE_DOWNLOAD_ACTION))
                getSharedPreferences("AppStates", Context.MODE_PRIVATE).edit().putBoolean("played_downloaded", true).apply()
            }

            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            if (wifilock.isHeld) {
                wifilock.release()
            }
            disableNoisyReceiver()
        }

        /**
         * Jumps ahead by the fast_rewind preference in seconds (default 10), clamped to the
         * track's duration. For example, at 595,000 ms of 600,000 ms a 10 s step seeks to 600,000
         * ms. Clearing onPause means a later play does not step back 3 s.
         */
        override fun onFastForward() {
            super.onFastForward()
            val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            val fast_rewind_time = settings.getInt("fast_rewind", 10) * 1000
            if (exoPlayer != null) {
                if ((exoPlayer.currentPosition + fast_rewind_time.toLong()) > exoPlayer.duration) {
                    exoPlayer.seekTo(exoPlayer.duration)
                } else {
                    exoPlayer.seekTo(exoPlayer.currentPosition + fast_rewind_time)
                }
                // As in onSeekTo, the new position is saved right away by restarting the one
                // pos_local_updater loop.
                mHandler.removeCallbacks(pos_local_updater)
                mHandler.post(pos_local_updater)
            }
            onPause = false
        }

        /**
         * Jumps back by the same fast_rewind step; for example, 25,000 ms becomes 15,000 ms.
         * Clearing onPause means a later play does not step back a further 3 s.
         */
        override fun onRewind() {
            super.onRewind()
            val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            val fast_rewind_time = settings.getInt("fast_rewind", 10) * 1000
            if (exoPlayer != null) {
                // Less than one step from the start, the rewind goes to 0.
                if ((exoPlayer.currentPosition - fast_rewind_time) >= 0) {
                    exoPlayer.seekTo(exoPlayer.currentPosition - fast_rewind_time)
                } else {
                    exoPlayer.seekTo(0)
                }
                // As in onSeekTo, the new position is saved right away by restarting the one
                // pos_local_updater loop.
                mHandler.removeCallbacks(pos_local_updater)
                mHandler.post(pos_local_updater)
            }
            onPause = false
        }

        /**
         * Loads and plays the previous track when the metadata's prev_id is above 0. getLong gives
         * 0 for a missing key, so a track without prev_id does nothing here.
         */
        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            if (exoPlayer != null && mMediaSessionCompat != null) {
                if(mMediaSessionCompat.controller.metadata != null) {
                    val prev_id = mMediaSessionCompat.controller.metadata.getLong("prev_id")
                    if(prev_id > 0) {
                       setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,exoPlayer.currentPosition.toInt())
                        mMediaSessionCompat.controller.transportControls.playFromMediaId(prev_id.toString(),null)
                        mMediaSessionCompat.controller.transportControls.play()
                    }
                }
            }
            onPause = false
        }

        /**
         * No custom actions are handled; commands arrive through onCommand instead.
         */
        override fun onCustomAction(action: String, extras: Bundle?) {
            super.onCustomAction(action, extras)

        }

        /**
         * Works like onSkipToPrevious but uses next_id; no position extra is passed with the
         * request.
         */
        override fun onSkipToNext() {
            super.onSkipToNext()

            if (exoPlayer != null && mMediaSessionCompat != null) {
                if(mMediaSessionCompat.controller.metadata != null) {
                    val next_id = mMediaSessionCompat.controller.metadata.getLong("next_id")
                    if(next_id > 0) {
                       setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT,exoPlayer.currentPosition.toInt())
                        mMediaSessionCompat.controller.transportControls.playFromMediaId(next_id.toString(),null)
                        mMediaSessionCompat.controller.transportControls.play()
                    }
                }
            }
            onPause = false
        }



        /**
         * Loads a track by id without starting playback; callers follow with play(). The data
         * bundle and play source are fetched first, and their results are taken with get() before
         * the player is touched. A playing player is stopped, the source is prepared and the
         * metadata is set. If initMediaMetaData returns false because the cover is missing, the
         * bundle is fetched once more for a second try.
         */
        override fun onPlayFromMediaId(mediaId: String, pos: Bundle?) {
            super.onPlayFromMediaId(mediaId, pos)
            if (pos != null) {
                seek_on_start = pos.getLong("position")
            }
            val media_data = getTrackMediaDataBundle(this@MediaPlaybackService).execute(mediaId.toLong()).get()
            val audio_source = getTrackPlayResource(this@MediaPlaybackService).execute(media_data).get()
            is_book_downloaded = getSharedPreferences("DownloadedBooks", Context.MODE_PRIVATE).getBoolean(media_data.getLong("book_id").toString(), false)

            if(exoPlayer.playWhenReady) {
                exoPlayer.stop()
            }
            if (media_data != null && audio_source != null) {
                try {
                    exoPlayer.prepare(audio_source)

                    if (!initMediaMetaData(media_data)) { // if null then use long query
                        initMediaMetaData(getTrackMediaDataBundle(this@MediaPlaybackService).execute(mediaId.toLong()).get())
                    }
                    track_duration = media_data.getLong("track_duration")
                } catch (e: IllegalStateException) {
                    // If prepare throws IllegalStateException, the player is replaced by a new one
                    // with the same listener and speed, and the steps are repeated once.
                    exoPlayer.release()
                    initMediaPlayer()
                    exoPlayer.prepare(audio_source)

                    if (!initMediaMetaData(media_data)) { // if null then use long query
                        initMediaMetaData(getTrackMediaDataBundle(this@MediaPlaybackService).execute(mediaId.toLong()).get())
                    }
                    track_duration = media_data.getLong("track_duration")
                }
                // Stored so that onPlayerError can reload this track.
                play_track = mediaId.toLong()
            }
            // A newly loaded track starts where it is sought to, without the 3 s step back of a
            // resume after a pause.
            onPause = false
        }


        override fun onSeekTo(newMSec: Long) {
            super.onSeekTo(newMSec)
            exoPlayer.seekTo(newMSec)
            // Saves the new position at once by restarting the pos_local_updater loop, which then
            // reschedules itself every 10 s.
            mHandler.removeCallbacks(pos_local_updater)
            mHandler.post(pos_local_updater)
        }

        /**
         * Each command string is compared on its own, and an unknown one does nothing. Replies go
         * to cb with result code 1 and a bundle when there is a value, and 0 otherwise.
         */
        override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)

            if (command == UPD_USER_SETTINGS) {
                registerGlobalReceivers()
            }

            // Starts the saved book paused, but only when show_last_playable_book is on and
            // nothing is playing or paused, so an open session is never replaced.
            if (command == START_LAST_BOOK_PLAY) {
                val settings = getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                val show_last_book = settings.getBoolean("show_last_playable_book", false)
                if (show_last_book && !exoPlayer.playWhenReady && !onPause) {
                    playLastBook()
                }
            }

            // Needs a sleep_times extra in minutes; without extras nothing changes.
            if (command == START_SLEEP_TIMER) {

                if (extras != null) {
                    val times: Int = extras.getInt("sleep_times")
                    // Minutes become seconds, e.g. 15 gives 900. A new START replaces the running
                    // countdown.
                    sleepTimerTime = times * 60
                    mHandler.removeCallbacks(sleepTimer)
                    mHandler.post(sleepTimer)
                }
            }

            // Replies with code 1 and the seconds left under "time", or code 0 with no bundle when
            // no timer runs. No reply is sent without a cb.
            if (command == GET_SLEEP_TIMER_TIME) {
                if (cb != null) {
                    if (sleepTimerTime != null) {
                        val bundle = Bundle()
                        bundle.putInt("time", sleepTimerTime!!)
                        cb.send(1, bundle)
                    } else {
                        cb.send(0, null)
                    }

                }
            }

            // Changes the current player's speed and playbackSpeed in memory only. played_speed in
            // preferences is left unchanged, so a fresh play after a stop rereads it, while a play
            // after a pause keeps this value.
            if (command == SET_PLAYBACK_SPEED) {
                if (extras != null) {
                    playbackSpeed = extras.getFloat("speed")
                    exoPlayer.playbackParameters = PlaybackParameters(playbackSpeed)
                }
            }

            // Always answers with code 1 and the in-memory speed under "speed".
            if (command == GET_PLAYBACK_SPEED) {
                if (cb != null) {
                    val bundle = Bundle()
                    bundle.putFloat("speed", playbackSpeed)
                    cb.send(1, bundle)
                }
            }
            // Cancels the countdown and clears the time, so GET_SLEEP_TIMER_TIME then answers 0.
            if (command == STOP_SLEEP_TIMER) {
                mHandler.removeCallbacks(sleepTimer)
                sleepTimerTime = null
            }

            // A client that connects to a paused session asks for the position again, which may
            // have moved since the state was set (a seek or rewind while paused).
            if (command == UPD_POSITION) {
                // Publishes the current state again, unchanged, with the player's position in ms.
                // If no state has been set yet, nothing is sent.
                if (mMediaSessionCompat.controller.playbackState != null) {
                    setMediaPlaybackState(mMediaSessionCompat.controller.playbackState.state, exoPlayer.currentPosition.toInt())
                }
            }

        }

    }

}
