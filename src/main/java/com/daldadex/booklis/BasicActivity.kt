/*
 * Serves as the app's main screen: a bottom navigation bar switches between a paged book catalogue
 * (the ViewPager) and two fragment screens placed into contentFrame, while toolbar title and
 * options menu follow the checked tab. A MediaBrowserCompat connection to MediaPlaybackService
 * yields, in onConnected, the MediaControllerCompat whose callbacks drive the sliding player panel
 * through PlayerBuilder. A handler-posted runnable refreshes the big player's seekbar while
 * playback runs, started and stopped only through updSeek. Since mMediaController exists only
 * after the first successful connection, every use before then is guarded by isInitialized.
 * Non-subscribers, as judged by BillingOps, get banner ads and a periodic subscribe dialog;
 * subscribers also get background book downloads.
 */
package com.daldadex.booklis

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomNavigationView
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.adapters.PagerFragmentAdapter
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.audio.MediaPlaybackService
import com.daldadex.booklis.audio.PlayerBuilder
import com.daldadex.booklis.audio.SlidingUpPanelLIsten
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.fragments.MyBooksListFragment
import com.daldadex.booklis.fragments.UserProfileFragment
import com.daldadex.booklis.jobs.DownloadBooksJobService
import com.daldadex.booklis.receivers.DownloadJobReceiver
import com.daldadex.booklis.receivers.SyncJobsReceiver
import com.daldadex.booklis.services.DownloadBookServices
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.NetworkConn
import com.daldadex.booklis.utils.StorageChoiser
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.io.File
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/**
 * Lifecycle order matters: onCreate builds views and the media browser without connecting, and
 * onResume connects. onPause and onStop both disconnect and stop the seekbar loop, so every return
 * to the foreground reconnects and rebuilds the controller.
 */
class BasicActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var slidePanel: SlidingUpPanelLayout
    private lateinit var seekBarUpdateRunner: BigPlayerSeekBar
    private lateinit var playerBuilder: PlayerBuilder
    private lateinit var adBlock: AdView
    private lateinit var pager: ViewPager

    /**
     * True only until the first onConnected of this activity instance, so the last-book auto-play
     * command is sent once per instance rather than on every reconnect after resume.
     */
    private var coldStart: Boolean = true
    /**
     * Handler on the thread that creates the activity (the main thread), so the seekbar runnable
     * it runs may touch views directly.
     */
    private var mHandler = Handler()
    /**
     * Tracks whether seekBarUpdateRunner is currently scheduled, letting updSeek avoid posting a
     * second copy that would double the update rate, or removing callbacks that were never posted.
     */
    private var seekUpdHandlerState: Boolean = false
    /**
     * One pattern serves both writing and reading the "subs-message-show" timestamp, so stored
     * values always parse back with the same formatter.
     */
    private val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    /**
     * Set once the catalogue pager has an adapter; loadBooksList returns early while it is true,
     * and switching to another tab clears it so returning rebuilds the adapter.
     */
    private var books_list_loaded = false
    private val TAG = "booklis: basic_activity"

    // clear filter text menu item showed only when some filter parameter was setted
    private var filter_set = false

    /**
     * Media MusicService
     */
    private lateinit var mMediaBrowser: MediaBrowserCompat
    private lateinit var mMediaController: MediaControllerCompat
    /**
     * The one callback on the current controller: registered in onConnected, unregistered in
     * onPause and onStop, so a paused screen gets no playback callbacks.
     */
    private val mControllerCallback = mMediaControllerCompatCallback()

    /**
     * Each branch calls invalidateOptionsMenu, so onCreateOptionsMenu runs again and shows the
     * items for the newly checked tab. Returning true lets the navigation view mark the item as
     * selected; false for an unknown id leaves the selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.what_listen_to -> {
                    invalidateOptionsMenu()
                    loadBooksList()
                    toolbar.title = resources.getString(R.string.what_listen_to)
                    return true
                }
                R.id.my_books -> {
                    invalidateOptionsMenu()
                    loadMyBooksList()
                    ads()
                    // Cleared because loadMyBooksList hides the pager; without this, going back to
                    // the catalogue tab would skip loadBooksList and leave the pager hidden.
                    books_list_loaded = false
                    toolbar.title = resources.getString(R.string.my_books)
                    return true
                }
                R.id.profile -> {
                    toolbar.title = resources.getString(R.string.profile)
                    invalidateOptionsMenu()
                    loadUserProfile()
                    ads()
                    books_list_loaded = false
                    return true
                }
            }
            return false
        }

    }

    /**
     * Builds views and non-playback services; the media browser is created here but only connected
     * in onResume, which always follows onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_basic)

        MobileAds.initialize(this, getString(R.string.admob))

        /**
         * Get GCM token and send it to the server
         */
        getGCMtoken()

        /**
         * Open Book Activity after get notification action book click (if action started correctly)
         */
        if (intent.getStringExtra("booklis_action") != null) {
            // Only the "open_book_activity" action is handled; the book id arrives as a string
            // extra and is converted with toLong, so a missing or non-numeric id throws here.
            if (intent.getStringExtra("booklis_action") == "open_book_activity") {
                val openBookIntent = Intent(this, BookActivity::class.java)
                openBookIntent.putExtra("book_id", intent.getStringExtra("book_id").toLong())
                startActivity(openBookIntent)
            }
        }

        /**
         * Autoselect storage dir for saving books
         */
        StorageChoiser(this).autoSetStorage()

        /**
         * Remove old book files after update from older versions (versionCode 48 and below)
         */
        moveBooks()

        /**
         * Runnable that updates the big player seekbar
         */
        seekBarUpdateRunner = BigPlayerSeekBar()
        /**
         * Init player for update and modify media player information
         */
        playerBuilder = PlayerBuilder()

        // reload ads on page change
        pager = findViewById(R.id.pagerMain)
        // Any page selection reloads the banner, so ads refresh as the user swipes between
        // catalogue pages.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                ads()
            }
        })

        /**
         * Init ads
         */
        adBlock = findViewById(R.id.adView)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        /**
         * Realize the ability to control the MusicService playback
         */
        slidePanel = findViewById(R.id.sliding_layout)
        // The listener gets the app bar layout so the app bar can respond as the player panel
        // slides.
        val layout = findViewById<AppBarLayout>(R.id.appbarlayout)
        slidePanel.addPanelSlideListener(SlidingUpPanelLIsten(layout))
        seekUpdHandlerState = false

        /**
         * Connect to the media playback service
         */
        val componentName = ComponentName(this, MediaPlaybackService::class.java)
        // intent.extras is passed on as the root hints sent to the service when connecting;
        // mConnectionCallbacks handles the result.
        mMediaBrowser = MediaBrowserCompat(this,
                componentName,
                mConnectionCallbacks(),
                intent.extras)
        // Runs before the bottom navigation listener is attached, so sync and download work is
        // started once per activity creation regardless of which tab opens.
        runJobs()

        val bottomMenu = findViewById<BottomNavigationView>(R.id.navigation)
        bottomMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

    }

    /**
     * Shows the catalogue by hiding contentFrame and giving the pager a fresh
     * PagerFragmentAdapter; the books_list_loaded guard prevents recreating the adapter, and
     * losing page state, on repeated selections or resumes.
     */
    private fun loadBooksList() {
        if (books_list_loaded) {
            return
        }

        val contentFrame = findViewById<FrameLayout>(R.id.contentFrame)
        contentFrame.visibility = View.GONE

        pager.visibility = View.VISIBLE
        pager.adapter = PagerFragmentAdapter(supportFragmentManager, this)
        books_list_loaded = true
    }

    /**
     * Swaps MyBooksListFragment into contentFrame on every call, so each selection or resume
     * builds a new fragment instance.
     */
    private fun loadMyBooksList() {
        pager.visibility = View.GONE

        val contentFrame = findViewById<FrameLayout>(R.id.contentFrame)
        contentFrame.visibility = View.VISIBLE

        val selectedFragment = MyBooksListFragment()
        // commitAllowingStateLoss lets this run from onResume paths without throwing if state has
        // already been saved; the transaction may be dropped if the activity is then recreated.
        fragmentManager.beginTransaction()
                .replace(
                        R.id.contentFrame,
                        selectedFragment
                )
                .commitAllowingStateLoss()
    }

    /**
     * Same pattern as loadMyBooksList, with UserProfileFragment placed into contentFrame.
     */
    private fun loadUserProfile() {
        pager.visibility = View.GONE

        val contentFrame = findViewById<FrameLayout>(R.id.contentFrame)
        contentFrame.visibility = View.VISIBLE

        val selectedFragment = UserProfileFragment()
        fragmentManager.beginTransaction()
                .replace(
                        R.id.contentFrame,
                        selectedFragment
                )
                .commitAllowingStateLoss()
    }

    /**
     * Show ads if user not subscribed on booklis
     */
    private fun ads() {
        // BillingOps.check() decides subscription status; when it returns true, nothing is loaded
        // and the banner keeps its existing visibility.
        val billingOps = BillingOps(this)
        if (!billingOps.check()) {
            showSubscribeMessage()
            // The ad view is made visible only from onAdLoaded, so a failed request leaves it as
            // it was; the listener is replaced on every call.
            adBlock.loadAd(AdRequest.Builder().build())
            adBlock.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adBlock.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Restores everything torn down in onPause: filter flag, the downloaded-only notice, ads,
     * media connection, panel state and the seekbar loop, then re-renders the checked tab.
     */
    override fun onResume() {
        super.onResume()
        updFilterInfo()
        playOnlyDownloadedBooks()
        ads()
        /*
        * Update player for update and modify media player, after activity change
         */
        if (this::mMediaBrowser.isInitialized) {
            // connect() is only valid from a disconnected state, so it is skipped while connected;
            // a RuntimeException from connecting, for instance while a connection attempt is still
            // in progress, is ignored.
            if (!mMediaBrowser.isConnected) {
                try {
                    mMediaBrowser.connect()
                } catch (e: RuntimeException) {
                }

            }
        }

        /*
         * Settings for SlidePlayer open after activity change
         */
        slidePanel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED

        /**
         * Control sound on bigPlayer, even if it is closed
         */
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Has no effect on the first resume, because mMediaController is not yet set; in that case
        // the loop starts later from onPlaybackStateChanged.
        updSeek("start")

        // The checked bottom navigation item survives pause and resume, so it is used to redraw
        // the matching content; only one item is checked, so exactly one branch normally runs.
        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)
        var selectedItem: MenuItem = navigationView.menu.findItem(R.id.what_listen_to)
        if (selectedItem.isChecked) {
            loadBooksList()
            toolbar.title = resources.getString(R.string.what_listen_to)
        }

        selectedItem = navigationView.menu.findItem(R.id.my_books)
        if (selectedItem.isChecked) {
            books_list_loaded = false
            loadMyBooksList()
            toolbar.title = resources.getString(R.string.my_books)
        }

        selectedItem = navigationView.menu.findItem(R.id.profile)
        if (selectedItem.isChecked) {
            books_list_loaded = false
            loadUserProfile()
            toolbar.title = resources.getString(R.string.profile)
        }

        // Forces onCreateOptionsMenu to re-run, picking up filter_set from updFilterInfo and the
        // current network state.
        invalidateOptionsMenu()
    }

    /**
     * Hides every tab-specific item first, then re-enables the ones for the checked tab, so items
     * from a previous tab never stay visible. clear_filter is not hidden here, so its default
     * visibility comes from the menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.basic_toolbar_menu, menu)
        // set hide status
        menu.findItem(R.id.profile_menu_settings).isVisible = false
        menu.findItem(R.id.profile_menu_edit).isVisible = false
        menu.findItem(R.id.profile_app_info).isVisible = false
        menu.findItem(R.id.filter_menu).isVisible = false
        menu.findItem(R.id.search_menu).isVisible = false

        val navigationView = findViewById<BottomNavigationView>(R.id.navigation)

        var selectedItem: MenuItem = navigationView.menu.findItem(R.id.profile)
        if (selectedItem.isChecked) {
            // set visible status
            menu.findItem(R.id.filter_menu).isVisible = false
            menu.findItem(R.id.search_menu).isVisible = false
            menu.findItem(R.id.profile_menu_settings).isVisible = true
            menu.findItem(R.id.profile_app_info).isVisible = true
        }

        selectedItem = navigationView.menu.findItem(R.id.what_listen_to)

        if (selectedItem.isChecked) {
            menu.findItem(R.id.profile_menu_settings).isVisible = false
            menu.findItem(R.id.profile_app_info).isVisible = false
            menu.findItem(R.id.profile_menu_edit).isVisible = false
            menu.findItem(R.id.filter_menu).isVisible = true
            // filter_set is refreshed in onResume by updFilterInfo, so the clear item reflects
            // filters saved in FilterBooksActivity after returning from it.
            if (filter_set) {
                menu.findItem(R.id.clear_filter).isVisible = true
            }

            // Search is offered only when NetworkConn.netStatus reports something other than
            // "unknown".
            if (NetworkConn.netStatus(this) != "unknown") {
                menu.findItem(R.id.search_menu).isVisible = true
            }
        }

        return true
    }

    /**
     * Each matching item opens its screen; all items still fall through to the superclass, so the
     * method returns its default result rather than true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.profile_menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        if (item.itemId == R.id.filter_menu) {
            startActivity(Intent(this, FilterBooksActivity::class.java))
        }
        if (item.itemId == R.id.clear_filter) {
            val sharedPreferences = getSharedPreferences("FilterBooks", MODE_PRIVATE)
            sharedPreferences.edit().clear().apply()
            // After wiping all saved filter values, a new BasicActivity is started on top so the
            // catalogue is rebuilt without filters.
            startActivity(Intent(this, BasicActivity::class.java))
        }
        if (item.itemId == R.id.search_menu) {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        if (item.itemId == R.id.profile_app_info) {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Mirrors onPause; the isConnected check makes the second disconnect a no-op when onPause
     * already ran.
     */
    override fun onStop() {
        super.onStop()
        updSeek("stop")
        if (mMediaBrowser.isConnected) {
            mMediaBrowser.disconnect()
        }
        if (this::mMediaController.isInitialized) {
            mMediaController.unregisterCallback(mControllerCallback)
        }
    }

    /**
     * Stops the seekbar loop in case it is still scheduled, so the handler stops re-posting after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        updSeek("stop")
    }

    /**
     * Disconnecting and unregistering the callback here means the controller is rebuilt in
     * onResume through onConnected, where the panel is also redrawn from the current playback
     * state.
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
    }

    /**
     * Both commands require mMediaController to exist, because the runnable reads it;
     * seekUpdHandlerState makes repeated "start" or "stop" calls harmless. Any other command
     * string does nothing.
     */
    private fun updSeek(command: String) {
        /*
         * Restart update seekbar handler in start or stop depend of mediaState
        */
        if (command == "start" && this::mMediaController.isInitialized && !seekUpdHandlerState) {
            mHandler.post(seekBarUpdateRunner)
            seekUpdHandlerState = true
        }
        if (command == "stop" && this::mMediaController.isInitialized && seekUpdHandlerState) {
            mHandler.removeCallbacks(seekBarUpdateRunner)
            seekUpdHandlerState = false
        }
    }

    /**
     * Sync jobs runner
     */
    private fun runJobs() {
        /**
         * Start Jobs GCM Tasks, for User Data synchronization
         */
        val syncIntent = Intent(applicationContext, SyncJobsReceiver::class.java)
        // A new receiver instance is created only to read its action constant; the broadcast is
        // explicit, addressed to SyncJobsReceiver.
        syncIntent.action = SyncJobsReceiver().ACTION_SYNC_USER_DATA
        applicationContext.sendBroadcast(syncIntent)

        /**
         * If not subscribed on Booklis
         * All Downloading Service must stop working
         */
        val billingOps = BillingOps(this)
        // Sync runs for everyone, but download jobs and the download service are only started for
        // subscribers.
        if (!billingOps.check()) {
            return
        }

        /**
         * Start Jobs GCM work for books downloading
         */
        val downloadIntent = Intent(applicationContext, DownloadJobReceiver::class.java)
        downloadIntent.action = DownloadJobReceiver().ACTION_DOWNLOAD_BOOKS
        applicationContext.sendBroadcast(downloadIntent)

        val sharedPreferences = getSharedPreferences("UserSettings", MODE_PRIVATE)
        // Defaults to true, so without a saved setting downloads wait for Wi-Fi.
        val onlyWifi = sharedPreferences.getBoolean("only_wifi_download", true)

        /**
         * Do not start Download Book Service without network connection
         * or if not Wifi connected, by user setting
         */
        if (!NetworkConn.isNetworkConnected(this)) {
                return
        }

        // Example: onlyWifi true on a mobile connection returns here, so the job broadcast has
        // already been sent but the service is not started; with onlyWifi false the check is
        // skipped.
        if (onlyWifi) {
            if (!NetworkConn.isWifi(this)) {
                return
            }
        }

        /**
         * If not all need downloads to downloading queue - set Start Download Service
         */
        val downloadJobService = DownloadBooksJobService()
        // The download service is started only when some queued book is still missing.
        if (!downloadJobService.checkIfAllBooksDownloaded(this)) {
            // From Android O, apps in the background may not call startService, so the foreground
            // variant is used; the started service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(Intent(applicationContext, DownloadBookServices::class.java))
            } else {
                startService(Intent(applicationContext, DownloadBookServices::class.java))
            }
        }
    }

    /**
     * Show a notice when only downloaded books are played
     */
    private fun playOnlyDownloadedBooks() {
        // The notice is shown or hidden on every resume so it follows changes made in settings;
        // the key defaults to false.
        val sharedPreferences = getSharedPreferences("UserSettings", MODE_PRIVATE)
        val onlyDownloaded = sharedPreferences.getBoolean("play_only_downloaded_books", false)
        var textView: TextView

        if (onlyDownloaded) {
            textView = findViewById(R.id.play_only_downloaded_books_text)
            textView.visibility = View.VISIBLE
        }
        if (!onlyDownloaded) {
            textView = findViewById(R.id.play_only_downloaded_books_text)
            textView.visibility = View.GONE
        }
    }

    /**
     * Resets filter_set and sets it only if any of the three saved filter strings is non-empty.
     * Example: genres null, authors "", readers "x" gives lengths 0, 0, 1, so the flag becomes
     * true.
     */
    private fun updFilterInfo() {
        filter_set = false
        val sharedPreferences = getSharedPreferences("FilterBooks", MODE_PRIVATE)
        val genres = sharedPreferences.getString("genres_sort", null)
        val authors = sharedPreferences.getString("authors_sort", null)
        val readers = sharedPreferences.getString("readers_sort", null)

        if ((authors?.length ?: 0) > 0 ||
                (genres?.length ?: 0) > 0 ||
                (readers?.length ?: 0) > 0) {
            filter_set = true
        }
    }

    /**
     * Subscribe message for not subscribed users, shown at most once in 3 days; [retry] allows
     * one more attempt after a failure.
     */
    private fun showSubscribeMessage(retry: Boolean = true) {
        // "none" marks that the dialog was never shown, in which case showFlag stays true and the
        // dialog opens at once.
        val sharedPref = getSharedPreferences("UserSettings", MODE_PRIVATE)
        val lastShowDateTime = sharedPref.getString("subs-message-show", "none")
        val date = DateTime.now(DateTimeZone.UTC)
        var showFlag = true
        if (lastShowDateTime != "none") {
            // The current UTC time is formatted and re-parsed with the same formatter as the
            // stored value, so both sides drop milliseconds and are read the same way before being
            // compared.
            val now = fmt.parseDateTime(date.toString(fmt))
            val nowTs = now.millis / 1000
            val lastDateTs = fmt.parseDateTime(lastShowDateTime).millis / 1000
            // Three days in seconds: 3 × 24 × 3600 = 259200.
            val threeDays = 259200
            // Example: shown three days minus one hour ago gives a difference of 255600 seconds,
            // below 259200, so nothing is shown; at exactly three days the difference equals
            // 259200 and the dialog appears.
            showFlag = nowTs - lastDateTs >= threeDays
        }

        // The web view needs the network to load its content, so without a connection nothing is
        // shown and no timestamp is stored, leaving the next call free to try again.
        if (NetworkConn.isNetworkConnected(this) && showFlag) {
            try {
                val inflater = LayoutInflater.from(this)
                val view = inflater.inflate(R.layout.subsribe_webview_message, null)
                val wv = view as WebView
                val locale = Locale.getDefault()
                // The page is chosen by the device locale's three-letter ISO language code.
                wv.loadUrl("https://audiobooks.example/api/v1/message/subscribe/${locale.isO3Language}")
                val dialog = MaterialDialog.Builder(this)
                        .customView(wv, false)
                        .positiveText(getString(R.string.profile_subscriptions))
                        .negativeText(getString(R.string.no))
                        .onPositive { _, _ ->
                            startActivity(Intent(this, SubscribeActivity::class.java))
                        }
                dialog.show()

                // The timestamp is saved once the dialog is shown, whatever button the user picks,
                // which starts the three-day wait.
                sharedPref.edit().putString("subs-message-show", date.toString(fmt)).apply()
            } catch (e: IllegalArgumentException) {
                // An IllegalArgumentException while building or showing the dialog causes the
                // whole method to run again from the start, once.
                if (retry) {
                    showSubscribeMessage(false)
                }
            }
        }
    }

    /**
     * Get GCM token and send it to the server
     */
    private fun getGCMtoken() {
        // Token retrieval is asynchronous; the listener is called later, and nothing is sent if
        // the task fails or gives no result.
        val instanceId = FirebaseInstanceId.getInstance()

        instanceId.getInstanceId().addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return
                }

                if (task.result != null) {
                    val fcm_token = task.result!!.token
                    if (NetworkConn.isNetworkConnected(this@BasicActivity)) {
                        // The network call is moved off the main thread with Anko's doAsync; the
                        // install uuid defaults to an empty string when not stored.
                        doAsync {
                            val userApi = UserApi(this@BasicActivity)
                            val uuid = getSharedPreferences("UserSettings", MODE_PRIVATE).getString("install_uuid", "")
                            userApi.sendGCMKey(uuid, fcm_token)
                        }
                    }
                }
            }
        })
    }

    /**
     * Reschedules itself every 200 ms whether or not anything is playing; only updSeek's
     * removeCallbacks ends the loop. It redraws the seekbar only in STATE_PLAYING, so a paused
     * position stays as last drawn.
     */
    inner class BigPlayerSeekBar : Runnable {
        override fun run() {
            if (this@BasicActivity::mMediaController.isInitialized) {
                if (mMediaController.playbackState != null) {
                    if (mMediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                        playerBuilder.updSeekBar(mMediaController.metadata, slidePanel, mMediaController.playbackState.position)
                    }
                }
            }
            //repeat every 200ms
            mHandler.postDelayed(this, 200)
        }
    }

    /**
     * One-time cleanup guarded by "old_books_moved"; the flag is written at the end even when the
     * version check skips the cleanup, so it never runs again.
     */
    private fun moveBooks() {
        val sharedPreferences = getSharedPreferences("AppStates", MODE_PRIVATE)
        val oldDirMoved = sharedPreferences.getBoolean("old_books_moved", false)
        if (oldDirMoved) {
            return
        }

        // set last play book to 0
        // remove all books from downloaded books and delete their old files
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // Resets the last played book, clears the downloaded-books record, and deletes each queued
        // book's folder under filesDir, named after its id.
        if (packageInfo.versionCode <= 48) {
            val sharedPref = getSharedPreferences("UserSettings", MODE_PRIVATE)
            sharedPref.edit().putLong("last_listen_book", 0).apply()

            val dBooks = getSharedPreferences("DownloadedBooks", MODE_PRIVATE)
            dBooks.edit().clear().apply()

            val booksToDownload = BooksBDHelper(this).readToDownload()
            if (booksToDownload.size > 0) {
                for (book in booksToDownload) {
                    val file = File(filesDir.toString() + "/" + book.id)
                    if (file.exists()) {
                        file.deleteRecursively()
                    }
                }
            }
        }
        sharedPreferences.edit().putBoolean("old_books_moved", true).apply()
    }

    /**
     * MAIN MediaControllerCompatCallback for build player
     */
    inner class mMediaControllerCompatCallback : MediaControllerCompat.Callback() {
        /**
         * Maps service playback states onto the panel: playing starts the seekbar loop, stopped
         * and paused halt it before updating the panel, and skipping only resets PlayerBuilder's
         * played state. Other states are ignored.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                playerBuilder.actionPlay(
                        this@BasicActivity,
                        slidePanel,
                        mMediaController
                )
                updSeek("start")
            }
            if (state.state == PlaybackStateCompat.STATE_STOPPED) {
                updSeek("stop")
                playerBuilder.actionStop(this@BasicActivity, slidePanel, mMediaController)
            }
            if (state.state == PlaybackStateCompat.STATE_PAUSED) {
                updSeek("stop")
                playerBuilder.actionPause(this@BasicActivity, slidePanel, mMediaController)
            }
            if (state.state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
                    || state.state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                playerBuilder.resetPlayed()
            }
        }
    }

    /**
     * MAIN MediaBrowserCompat ConnectionCallback for build player callbacks
     */
    inner class mConnectionCallbacks : MediaBrowserCompat.ConnectionCallback() {
        /**
         * Create media player controller for the connected session
         */
        override fun onConnected() {
            super.onConnected()
            // A new controller is built from the session token on every connection and gets the
            // activity's one callback, which first leaves the controller it was on.
            if (this@BasicActivity::mMediaController.isInitialized) {
                mMediaController.unregisterCallback(mControllerCallback)
            }
            val mediaController = MediaControllerCompat(this@BasicActivity, mMediaBrowser.sessionToken)
            mediaController.registerCallback(mControllerCallback)
            // Registering the controller with the activity lets the system route media buttons and
            // volume keys to this session.
            MediaControllerCompat.setMediaController(this@BasicActivity, mediaController)

            /**
             * Main MediaController for player
             */
            mMediaController = mediaController

            // The panel is redrawn for a session that was already playing when the activity
            // connected; the extra false argument is passed only on this path and not from the
            // state callback.
            if (mMediaController.playbackState != null) {
                if (mMediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                    playerBuilder.actionPlay(
                            this@BasicActivity,
                            slidePanel,
                            mMediaController,
                            false
                    )
                }
            }

            if (mMediaController.playbackState != null) {
                if (mMediaController.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                    // For a paused session, the service is first asked to refresh its position,
                    // then the panel is drawn as playing and switched to paused, and the seekbar
                    // is set from the position known at that moment.
                    mMediaController.sendCommand("UPD_POSITION", null, null)
                    playerBuilder.actionPlay(
                            this@BasicActivity,
                            slidePanel,
                            mMediaController,
                            false
                    )
                    playerBuilder.actionPause(this@BasicActivity, slidePanel, mMediaController)
                    /* Update seekBar when activity change */
                    playerBuilder.updSeekBar(
                            mMediaController.metadata,
                            slidePanel,
                            mMediaController.playbackState.position
                    )
                }
            }

            // A session stopped while the screen was paused, with no callback registered, hides
            // the panel.
            if (mMediaController.playbackState != null) {
                if (mMediaController.playbackState.state == PlaybackStateCompat.STATE_STOPPED) {
                    playerBuilder.actionStop(this@BasicActivity, slidePanel, mMediaController)
                }
            }

            /**
             * Set user settings in player on start
             */
            mMediaController.sendCommand("UPD_USER_SETTINGS", null, null)

            // Sent only on the first connection of this activity instance, so returning from
            // another screen does not restart the last book.
            if (coldStart) {
                /**
                 * Play last listen book after start app if it was last time playing
                 */
                mMediaController.sendCommand("START_LAST_BOOK_PLAY", null, null)
                coldStart = false
            }
        }

        /**
         * Retries at once after a failed connection; with no delay or limit, it keeps retrying for
         * as long as connections fail.
         */
        override fun onConnectionFailed() {
            super.onConnectionFailed()
            mMediaBrowser.connect()
        }

        /**
         * After the service's session goes away, the browser is reset by disconnecting and then
         * connecting again, which runs onConnected to build a fresh controller.
         */
        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
            mMediaBrowser.disconnect()
            mMediaBrowser.connect()
        }
    }
}
