/*
 * Drives a sliding-up player panel from a MediaControllerCompat. Each play, pause or stop event
 * from the caller rebinds the collapsed toolbar and the expanded view to the current metadata and
 * points their buttons at the controller's transport controls. actionPlay fills both views once
 * per playing cycle, guarded by the played flag; actionPause, actionStop, resetPlayed and a user
 * seek clear that flag so the next play rebuilds. updSeekBar takes repeated position updates and
 * writes only while stopped is false. The sleep-timer display is a Runnable posted on the shared
 * mHandler that polls the service each second; at most one is kept in sleepTimerRun.
 */
package com.daldadex.booklis.audio

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.ImageViewerActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.utils.SecondsToTime
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import jp.wasabeef.blurry.Blurry

/**
 * Keeps state for one panel across calls. mediaController and longOps are assigned only by an
 * actionPlay that finds metadata, and the seek listener reads mediaController, so that call must
 * come first.
 */
class PlayerBuilder {
    private lateinit var mediaController: MediaControllerCompat
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so sleep-timer ticks
     * and every ResultReceiver reply below run there.
     */
    protected var mHandler: Handler = Handler()
    /**
     * Starts true, so updSeekBar ignores positions until actionPlay or actionPause has run;
     * actionStop sets it back.
     */
    private var stopped = true
    /**
     * True once the views are bound for the current playback; repeated play callbacks then return
     * without touching the views.
     */
    private var played = false
    private lateinit var longOps: ProgressBar
    /**
     * Non-null while a ticker is scheduled on mHandler; every start checks it so that two tickers
     * never poll at once.
     */
    var sleepTimerRun: sleepTimerFun? = null

    /**
     * Makes the next actionPlay rebind the views even when no pause or stop came in between.
     */
    fun resetPlayed(){
        played = false
    }

    /**
     * A non-null change_played overwrites played before the check: false forces a rebuild and true
     * skips it.
     */
    fun actionPlay(context: Context, slide: SlidingUpPanelLayout, controller: MediaControllerCompat, change_played: Boolean? = null){
        // Metadata can lag the play callback, so this blocks the calling thread for 700 ms once
        // and checks again; if it is still null, nothing is built and a later play builds it.
        if (controller.metadata == null){
            SystemClock.sleep(700)
        }
        if (change_played != null){
            played = change_played
        }
        if(!played && controller.metadata != null){
            // Stored for seekShange, which reads the playback state and sends seeks through it.
            mediaController = controller
            stopped = false
            slide.visibility = View.VISIBLE
            var mediaMetadata = controller.metadata
            CoverViewSutup(context, slide, mediaMetadata)
            var toolbar = slide.findViewById<RelativeLayout>(R.id.playerToolbar)
            var big = slide.findViewById<LinearLayout>(R.id.playerBig)
            var playPauseToolbar = toolbar.findViewById<ImageButton>(R.id.playerBar_play_pause)
            // A click listener, even an empty one, makes the expanded view consume taps so they do
            // not reach the views beneath it.
            big.setOnClickListener {  }//дымока на экран плеера

            var playPauseBig = big.findViewById<ImageButton>(R.id.playerBig_play_pause)
            var prevBig = big.findViewById<ImageButton>(R.id.playerBig_track_prev)
            var rewBig = big.findViewById<ImageButton>(R.id.playerBig_track_rew)
            var ffBig = big.findViewById<ImageButton>(R.id.playerBig_track_ff)
            var nextBig = big.findViewById<ImageButton>(R.id.playerBig_track_next)
            var backArrow = big.findViewById<ImageButton>(R.id.backArrow)
            // Busy indicator: hidden on each rebuild, then shown by previous, next or a seek until
            // the following actionPlay hides it again.
            longOps = big.findViewById<ProgressBar>(R.id.longOpsBarBigPlayer)
            longOps.visibility = View.GONE
            var bigProgress = big.findViewById<SeekBar>(R.id.playerBig_progress)
            var toolbarProgress = toolbar.findViewById<SeekBar>(R.id.playerBar_progress)

            // While playing, both play/pause buttons show pause icons and pause on click;
            // actionPause swaps both back.
            playPauseToolbar.setImageResource(R.drawable.baseline_pause_24)
            playPauseBig.setImageResource(R.drawable.ic_pause)

            mediaMetadata = controller.metadata
            setupToolbar(toolbar, mediaMetadata)
            setupBig(context, big, controller)

            backArrow.setOnClickListener { slide.panelState = PanelState.COLLAPSED }
            playPauseToolbar.setOnClickListener { controller.transportControls.pause() }
            playPauseBig.setOnClickListener { controller.transportControls.pause() }
            prevBig.setOnClickListener { if (this::longOps.isInitialized) longOps.visibility = View.VISIBLE; controller.transportControls.skipToPrevious() }
            rewBig.setOnClickListener { controller.transportControls.rewind() }
            ffBig.setOnClickListener { controller.transportControls.fastForward() }
            nextBig.setOnClickListener { if (this::longOps.isInitialized) longOps.visibility = View.VISIBLE; controller.transportControls.skipToNext() }
            // Only the expanded bar accepts seeks; the toolbar bar gets its max and progress but
            // no listener.
            bigProgress.setOnSeekBarChangeListener(seekShange())
            // Restores the normal bar height, which actionStop shrinks to player_bar_hide.
            slide.setPanelHeight(context.resources.getDimension(R.dimen.player_bar_height).toInt())
            // An anchored or hidden panel is forced to collapsed so the toolbar shows; the next
            // check covers a panel that was already collapsed.
            if (slide.panelState == PanelState.ANCHORED || slide.panelState == PanelState.HIDDEN){
                slide.panelState = PanelState.COLLAPSED
                toolbar.visibility = View.VISIBLE
            }
            if (slide.panelState.name == "COLLAPSED") {
                toolbar.visibility = View.VISIBLE
            }
            // Set last, so a rebuild skipped for missing metadata leaves played false and a later
            // play retries.
            played = true
        }
    }


    /**
     * Does not reload metadata; it only swaps icons and click actions to play. Clearing played
     * makes resuming rebuild, and stopped stays false so position updates keep drawing.
     */
    fun actionPause(context: Context, slide: SlidingUpPanelLayout, controller: MediaControllerCompat){
        played = false
        stopped = false
        var toolbar = slide.findViewById<RelativeLayout>(R.id.playerToolbar)
        var big = slide.findViewById<LinearLayout>(R.id.playerBig)
        var playPauseToolbar = toolbar.findViewById<ImageButton>(R.id.playerBar_play_pause)
        var playPauseBig = big.findViewById<ImageButton>(R.id.playerBig_play_pause)
        var prevBig = big.findViewById<ImageButton>(R.id.playerBig_track_prev)
        var rewBig = big.findViewById<ImageButton>(R.id.playerBig_track_rew)
        var ffBig = big.findViewById<ImageButton>(R.id.playerBig_track_ff)
        var nextBig = big.findViewById<ImageButton>(R.id.playerBig_track_next)

        playPauseToolbar.setImageResource(R.drawable.baseline_play_arrow_24)
        playPauseBig.setImageResource(R.drawable.ic_play)
        playPauseToolbar.setOnClickListener { controller.transportControls.play() }
        playPauseBig.setOnClickListener { controller.transportControls.play() }
        prevBig.setOnClickListener { controller.transportControls.skipToPrevious() }
        rewBig.setOnClickListener { controller.transportControls.rewind() }
        ffBig.setOnClickListener(){ controller.transportControls.fastForward() }
        nextBig.setOnClickListener { controller.transportControls.skipToNext() }
        slide.setPanelHeight(context.resources.getDimension(R.dimen.player_bar_height).toInt())
        if (slide.panelState.name == "COLLAPSED") {
            toolbar.visibility = View.VISIBLE
        }
    }


    /**
     * Cancels any ticker, shrinks the panel to the hidden bar height, collapses it and hides both
     * views.
     */
    fun actionStop(context: Context, slide: SlidingUpPanelLayout, controller: MediaControllerCompat){
        stopped = true
        played = false
        var toolbar = slide.findViewById<RelativeLayout>(R.id.playerToolbar)
        var big = slide.findViewById<LinearLayout>(R.id.playerBig)
        if (sleepTimerRun != null){
            mHandler.removeCallbacks(sleepTimerRun)
            sleepTimerRun = null
            val sleepTimeText = big.findViewById<TextView>(R.id.sleepTimerText)
            sleepTimeText.text = context.getString(R.string.off_state)
        }
        slide.setPanelHeight(context.resources.getDimension(R.dimen.player_bar_hide).toInt())
        slide.setPanelState(PanelState.COLLAPSED)
        toolbar.visibility = View.GONE
        big.visibility = View.GONE
    }


    /**
     * Positions and durations are in milliseconds. Example: duration 300000 and position 120000
     * set progress to 120000, show secsToTime(120) as the position and "- " plus secsToTime(180)
     * as time left. Only views that are currently visible get written.
     */
    fun updSeekBar(mediaMetadata: MediaMetadataCompat, slide: SlidingUpPanelLayout, position: Long){
        if (!stopped){
            var big = slide.findViewById<LinearLayout>(R.id.playerBig)
            var toolbar = slide.findViewById<RelativeLayout>(R.id.playerToolbar)
            var bigProgress = big.findViewById<SeekBar>(R.id.playerBig_progress)
            var toolbarProgress = toolbar.findViewById<SeekBar>(R.id.playerBar_progress)
            var playedPosition = big.findViewById<TextView>(R.id.playerBig_position)
            var fullTime = big.findViewById<TextView>(R.id.playerBig_full_time)
            if (toolbar.visibility == View.VISIBLE) {
                toolbarProgress.setProgress(position.toInt())
            }
            if (big.visibility == View.VISIBLE) {
                bigProgress.setProgress(position.toInt())
                playedPosition.setText(SecondsToTime.secsToTime(position / 1000))
                val fullTimeString =
                    "- " + SecondsToTime.secsToTime(((mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) - position) / 1000)
                fullTime.setText(fullTimeString)
            }
        }
    }

    /**
     * Maps metadata to the bar: TITLE is the track, ALBUM the book title, ARTIST the author and
     * ALBUM_ARTIST the reader. The max is the duration in ms, so positions from updSeekBar map one
     * to one.
     */
    private fun setupToolbar(toolbar: RelativeLayout, mediaMetadata: MediaMetadataCompat){
        var cover = toolbar.findViewById<ImageView>(R.id.playerBar_book_cover)
        var trackName = toolbar.findViewById<TextView>(R.id.playerBar_track_name)
        var bookTitle = toolbar.findViewById<TextView>(R.id.playerBar_book_title)
        var bookAuthor = toolbar.findViewById<TextView>(R.id.playerBar_book_author)
        var bookReader = toolbar.findViewById<TextView>(R.id.playerBar_book_reader)
        var toolbarProgress = toolbar.findViewById<SeekBar>(R.id.playerBar_progress)

        cover.setImageBitmap(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
        trackName.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        bookTitle.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        bookAuthor.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        bookReader.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST))
        toolbarProgress.max = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
    }

    /**
     * Uses the same metadata mapping for the expanded view, adds a blurred background, asks the
     * service for the timer and speed state, and wires both dialogs. setOnClickListener replaces
     * earlier listeners, so rebuilding does not stack dialogs.
     */
    private fun setupBig(context: Context, big: LinearLayout, controller: MediaControllerCompat){
        var mediaMetadata = controller.metadata
        var blurBlock = big.findViewById<ImageView>(R.id.blurBlock)
        var bookCover = big.findViewById<ImageView>(R.id.playerBig_book_cover)
        var bookTitle = big.findViewById<TextView>(R.id.playerBig_book_title)
        var chapterName = big.findViewById<TextView>(R.id.playerBig_chapter_name)
        var author = big.findViewById<TextView>(R.id.playerBig_author)
        var reader = big.findViewById<TextView>(R.id.playerBig_reader)
        var bigProgress = big.findViewById<SeekBar>(R.id.playerBig_progress)
        var sleepTimer = big.findViewById<LinearLayout>(R.id.sleepTimer)
        var sleepTimeText = big.findViewById<TextView>(R.id.sleepTimerText)
        var playedSpeed = big.findViewById<LinearLayout>(R.id.playedSpeed)
        var playedSpeedText = big.findViewById<TextView>(R.id.playedSpeedText)
        // Blurs the album art with radius 3 after downsampling by 8, tints it with translucent
        // white, and loads it into blurBlock off the calling thread.
        Blurry.with(context).radius(3).sampling(8).color(Color.argb(88, 255, 255, 255)).async()
            .from(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)).into(blurBlock)

        bookCover.setImageBitmap(mediaMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
        bookTitle.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        chapterName.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        author.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        reader.setText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST))
        bigProgress.max = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        // Shows the off state until the service replies; a reply with result code 1 means a timer
        // is already running, and a ticker starts to display it unless one already does.
        sleepTimeText.text = context.resources.getString(R.string.off_state)
        controller.sendCommand("GET_SLEEP_TIMER_TIME", null, object: ResultReceiver(mHandler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 1 && sleepTimerRun == null) {
                    sleepTimerRun = sleepTimerFun(sleepTimeText, controller)
                    mHandler.post(sleepTimerRun)
                }
            }
        })

        // The reply carries a float under "speed"; 1.5 shows as "1.5x". Any other result code
        // leaves the label as it was.
        controller.sendCommand("GET_PLAYBACK_SPEED", null, object: ResultReceiver(mHandler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                if (resultCode == 1 && resultData != null) {
                    playedSpeedText.text = resultData.getFloat("speed").toString() + "x"
                }
            }
        })

        playedSpeed.setOnClickListener {
            val builser = MaterialDialog.Builder(context)
                .title(R.string.playback_speed)
            // Items are expected to read "<number>x speed": "1.25x speed" sends 1.25 and shows
            // "1.25x". An item in any other form makes toFloat throw inside the callback.
            val items = context.resources.getStringArray(R.array.playback_speed)
            builser.items(items.toMutableList())
                .itemsCallback(object: MaterialDialog.ListCallback{
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View?,
                        which: Int,
                        text: CharSequence
                    ) {
                        controller.sendCommand("SET_PLAYBACK_SPEED", Bundle().apply { putFloat("speed", text.toString().replace("x speed", "").toFloat()) }, null)
                        playedSpeedText.text = text.toString().replace(" speed", "")
                    }
                })
                .negativeText(R.string.negative_choise_text)
                .show()
        }

        sleepTimer.setOnClickListener {
            val builser = MaterialDialog.Builder(context)
                .title(R.string.sleep_times_title)
            // Items are "off" or "<n> mins": "30 mins" sends 30 as sleep_times, while "off" stops
            // the service timer and the local ticker.
            val items = context.resources.getStringArray(R.array.sleep_timer)
            builser.items(items.toMutableList())
                .itemsCallback(object : MaterialDialog.ListCallback{
                    override fun onSelection(
                        dialog: MaterialDialog,
                        itemView: View?,
                        which: Int,
                        text: CharSequence
                    ) {
                        if (text == "off"){
                            controller.sendCommand("STOP_SLEEP_TIMER", null, null)
                            if (sleepTimerRun != null){
                                mHandler.removeCallbacks(sleepTimerRun)
                                sleepTimerRun = null
                            }
                            sleepTimeText.text = context.resources.getString(R.string.off_state)
                        }
                        if (text != "off"){
                            controller.sendCommand("START_SLEEP_TIMER",
                                Bundle().apply { putInt("sleep_times", text.toString().replace(" mins", "").toInt()) }, null)
                            // A running ticker is kept; its next poll picks up the new remaining
                            // time from the service.
                            if (sleepTimerRun == null){
                                sleepTimerRun = sleepTimerFun(sleepTimeText, controller)
                                mHandler.post(sleepTimerRun)
                            }
                        }
                    }
                })
                .negativeText(R.string.negative_choise_text)
                .show()
        }
    }

    /**
     * Tapping the cover opens ImageViewerActivity with the book_id and album title. The metadata
     * is captured when actionPlay last rebuilt, so the tap refers to that book.
     * MediaMetadataCompat.getLong gives 0 if book_id is absent.
     */
    private fun CoverViewSutup(context: Context, slide: SlidingUpPanelLayout, mediaMetadata: MediaMetadataCompat){
        slide.findViewById<ImageView>(R.id.playerBig_book_cover).setOnClickListener {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra("book_id", mediaMetadata.getLong("book_id"))
            intent.putExtra("book_title", mediaMetadata.getString(
                MediaMetadataCompat.METADATA_KEY_ALBUM))
            context.startActivity(intent)
        }
    }

    /**
     * Only a user drag during playback is sent as a seek in ms; drags while paused move the bar
     * but are not sent. It shows the busy indicator and clears played, so the next play event
     * rebuilds the views and hides the indicator again.
     */
    inner class seekShange: SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (mediaController.playbackState != null && mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING && fromUser) {
                    if (this@PlayerBuilder::longOps.isInitialized) longOps.visibility = View.VISIBLE
                    mediaController.transportControls.seekTo(progress.toLong())
                    played = false
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }


    /**
     * Each run sends one time query. The reply writes the remaining seconds, when present, and
     * reposts this runnable one second later whatever the result code, so polling continues until
     * removeCallbacks takes it off mHandler.
     */
    inner class sleepTimerFun(val sleepTimerText: TextView, private val controller: MediaControllerCompat): Runnable {
        override fun run() {
            controller.sendCommand("GET_SLEEP_TIMER_TIME", null, object: ResultReceiver(mHandler) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    if (resultCode == 1 && resultData != null) {
                        sleepTimerText.text = SecondsToTime.secsToTime(resultData.getInt("time").toLong())
                    }
                    // The repost happens in the reply, so each tick comes one second after the
                    // previous answer rather than on a fixed schedule.
                    mHandler.postDelayed(this@sleepTimerFun, 1000)
                }
            })
        }

    }

}
