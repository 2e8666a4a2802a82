/*
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer (only the 2.14+ line is served, with another API).
 * A player is a renderer and a sound device, so this one plays no sound, but it does the rest:
 * prepare(source) opens the source through its DataSource (the app's EncryptedDataSource, or the
 * OkHttp data source stand-in) and reads it through on a background thread; seekTo on a read source
 * opens it again from the seek position's byte and reads on from there.
 *
 * Duration: the audio is taken to have a constant bit rate of 32 kbit/s, i.e. 4000 bytes per second
 * (the backend stand-in makes its track files at the same rate), so the duration is the bytes read
 * divided by 4000, and a position maps to the byte position * 4000 / 1000.
 *
 * States go IDLE -> BUFFERING (while reading) -> READY -> ENDED, and every change and event reaches
 * the listeners on the looper of the thread that made the player. While playWhenReady and READY,
 * the position moves with SystemClock.elapsedRealtime() times the playback speed, and ENDED comes,
 * from a message on that looper, when the position reaches the duration. A failed open or read
 * reports onPlayerError with an ExoPlaybackException and goes back to IDLE.
 */
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class SimpleExoPlayer internal constructor() : Player {

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()

    /** Bumped by every new read, stop and release, so a read that is no longer wanted stops. */
    private val readGeneration = AtomicInteger()
    private var source: ExtractorMediaSource? = null
    private var loading = false
    private var released = false
    private var state = STATE_IDLE
    private var durationMs = C.TIME_UNSET

    /** The position was [anchorPositionMs] at [anchorRealtimeMs]; it moves on from there while playing. */
    private var anchorPositionMs = 0L
    private var anchorRealtimeMs = 0L

    private val endCheck = Runnable { checkEnded() }

    val duration: Long
        get() = durationMs

    val currentPosition: Long
        get() {
            if (!advancing()) return anchorPositionMs
            val played = ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * playbackParameters.speed).toLong()
            return minOf(anchorPositionMs + played, durationMs)
        }

    var playWhenReady: Boolean = false
        set(value) {
            if (value == field) return
            reanchor()
            field = value
            notifyState()
            scheduleEndCheck()
        }

    var playbackParameters: PlaybackParameters = PlaybackParameters(1f)
        set(value) {
            if (value.speed == field.speed) return
            reanchor()
            field = value
            for (listener in listeners) listener.onPlaybackParametersChanged(value)
            scheduleEndCheck()
        }

    /** Kept for the caller to read back; there is no sound to make louder or quieter. */
    var volume: Float = 1f

    fun addListener(listener: Player.EventListener) {
        listeners.addIfAbsent(listener)
    }

    /** Starts at position 0 with an unknown duration, and reads [mediaSource] through. */
    fun prepare(mediaSource: ExtractorMediaSource) {
        check(!released) { "prepare() on a released player" }
        source = mediaSource
        durationMs = C.TIME_UNSET
        anchorPositionMs = 0
        anchorRealtimeMs = SystemClock.elapsedRealtime()
        changeState(STATE_BUFFERING)
        read(mediaSource, 0)
    }

    fun seekTo(positionMs: Long) {
        if (released) return
        val known = durationMs != C.TIME_UNSET
        val target = if (known) positionMs.coerceIn(0, durationMs) else maxOf(positionMs, 0)
        anchorPositionMs = target
        anchorRealtimeMs = SystemClock.elapsedRealtime()
        val source = source
        // Before the first read-through ends, that read goes on and play starts from the target.
        if (source != null && state != STATE_IDLE && known) {
            if (target >= durationMs) {
                cancelRead()
                changeState(Player.STATE_ENDED)
            } else {
                changeState(STATE_BUFFERING)
                read(source, target * BYTES_PER_SECOND / 1000)
            }
        }
        for (listener in listeners) listener.onSeekProcessed()
        scheduleEndCheck()
    }

    /** Drops the source and goes IDLE, keeping the position and duration. */
    fun stop() {
        if (released) return
        reanchor()
        cancelRead()
        source = null
        changeState(STATE_IDLE)
    }

    fun release() {
        if (released) return
        reanchor()
        released = true
        readGeneration.incrementAndGet()
        source = null
        state = STATE_IDLE
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
    }

    private fun advancing() = playWhenReady && state == STATE_READY

    private fun reanchor() {
        anchorPositionMs = currentPosition
        anchorRealtimeMs = SystemClock.elapsedRealtime()
    }

    private fun changeState(newState: Int) {
        if (newState == state) return
        reanchor()
        state = newState
        notifyState()
        scheduleEndCheck()
    }

    private fun notifyState() {
        for (listener in listeners) listener.onPlayerStateChanged(playWhenReady, state)
    }

    private fun setLoading(value: Boolean) {
        if (value == loading) return
        loading = value
        for (listener in listeners) listener.onLoadingChanged(value)
    }

    /** Reads [source] from [startByte] to its end on a new thread and hands the outcome to [onRead]. */
    private fun read(source: ExtractorMediaSource, startByte: Long) {
        val generation = readGeneration.incrementAndGet()
        setLoading(true)
        val reader = Thread({
            val outcome: Any = try {
                readThrough(source, startByte, generation)
            } catch (e: Exception) {
                e
            }
            handler.post {
                if (generation == readGeneration.get()) onRead(startByte, outcome)
            }
        }, "exoplayer-stand-in-reader")
        reader.isDaemon = true
        reader.start()
    }

    /** Returns the number of bytes read from [startByte] to the end, or -1 when no longer wanted. */
    private fun readThrough(source: ExtractorMediaSource, startByte: Long, generation: Int): Long {
        val dataSource = source.dataSourceFactory.createDataSource()
        try {
            dataSource.open(DataSpec(source.uri, startByte, C.LENGTH_UNSET))
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                if (generation != readGeneration.get()) return -1
                val read = dataSource.read(buffer, 0, buffer.size)
                if (read == C.RESULT_END_OF_INPUT) return total
                total += read
            }
        } finally {
            dataSource.close()
        }
    }

    private fun onRead(startByte: Long, outcome: Any) {
        setLoading(false)
        if (outcome is Exception) {
            val error = ExoPlaybackException(outcome)
            for (listener in listeners) listener.onPlayerError(error)
            // A listener may have released the player meanwhile.
            if (!released) changeState(STATE_IDLE)
            return
        }
        val firstRead = durationMs == C.TIME_UNSET
        durationMs = (startByte + outcome as Long) * 1000 / BYTES_PER_SECOND
        anchorPositionMs = anchorPositionMs.coerceIn(0, durationMs)
        if (firstRead) {
            for (listener in listeners) listener.onTracksChanged(TrackGroupArray(), TrackSelectionArray())
        }
        if (released) return
        changeState(if (anchorPositionMs >= durationMs) Player.STATE_ENDED else STATE_READY)
    }

    private fun cancelRead() {
        readGeneration.incrementAndGet()
        setLoading(false)
    }

    private fun scheduleEndCheck() {
        handler.removeCallbacks(endCheck)
        if (!advancing() || released) return
        val left = durationMs - currentPosition
        handler.postDelayed(endCheck, Math.ceil(left / playbackParameters.speed.toDouble()).toLong())
    }

    private fun checkEnded() {
        if (!advancing()) return
        if (currentPosition >= durationMs) changeState(Player.STATE_ENDED) else scheduleEndCheck()
    }

    private companion object {
        /** 32 kbit/s. */
        const val BYTES_PER_SECOND = 4000L

        /** The states before Player.STATE_ENDED: nothing to play, reading the source, able to play. */
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}
