/*
 * Shows one audiobook's detail screen and keeps it in step with the playback service. onCreate
 * reads the book id from the launching intent and creates a MediaBrowserCompat. onResume connects
 * it each time. When it connects, the screen gets its MediaControllerCompat, and on the first
 * connection it builds the content on a background task, BuildActivityAsync, and
 * setContent draws the views. The controller callback then marks the playing chapter card, drives
 * the sliding player panel and runs a 200 ms seek-bar loop. book_id, is_book_downloaded,
 * play_only_downloaded_books and mMediaController are shared by all of these paths.
 */
package com.daldadex.booklis

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.audio.MediaPlaybackService
import com.daldadex.booklis.audio.PlayerBuilder
import com.daldadex.booklis.audio.SlidingUpPanelLIsten
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.UserSavedPositionModel
import com.daldadex.booklis.jobs.DownloadBooksJobService
import com.daldadex.booklis.objects.books.Book
import com.daldadex.booklis.objects.books.Track
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.DownloadBooksInfo
import com.daldadex.booklis.utils.NetworkConn
import com.daldadex.booklis.utils.SecondsToTime
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.jetbrains.anko.doAsync

class BookActivity : AppCompatActivity() {
    /**
     * Created in onCreate but connected only in onResume; onPause and onDestroy disconnect it
     * again.
     */
    lateinit var mMediaBrowser: MediaBrowserCompat
    /**
     * Assigned only in mConnectionCallbacks.onConnected, so anything that reads it must run after
     * the first connection; updSeek and BigPlayerSeekBar check isInitialized for this reason.
     */
    lateinit var mMediaController: MediaControllerCompat
    /**
     * The one callback on the current controller: registered in onConnected, unregistered in
     * onPause and onDestroy, so each resume's new controller does not add another.
     */
    private val mControllerCallback = mMediaControllerCompatCallback()
    /**
     * Stays 0 when the launching intent carries no usable book id.
     */
    var book_id: Long = 0
    var book: Book? = null
    lateinit var slidePanel: SlidingUpPanelLayout
    lateinit var longOpsBar: ProgressBar
    lateinit var bookContent: LinearLayout
    lateinit var swipeToRefresh: SwipeRefreshLayout
    lateinit var playerBuilder: PlayerBuilder
    lateinit var userApi: UserApi
    /**
     * Filled by getBookPosition; null when nothing is saved for this book, which setContent treats
     * as "start listening".
     */
    var position: UserSavedPositionModel? = null
    lateinit var userSavedPositionDBHelper: UserSavedPositionDBHelper
    private lateinit var adBlock: AdView
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    /**
     * True while seekBarUpdateRunner is posted on mHandler; updSeek uses it so the loop is posted
     * at most once and is removed only when running.
     */
    private var seekUpdHandlerState = false
    /**
     * The same action string is registered in onResume and matched in receiver.onReceive, so both
     * must stay equal.
     */
    val UPDATE_BOOK_STATE = "com.daldadex.booklis.UPDATE_BOOK_STATE"
    /**
     * Mirrors the "DownloadedBooks" preference keyed by the book id as a string; onResume compares
     * it with the stored value to spot a download that finished while the screen was away.
     */
    var is_book_downloaded = false
    /**
     * Lets onConnected build the content only on the first connection, because onResume reconnects
     * every time the screen comes back.
     */
    private var firstContentBuild = true
    /**
     * Whether the description is expanded; the expand button and the description's own click
     * listener both read and flip it.
     */
    private var openDescState = false
    private lateinit var userSettings: SharedPreferences
    private var play_only_downloaded_books = false
    /**
     * Track id of the chapter card last marked as playing; 0 means none is marked.
     */
    private var plaing_track_id = 0
    /**
     * Only the value 1 shows the queue indicator in setContent, and only for a book that is not
     * downloaded.
     */
    var is_in_download_queue: Int? = 0
    /**
     * When false, setContent loads a banner ad and strips subscriber-only books from the user's
     * list.
     */
    var is_billing = true
    var subs_id = "free"
    /**
     * Created with the activity on the main thread, so the seek-bar runnable posted on it touches
     * views on the UI thread.
     */
    private var mHandler: Handler = Handler()
    private lateinit var BooksReveiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book)

        // Init AD
        MobileAds.initialize(this, getString(R.string.admob))
        // The banner is only requested later, in setContent, and only for users without billing.
        adBlock = findViewById(R.id.adView)

        //Slider Cursor...
        seekBarUpdateRunner = BigPlayerSeekBar()

        //from notification (Push)
        if (intent.hasExtra("from_type") && intent.getStringExtra("from_type") == "push-notification") {
            // Push intents carry the id as a string extra that is parsed here; a string that is
            // not a number throws NumberFormatException.
            book_id = intent.getStringExtra("book_id").toLong()
        }

        //from App Click
        if (!intent.hasExtra("from_type")) {
            // App intents carry a long extra; if it is absent the id becomes 0. An intent whose
            // from_type is anything other than "push-notification" matches neither branch, so
            // book_id keeps its default of 0.
            book_id = intent.getLongExtra("book_id", 0)
        }

        // User settings
        userSettings = getSharedPreferences("UserSettings", Activity.MODE_PRIVATE)

        playerBuilder = PlayerBuilder()

        // One receiver instance is kept so that the same object can be registered in onResume and
        // unregistered in onPause.
        BooksReveiver = receiver()

        // The key is the id as text, e.g. book 42 reads the Boolean stored under "42"; a missing
        // key means not downloaded.
        is_book_downloaded = this.getSharedPreferences("DownloadedBooks", MODE_PRIVATE).getBoolean(book_id.toString(), false)

        bookContent = findViewById(R.id.bookContent)
        slidePanel = findViewById(R.id.sliding_layout)

        longOpsBar = findViewById(R.id.longOpsBar)
        swipeToRefresh = findViewById(R.id.swipeToRefresh)

        val appBar = findViewById<AppBarLayout>(R.id.appbarlayout)

        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(appBar))

        seekUpdHandlerState = false

        // Pull-to-refresh reruns the whole content build.
        swipeToRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                buildActivity()
            }
        })

        // Only constructed here; the connection starts in onResume, and its callbacks are what
        // trigger the first content build.
        mMediaBrowser = MediaBrowserCompat(this,
                ComponentName(this, MediaPlaybackService::class.java),
                mConnectionCallbacks(),
                null)
        userApi = UserApi(this)
        userSavedPositionDBHelper = UserSavedPositionDBHelper(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // supportActionBar is non-null here because the toolbar was installed on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Called again whenever setContent calls invalidateOptionsMenu, so the download/remove pair
     * always reflects is_book_downloaded at that moment.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.book_details_menu, menu)

        menu.findItem(R.id.download_book).isVisible = true
        menu.findItem(R.id.remove_downloaded_book).isVisible = false

        if (is_book_downloaded) {
            menu.findItem(R.id.download_book).isVisible = false
            menu.findItem(R.id.remove_downloaded_book).isVisible = true
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.download_book) {
            // Has three outcomes. Without an active subscription the user gets a dialog that leads
            // to SubscribeActivity. When online and subscribed, the progress bar is shown and
            // BookSizeTask runs on a background thread. When offline, the user gets a toast.
            if (!BillingOps(this).check()){
                MaterialDialog.Builder(this)
                        .content(getString(R.string.not_available_in_free))
                        .title(getString(R.string.download_title))
                        .positiveText(getString(R.string.profile_subscriptions))
                        .negativeText(getString(R.string.no))
                        .onPositive { dialog, which ->
                            startActivity(Intent(this, SubscribeActivity::class.java))
                        }
                        .show()
            } else if (NetworkConn.isNetworkConnected(this) && BillingOps(this).check()) { // Is Network Connected ?
                longOpsBar.visibility = View.VISIBLE
                doAsync(BookSizeTask(this@BookActivity))
            } else if (!NetworkConn.isNetworkConnected(this)) {
                val toast = Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT)
                toast.show()
            }
        }

        if (id == R.id.remove_downloaded_book) {
            // The confirmation text shows the book directory size divided by 1024 twice as an
            // integer, e.g. 157286400 becomes 150; the removal itself happens in
            // RemoveDownloadClickListener.
            MaterialDialog.Builder(this)
                    .content(String.format(getString(R.string.remove_download_message),
                            (DownloadBooksInfo.sizeBookDir(this, book_id) / 1024 / 1024).toInt()))
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(RemoveDownloadClickListener(this@BookActivity))
                    .show()
        }

        // The bar shown for the download's size lookup stays until BookSizeDialog has the size.
        if (id != R.id.download_book) {
            longOpsBar.visibility = View.GONE
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the book from the local database on the calling thread and hands it to
     * BuildActivityAsync on a background thread. Content stays hidden and the progress bar visible
     * until that task finishes. Called from refresh, onNewIntent, onResume, the broadcast
     * receiver, setContent and the first connection.
     */
    fun buildActivity() {
        longOpsBar.visibility = View.VISIBLE
        bookContent.visibility = View.GONE
        val book = BooksBDHelper(this).read(book_id)

        doAsync(BuildActivityAsync(this@BookActivity, book))
    }

    fun startDownload() {
        // The wifi-only preference defaults to true when the user never set it.
        val onlyWifi = this.getSharedPreferences("UserSettings", MODE_PRIVATE).getBoolean("only_wifi_download", true)

        // The checks run in order: no network shows a toast, then a non-wifi network under the
        // wifi-only rule shows a toast, and only then does the service start. When
        // checkIfAllBooksDownloaded returns true, nothing happens at all.
        if (!NetworkConn.isNetworkConnected(this)) { // Is Network Connected ?
            val toast = Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT)
            toast.show()
        } else if (onlyWifi && !NetworkConn.isWifi(this)) {
            val toast = Toast.makeText(this, getString(R.string.only_wifi_download), Toast.LENGTH_SHORT)
            toast.show()
        } else if (!DownloadBooksJobService().checkIfAllBooksDownloaded(this)) {
            // From Android O on, a service started while the app may be in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(this.applicationContext, DownloadBookServices::class.java))
            } else {
                startService(Intent(this.applicationContext, DownloadBookServices::class.java))
            }
        }
    }

    /**
     * Reuses this activity for another book. A push intent carries the id as a string.
     * getStringExtra returns null when the extra is missing or stored as a long, and in that case
     * the long value is read instead, with 0 as the default.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getStringExtra("book_id") == null) {
            book_id = intent.getLongExtra("book_id", 0)
        }

        if (intent.getStringExtra("book_id") != null) {
            book_id = intent.getStringExtra("book_id").toLong()
        }

        // Refreshed before the rebuild so that the menu and the indicators match the new book.
        is_book_downloaded = this.getSharedPreferences("DownloadedBooks", MODE_PRIVATE).getBoolean(book_id.toString(), false)

        buildActivity()

    }

    /**
     * Disconnecting first means every resume goes through a fresh connection, so onConnected
     * registers a new controller and sends UPD_USER_SETTINGS again.
     */
    override fun onResume() {
        super.onResume()

        if (this::mMediaBrowser.isInitialized) {
            mMediaBrowser.disconnect()
            if (!mMediaBrowser.isConnected) {
                mMediaBrowser.connect()
            }
        }

        // Read before any rebuild so that the play buttons obey the current setting.
        playOnlyDownloadedBooks()

        subs_id = BillingOps(this).getSubscribeId()

        val filter = IntentFilter()
        filter.addAction(UPDATE_BOOK_STATE)
        // Registered here and unregistered in onPause; these must stay paired, since unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        registerReceiver(BooksReveiver, filter)

        slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        // Hardware volume keys adjust the music stream while this screen is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Rebuilds only on a false-to-true change, i.e. a download completed while the screen was
        // paused.
        if (!is_book_downloaded && getSharedPreferences("DownloadedBooks", MODE_PRIVATE).getBoolean(book_id.toString(), false)) {
            buildActivity()
        }
    }

    /**
     * Tracks stored locally take priority; BooksApi is asked only when the database has none for
     * this book, so the call can block on the network and belongs off the UI thread.
     */
    fun getTracks(book_id: Long): ArrayList<Track>? {
        val booksApi = BooksApi(this)
        val dbHelper = TracksDBHelper(this)
        val dataObjects: ArrayList<Track>?
        val list = dbHelper.readAllByBook(book_id)
        if (list.size <= 0) {
            dataObjects = booksApi.getTracks(book_id)
        } else {
            dataObjects = ArrayList()
            for (model in list) {
                dataObjects.add(model.toDataObject())
            }
        }
        return dataObjects
    }

    fun getBookPosition() {
        position = userSavedPositionDBHelper.read(book_id)
    }

    /**
     * When book or tracks is null, nothing is updated and the views keep their previous content.
     */
    fun setContent(book: Book?, tracks: ArrayList<Track>?) {
        val bookTitle = findViewById<TextView>(R.id.bookActivity_book_title)
        val bookCover = findViewById<ImageView>(R.id.bookActivity_book_cover)
        val timeData = findViewById<TextView>(R.id.bookActivity_time_data)
        val authorData = findViewById<TextView>(R.id.bookActivity_author_data)
        val readerData = findViewById<TextView>(R.id.bookActivity_reader_data)
        val bookBio = findViewById<TextView>(R.id.bookActivity_description)
        val bookChapters = findViewById<TextView>(R.id.bookActivity_book_chapters)
        val chaptersLayout = findViewById<LinearLayout>(R.id.BookChapters)
        val myBooksButton = findViewById<TextView>(R.id.bookActivity_add_remove_mybooks)
        val openFullDescButton = findViewById<Button>(R.id.bookActivity_open_full_desc)
        val startContinueButton = findViewById<Button>(R.id.bookActivity_start_continue_list)
        val subsIndicator = findViewById<TextView>(R.id.subs_indicator)

        if (book != null && tracks != null) {

            // The banner stays hidden until an ad actually loads, so a failed request leaves no
            // empty space.
            if (!is_billing){
                val adRequest = AdRequest.Builder().build()
                adBlock.loadAd(adRequest)

                adBlock.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        adBlock.visibility = View.VISIBLE
                    }
                }
            }

            // Web Subscribers Books deleted
            if (!is_billing && book.for_subscribers){
                // A subscriber-only book seen by a user without billing is marked. If it was in
                // the user's own books, it is removed locally, its downloaded files are deleted,
                // it is removed from the server list in the background, and the screen is rebuilt.
                subsIndicator.visibility = View.VISIBLE
                if (book.from_db){
                    UserSyncProcessing(this).deleteFromMyBooks(book.id)
                    DownloadBooksInfo.removeBook(this, book.id)
                    doAsync {
                        userApi.delBookToMustListen(book.id)
                    }

                    buildActivity()
                }
            }

            getBookPosition()

            findViewById<ImageView>(R.id.downloadedIndicator).visibility = View.GONE

            // invalidateOptionsMenu reruns onCreateOptionsMenu so that "download" is swapped for
            // "remove".
            if (is_book_downloaded) {
                invalidateOptionsMenu() //update menu button download BOOK
                findViewById<ImageView>(R.id.downloadedIndicator).setImageDrawable(getDrawable(R.drawable.ic_downloaded_indicator))
                findViewById<ImageView>(R.id.downloadedIndicator).visibility = View.VISIBLE
            }

            if (!is_book_downloaded) {
                if (is_in_download_queue == 1) {
                    findViewById<ImageView>(R.id.downloadedIndicator).setImageDrawable(getDrawable(R.drawable.ic_download_queue_indicator))
                    findViewById<ImageView>(R.id.downloadedIndicator).visibility = View.VISIBLE
                }
            }

            bookTitle.text = book.title

            // Glide throws IllegalArgumentException when a load starts for a destroyed activity,
            // so the check and the catch together keep a late background callback from crashing.
            if (!isDestroyed) {
                try {
                    Glide.with(this).load(book.cover).into(bookCover)
                } catch (e: IllegalArgumentException) {
                }
            }

            bookCover.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(Intent(this@BookActivity, ImageViewerActivity::class.java).apply {
                        putExtra("book_id", book_id)
                        putExtra("book_title", book.title)
                    })
                }
            })
            timeData.text = SecondsToTime.secsToTime(book.duration)
            authorData.text = book.author_name
            readerData.text = book.reader_name
            // The two-argument Html.fromHtml exists only from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bookBio.text = Html.fromHtml(book.bio, 0)
            } else {
                bookBio.text = Html.fromHtml(book.bio)
            }
            bookChapters.text = book.tracks_count.toString()
            if (book.from_db) {
                myBooksButton.text = getString(R.string.remove_from_my_books)
                myBooksButton.setTextColor(resources.getColor(R.color.remove_red))
            }

            // Chooses the button label. "Start" is kept only for a position of 5 or less on the
            // first track, and only if that track is numbered 1. For example, position 3 on track
            // number 1 gives "start", position 3 on track 4 gives "continue", and position 6 on
            // any track gives "continue". This branch needs tracks to have at least one element.
            if (position != null) {
                if (position!!.position <= 5) {
                    if (position!!.track_id == tracks[0].id && tracks[0].number == 1) {
                        startContinueButton.text = getString(R.string.start_listening)
                    } else {
                        startContinueButton.text = getString(R.string.continue_listening)
                    }
                } else {
                    startContinueButton.text = getString(R.string.continue_listening)
                }
            } else {
                startContinueButton.text = getString(R.string.start_listening)
            }

            // When the setting is off, neither branch runs and the button's enabled state is left
            // as it was.
            if (play_only_downloaded_books && !is_book_downloaded) {
                startContinueButton.isEnabled = false
            }
            if (play_only_downloaded_books && is_book_downloaded) {
                startContinueButton.isEnabled = true
            }

            startContinueButton.setOnClickListener(PlayClickListener(this, book, tracks, startContinueButton))

            myBooksButton.setOnClickListener(MyBookClickListener(this, book, myBooksButton))

            // Toggles the description between wrap_content and the fixed dimension height; the new
            // params must be reassigned to the view for the layout to apply them.
            openFullDescButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val layoutParams = bookBio.layoutParams
                    if (!openDescState) {
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        openFullDescButton.text = getString(R.string.hide_full_book_description)
                        openFullDescButton.setTextColor(resources.getColor(R.color.remove_red))
                        bookBio.layoutParams = layoutParams
                        openDescState = true
                    } else {
                        layoutParams.height = resources
                                .getDimension(R.dimen.book_activity_description_height)
                                .toInt()
                        openFullDescButton.text = getString(R.string.view_full_book_description)
                        openFullDescButton.setTextColor(resources.getColor(R.color.blue_link))
                        bookBio.layoutParams = layoutParams
                        openDescState = false
                    }
                }
            })

            // Tapping the text only collapses an expanded description; it never expands it.
            bookBio.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (openDescState) {
                        val layoutParams = view.layoutParams
                        layoutParams.height = resources.getDimension(R.dimen.book_activity_description_height).toInt()
                        openFullDescButton.text = getString(R.string.view_full_book_description)
                        openFullDescButton.setTextColor(resources.getColor(R.color.blue_link))
                        view.layoutParams = layoutParams
                        openDescState = false
                    }
                }
            })

            // Cleared first so that repeated builds don't stack duplicate cards. Each card's view
            // id is its track id, which is how statePlay, statePause and stateStop find them.
            chaptersLayout.removeAllViews()
            for (track in tracks) {
                chaptersLayout.addView(chapterCard(track, book))
            }
        }
    }

    /**
     * The setDownload flag, false by default, is only passed on to AddToMyBooksAsync, which runs in
     * the background while the progress bar shows.
     */
    fun addToMyBooks(setDownload: Boolean = false) {
        val button = findViewById<Button>(R.id.bookActivity_add_remove_mybooks)
        longOpsBar.visibility = View.VISIBLE
        doAsync(AddToMyBooksAsync(this@BookActivity, setDownload, button))
    }

    private fun chapterCard(track: Track, book: Book): View {
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.chapter_card_view, null)
        // Track ids become view ids here, so the state methods can look up a card directly by
        // track id with findViewById.
        view.id = track.id.toInt()
        val chapterNum = view.findViewById<TextView>(R.id.chapter_list_num)
        val chapterTitle = view.findViewById<TextView>(R.id.chapter_list_title)
        val chapterDuration = view.findViewById<TextView>(R.id.chapter_list_duration)
        val chapterPlayButton = view.findViewById<ImageButton>(R.id.chapter_status_play)

        // Reads mMediaController, which exists only after the first connection; content built on
        // the connection path satisfies this.
        if (mMediaController.playbackState != null) {
            val pbState = mMediaController.playbackState
            if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                // The card of the track now playing gets the playing icon, and its button is
                // disabled while it plays.
                if (mMediaController.metadata.getLong("track_id") == track.id) {
                    chapterPlayButton.setImageResource(R.drawable.ic_plaing_chapter)
                    chapterPlayButton.isEnabled = false
                }
            }
        }

        chapterNum.text = track.number.toString()
        chapterTitle.text = track.name
        chapterDuration.text = SecondsToTime.secsToTime(track.duration)

        if (play_only_downloaded_books && !is_book_downloaded) {
            chapterPlayButton.isEnabled = false
        }
        if (play_only_downloaded_books && is_book_downloaded) {
            chapterPlayButton.isEnabled = true
        }

        chapterPlayButton.setOnClickListener(ChapterCardClickListener(this, book, track))

        return view
    }

    inner class mConnectionCallbacks : MediaBrowserCompat.ConnectionCallback() {
        val activity = this@BookActivity

        override fun onConnected() {
            super.onConnected()

            // The controller is built from the connected session's token and attached to the
            // activity, so media keys and the callback below follow the service. The callback
            // first leaves the controller of the previous connection.
            if (this@BookActivity::mMediaController.isInitialized) {
                mMediaController.unregisterCallback(mControllerCallback)
            }
            val mediaController = MediaControllerCompat(this@BookActivity, mMediaBrowser.sessionToken)
            mediaController.registerCallback(mControllerCallback)
            MediaControllerCompat.setMediaController(this@BookActivity, mediaController)
            mMediaController = mediaController

            // The callback was unregistered while the screen was paused, so the panel and the
            // chapter cards are drawn again from the session's state.
            playerBuilder.resetPlayed()

            // When the screen reconnects during playback, the player panel is restored in its
            // playing state.
            if (mMediaController.playbackState != null) {
                val pbState = mMediaController.playbackState
                if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                    playerBuilder.actionPlay(this@BookActivity, slidePanel, mMediaController)
                    statePlay()
                }
            }

            // A paused session is handled by MediaConnectedAsync on a background thread.
            if (mMediaController.playbackState != null) {
                val pbState = mMediaController.playbackState
                if (pbState.state == PlaybackStateCompat.STATE_PAUSED) {
                    statePause()
                    doAsync(MediaConnectedAsync(this@mConnectionCallbacks))
                }
            }

            // A session stopped while the screen was paused hides the panel.
            if (mMediaController.playbackState != null) {
                val pbState = mMediaController.playbackState
                if (pbState.state == PlaybackStateCompat.STATE_STOPPED) {
                    stateStop()
                    playerBuilder.actionStop(this@BookActivity, slidePanel, mMediaController)
                }
            }

            // Sent with no arguments on every connection, so the service gets it each time the
            // screen resumes.
            mMediaController.sendCommand("UPD_USER_SETTINGS", null, null)

            if (firstContentBuild) {
                buildActivity()
                firstContentBuild = false
            }
        }

        /**
         * Retries at once, with no delay or retry limit.
         */
        override fun onConnectionFailed() {
            super.onConnectionFailed()
            mMediaBrowser.connect()
        }

        /**
         * MediaBrowserCompat.connect throws IllegalStateException unless the browser is
         * disconnected, so disconnect must come first.
         */
        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
            mMediaBrowser.disconnect()
            mMediaBrowser.connect()
        }
    }

    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        /**
         * Maps each playback state onto the cards, the sliding player and the seek loop. PLAYING
         * starts the loop, while STOPPED and PAUSED stop it before the icons change. Skipping
         * resets the played state and the current card's icon, and the next PLAYING state marks
         * the new card.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                //statePlay
                longOpsBar.visibility = View.GONE
                statePlay()

                //play
                playerBuilder.actionPlay(this@BookActivity, slidePanel, mMediaController)

                //updSeekbar
                updSeek("start")
            }

            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                stateStop()
                playerBuilder.actionStop(this@BookActivity, slidePanel, mMediaController)
            }

            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                //statePause
                updSeek("stop")
                statePause()

                //pause
                playerBuilder.actionPause(this@BookActivity, slidePanel, mMediaController)
            }

            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS) {
                playerBuilder.resetPlayed()
                stateChangeChapter()
            }
        }
    }

    inner class BigPlayerSeekBar : Runnable {

        /**
         * Reschedules itself every 200 ms until updSeek("stop") removes it, updating the bar only
         * while playing. pbState.position is the position in the latest published state and is not
         * extrapolated from elapsed time.
         */
        override fun run() {
            if (this@BookActivity::mMediaController.isInitialized) {
                if (mMediaController.playbackState != null) {
                    val pbState = mMediaController.playbackState
                    if (pbState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playerBuilder.updSeekBar(mMediaController.metadata,
                                slidePanel,
                                pbState.position)
                    }
                }
            }
            mHandler.postDelayed(this, 200)
        }
    }

    /**
     * Removing the runnable keeps mHandler from reposting it and holding the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        updSeek("stop")
        if (mMediaBrowser.isConnected) {
            mMediaBrowser.disconnect()
        }
        if (this::mMediaController.isInitialized) {
            mMediaController.unregisterCallback(mControllerCallback)
        }
    }

    /**
     * Stops the seek loop, disconnects and unregisters the controller callback, to be undone by the
     * reconnect in onResume; the receiver is unregistered here to match the registration there.
     */
    override fun onPause() {
        super.onPause()
        updSeek("stop")
        if (mMediaBrowser.isConnected) {
            mMediaBrowser.disconnect()
        }
        if (this::mMediaController.isInitialized) {
            mMediaController.unregisterCallback(mControllerCallback)
        }
        unregisterReceiver(BooksReveiver)
    }

    /**
     * Marks the card of the current track as playing. If a different card was marked before, its
     * icon is reset. For example, with track 12 marked and track 13 starting, card 13 shows
     * playing, card 12 shows play, and plaing_track_id becomes 13. If the current track has no
     * card on this screen, nothing changes, plaing_track_id included.
     */
    private fun statePlay() {
        longOpsBar.visibility = View.GONE
        if (mMediaController != null) {
            if (mMediaController.metadata != null) {
                val BookChapters = findViewById<LinearLayout>(R.id.BookChapters)
                val chapter = BookChapters.findViewById<CardView>(mMediaController.metadata.getLong("track_id").toInt())
                if (chapter != null) {
                    chapter.findViewById<ImageButton>(R.id.chapter_status_play).setImageResource(R.drawable.ic_plaing_chapter)
                    if (plaing_track_id > 0) {
                        if (mMediaController.metadata.getLong("track_id").toInt() != plaing_track_id) {
                            val uplay = BookChapters.findViewById<CardView>(plaing_track_id)
                            uplay?.findViewById<ImageButton>(R.id.chapter_status_play)?.setImageResource(R.drawable.ic_play_chapter)
                        }
                    }
                    plaing_track_id = mMediaController.metadata.getLong("track_id").toInt()
                }
            }
        }
    }

    /**
     * When track_id is given, the icon of that card is reset instead of the card of the metadata's
     * track. Without metadata, nothing is done even if a track_id is passed.
     */
    fun stateStop(track_id: Long? = null) {
        if (mMediaController.metadata == null) {
            return
        }

        val BookChapters = findViewById<LinearLayout>(R.id.BookChapters)
        var chapter = BookChapters.findViewById<CardView>(mMediaController.metadata.getLong("track_id").toInt())
        if (track_id != null) {
            chapter = BookChapters.findViewById<CardView>(track_id.toInt())
        }
        if (chapter != null) {
            val btn = chapter.findViewById<ImageButton>(R.id.chapter_status_play)
            try {
                btn.setImageResource(R.drawable.ic_play_chapter)
            } catch (ex: RuntimeException) {
                btn.setImageResource(R.drawable.ic_play_chapter)
            }

        }
    }

    /**
     * Resets the current track's card to the play icon; a missing card is skipped through the safe
     * calls.
     */
    private fun statePause() {
        if (mMediaController.metadata == null) {
            return
        }
        val BookChapters = findViewById<LinearLayout>(R.id.BookChapters)
        val chapter = BookChapters.findViewById<CardView>(mMediaController.metadata.getLong("track_id").toInt())
        chapter?.findViewById<ImageButton>(R.id.chapter_status_play)?.setImageResource(R.drawable.ic_play_chapter)
    }

    /**
     * Resets the icon of the track in the current metadata, which can still be the previous
     * chapter at this point.
     */
    private fun stateChangeChapter() {
        if (mMediaController.metadata == null) {
            return
        }
        val BookChapters = findViewById<LinearLayout>(R.id.BookChapters)
        val chapter = BookChapters.findViewById<CardView>(mMediaController.metadata.getLong("track_id").toInt())

        chapter?.findViewById<ImageButton>(R.id.chapter_status_play)?.setImageResource(R.drawable.ic_play_chapter)
    }

    /**
     * Only "start" and "stop" have an effect. Each acts only when the controller exists and the
     * loop is in the opposite state, so repeated calls do nothing.
     */
    private fun updSeek(direct: String) {
        if (direct == "start" && this::mMediaController.isInitialized && !seekUpdHandlerState) {
            mHandler.post(seekBarUpdateRunner)
            seekUpdHandlerState = true
        }
        if (direct == "stop" && this::mMediaController.isInitialized && seekUpdHandlerState) {
            mHandler.removeCallbacks(seekBarUpdateRunner)
            seekUpdHandlerState = false
        }
    }

    /**
     * Rebuilds the screen only when the broadcast names this book. A missing updated_book_id reads
     * as 0 and matches only when book_id is also 0.
     */
    inner class receiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.action != null) {
                    if (intent.action == UPDATE_BOOK_STATE) {
                        if (intent.getLongExtra("updated_book_id", 0) == book_id) {
                            buildActivity()
                        }
                    }
                }
            }
        }
    }

    /**
     * The preference defaults to false. The flag it sets is read by setContent and chapterCard to
     * disable play buttons for books that are not downloaded, and the notice text is shown or
     * hidden to match.
     */
    private fun playOnlyDownloadedBooks() {
        //Action on playOnlyDownloadedBooks
        play_only_downloaded_books = getSharedPreferences("UserSettings", MODE_PRIVATE).getBoolean("play_only_downloaded_books", false)

        if (play_only_downloaded_books) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.VISIBLE
        }
        if (!play_only_downloaded_books) {
            findViewById<TextView>(R.id.play_only_downloaded_books_text).visibility = View.GONE
        }
    }
}
