/*
 * Shows and edits four player settings stored in the "UserSettings" preferences file: whether to
 * show the last playable book, swipeable player notification, default playback speed and
 * fast-rewind time. onCreate first reads every value into a field and then calls one setup method
 * per setting. Each setup method fills its widget from the field and attaches a listener that
 * writes the new value back with apply() and shows a confirmation toast.
 */
package com.daldadex.booklis.settings

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.R

class PlayerSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Same default as the getInt fallback in onCreate, so the field holds the same value whether
     * or not anything is stored.
     */
    private var fastRewindTime: Int = 10
    private var lastPlayableBook: Boolean = false
    private var swipePlayerNotifi: Boolean = false
    /**
     * Playback speed multiplier; the seek bar shows it as progress (speed - 0.5) * 100, so the
     * default 1f appears as progress 50.
     */
    private var playedSteep: Float = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_settings)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // All four reads must happen before the setup calls below, because each setup method sets
        // up its widget from these fields rather than from preferences.
        lastPlayableBook = getSharedPreferences(
            "UserSettings",
            Context.MODE_PRIVATE
        ).getBoolean("show_last_playable_book", false)
        swipePlayerNotifi = getSharedPreferences(
            "UserSettings",
            Context.MODE_PRIVATE
        ).getBoolean("swipe_player_notifi", false)
        playedSteep = getSharedPreferences(
            "UserSettings",
            Context.MODE_PRIVATE
        ).getFloat("played_speed", 1f)
        fastRewindTime = getSharedPreferences(
            "UserSettings",
            Context.MODE_PRIVATE
        ).getInt("fast_rewind", 10)

        lastPlayableBook()
        swipePlayerNotifi()
        playedSpeed()
        fastRewind()
    }

    /**
     * Makes the toolbar's up arrow act like the back button; returning true marks the navigation
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun fastRewind() {
        val fastRewindText = findViewById<TextView>(R.id.fastRewindText)
        fastRewindText.text = "$fastRewindTime secs"

        val fastRewind = findViewById<LinearLayout>(R.id.fastRewind)
        fastRewind.setOnClickListener {
            val fastRewindSett = MaterialDialog
                .Builder(this)
                .title(R.string.sett_fast_rewind_title)
            // Each item must be a number followed by " secs", such as "15 secs", because the
            // callback strips that suffix and calls toInt(), which throws NumberFormatException on
            // any other text.
            val ff = resources.getStringArray(R.array.ff_time).toMutableList()
            fastRewindSett.items(ff)
                .itemsCallback { dialog, itemView, position, text ->
                    getSharedPreferences(
                        "UserSettings",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putInt(
                            "fast_rewind",
                            text.toString().replace(" secs", "").toInt()
                        )
                        .apply()
                    // Shows the chosen item text directly, so the label keeps the same "N secs"
                    // form that was used when it was first drawn.
                    fastRewindText.text = text
                    Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
                }
                .negativeText(R.string.negative_choise_text)
                .show()
        }
    }

    private fun lastPlayableBook() {
        val lastPlayableBookBtn = findViewById<Switch>(R.id.lastPlayableBook)
        lastPlayableBookBtn.isChecked = lastPlayableBook

        // The listener runs after each change of the checked state (a tap or a drag), so isChecked
        // is already the new state and the stored boolean always mirrors what the user sees.
        lastPlayableBookBtn.setOnCheckedChangeListener { _, _ ->
            if (lastPlayableBookBtn.isChecked) {
                getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit().putBoolean("show_last_playable_book", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!lastPlayableBookBtn.isChecked) {
                getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit().putBoolean("show_last_playable_book", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun swipePlayerNotifi() {
        val swipePlayerNotifiBtn = findViewById<Switch>(R.id.swipePlayerNotifi)
        swipePlayerNotifiBtn.isChecked = swipePlayerNotifi

        // Same write-back rule as the last-playable-book switch, using the "swipe_player_notifi"
        // key.
        swipePlayerNotifiBtn.setOnCheckedChangeListener { _, _ ->
            if (swipePlayerNotifiBtn.isChecked) {
                getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit().putBoolean("swipe_player_notifi", true).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if (!swipePlayerNotifiBtn.isChecked) {
                getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putBoolean("swipe_player_notifi", false).apply()
                Toast.makeText(this, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun playedSpeed() {
        val seekbar = findViewById<SeekBar>(R.id.defaultPlayerSpeedSeekbar)
        val speedText = findViewById<TextView>(R.id.defaultPlayerSpeedText)
        speedText.text = getString(R.string.default_player_speed) + ":  " + playedSteep.toString() + "x"
        seekbar.incrementProgressBy(10)
        // Reverse of the mapping in onProgressChanged, for example 1.5f gives (1.5 - 0.5) * 100 =
        // progress 100.
        seekbar.progress = ((playedSteep - 0.5f) * 100).toInt()
        seekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress is snapped to steps of 10 and mapped to a speed starting at 0.5x
                    val value = (progress/10 * 10 / 100f) + 0.5f
                    getSharedPreferences(
                        "UserSettings",
                        Context.MODE_PRIVATE
                    ).edit().putFloat("played_speed", value).apply()
                    speedText.text = this@PlayerSettingsActivity.getString(R.string.default_player_speed) + ": " + value.toString() + "x"
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // The toast is shown once, when the drag ends, even though the value is saved on every
            // user-driven progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Toast.makeText(this@PlayerSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
