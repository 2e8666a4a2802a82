/*
 * Shows three switches for automatic playback behaviour and keeps each one in step with a boolean
 * in the UserSettings preferences. onCreate first reads the stored values into the fields, then
 * calls a helper for each switch. Each helper sets the switch's starting state from its field and
 * attaches a listener on its checked state that writes the new state back and shows a short
 * confirmation toast. The fields are read only during setup, and later changes write straight to
 * preferences without updating them.
 */
package com.daldadex.booklis.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Switch
import android.widget.Toast

import com.daldadex.booklis.R

class AutoactionsSettingsActivity : AppCompatActivity() {


    /**
     * Starting switch states, replaced in onCreate by the stored values; these initial values
     * match the getBoolean defaults used there.
     */
    private var muffleWhenNotif = true
    private var autoPlayA2DP = false
    private var autoPlayHeadset = false

    private lateinit var toolbar : Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_autoactions_settings)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Must run before the helper calls below, which read these fields to set each switch's
        // first position. The key is spelled exactly as stored, and muffleWhenNotif writes the
        // same string.
        muffleWhenNotif = getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).getBoolean("miffle_sound_when_notif", true)
        autoPlayA2DP = getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).getBoolean("auto_play_a2dp", false)
        autoPlayHeadset = getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).getBoolean("auto_play_headset", false)


        muffleWhenNotif()
        autoPlayA2DP()
        autoPlayHeadset()

    }

    /**
     * Makes the toolbar's up arrow act like Back; returning true tells the framework that
     * navigation was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    private fun autoPlayA2DP() {
        val autoPlayA2DPBtn = findViewById<Switch>(R.id.autoPlayA2DP)

        // The saved state is restored before the listener is set, so it causes no write and no
        // toast.
        autoPlayA2DPBtn.isChecked = autoPlayA2DP

        // By the time the listener runs, the switch has already toggled, so isChecked is the value
        // the user just chose; apply saves it asynchronously.
        autoPlayA2DPBtn.setOnCheckedChangeListener { _, _ ->
            if ( autoPlayA2DPBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("auto_play_a2dp", true).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if ( !autoPlayA2DPBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("auto_play_a2dp", false).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun autoPlayHeadset() {
        val autoPlayHeadsetBtn = findViewById<Switch>(R.id.autoHeadphones)

        autoPlayHeadsetBtn.isChecked = autoPlayHeadset

        // Same pattern as autoPlayA2DP, stored under auto_play_headset with a default of false.
        autoPlayHeadsetBtn.setOnCheckedChangeListener { _, _ ->
            if ( autoPlayHeadsetBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("auto_play_headset", true).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if ( !autoPlayHeadsetBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("auto_play_headset", false).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun muffleWhenNotif() {
        val muffleWhenNotifBtn = findViewById<Switch>(R.id.muffleWhenNotif)

        muffleWhenNotifBtn.isChecked = muffleWhenNotif

        // Same pattern under the miffle_sound_when_notif key, except that this one defaults to
        // true, so muffling stays on until the user turns it off.
        muffleWhenNotifBtn.setOnCheckedChangeListener { _, _ ->
            if ( muffleWhenNotifBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("miffle_sound_when_notif", true).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
            if ( !muffleWhenNotifBtn.isChecked ) {
                getSharedPreferences("UserSettings", AppCompatActivity.MODE_PRIVATE).edit().putBoolean("miffle_sound_when_notif", false).apply()
                Toast.makeText(this@AutoactionsSettingsActivity, resources.getString(R.string.updated_message), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
