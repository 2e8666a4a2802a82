/*
 * Lets the user pick playback quality for Wi-Fi and mobile, download quality, and two download
 * switches, all stored in the "UserSettings" shared preferences. onCreate reads the five stored
 * values once into fields, then each processing method finds its views, attaches click handlers
 * that write the new value straight back to preferences, and highlights or checks the control
 * matching the stored value. The download-quality group and both switches are hidden, with no
 * listeners attached, when BillingOps(this).check() returns false. Toggling the Wi-Fi-only
 * download switch also broadcasts to DownloadJobReceiver so download work is started again under
 * the new rule. The switches listen to their checked state, so a drag of the thumb saves too.
 */
package com.daldadex.booklis.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.daldadex.booklis.R
import com.daldadex.booklis.receivers.DownloadJobReceiver
import com.daldadex.booklis.utils.BillingOps

class ConnectionSettingsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    /**
     * Snapshot of the stored Wi-Fi playback quality, used only to pick the initially highlighted
     * button; click handlers write preferences but never update this field, so it goes stale after
     * the first click.
     */
    private lateinit var online_wifi_quality: String
    private lateinit var online_mobile_quality: String
    /**
     * Like the two fields above, holds one of the literal strings "low", "medium" or "hight", with
     * that spelling, because the processing methods compare against exactly those values.
     */
    private lateinit var download_quality: String
    /**
     * Initial value matches the getBoolean default in onCreate, so the field reads true whether or
     * not the key was ever saved.
     */
    private var only_wifi_download: Boolean = true
    private var play_only_downloaded_books: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection_settings)
        this.toolbar = findViewById(R.id.toolbar)
        // The "medium" default means a user who never chose a quality sees the medium button
        // highlighted.
        this.online_wifi_quality = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("online_wifi_quality", "medium")
        this.online_mobile_quality = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("online_mobile_quality", "medium")
        this.download_quality= this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("download_quality", "medium")
        this.only_wifi_download = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("only_wifi_download", true)
        this.play_only_downloaded_books = this.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("play_only_downloaded_books", false)
        // The toolbar must be installed as the action bar before the two calls below, because
        // supportActionBar is otherwise null and the !! would throw.
        setSupportActionBar(this.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // These setup calls must run after the preference reads above, since each one uses the
        // loaded fields to choose its initial selection or checked state.
        processingWifiPlaying()
        processingMobilePlaying()
        processingDownloadQuality()
        processingOnlyWifiDownload()
        processingPlayOnlyDownloadedBooks()
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button, and returning true marks the
     * navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Styles a quality button as chosen; each click handler pairs one call of this with
     * setBtnUnselected on the other two buttons, so exactly one button per group looks selected
     * afterwards.
     */
    private fun setBtnSelected(btn: android.widget.Button) {
        btn.setTextColor(resources.getColor(R.color.colorWhite))
        btn.background = resources.getDrawable(R.drawable.settings_button_background_selected)
    }

    private fun setBtnUnselected(btn: android.widget.Button) {
        btn.setTextColor(resources.getColor(R.color.btn_gray_text))
        btn.background = resources.getDrawable(R.drawable.settings_button_background)
    }

    private fun processingPlayOnlyDownloadedBooks() {
        val playOnlyDownloadedBooks = this.findViewById<Switch>(R.id.play_only_downloaded_books)
        // When the check is false the switch disappears and no listener is attached, so the stored
        // value cannot change from this screen and still holds whatever was saved before.
        if (!BillingOps(this).check()){
            playOnlyDownloadedBooks.visibility = View.GONE
        } else {
            // Restored before the listener is set, so restoring the state writes nothing; only true
            // is applied, and false leaves the layout's own initial state.
            if (this.play_only_downloaded_books) {
                playOnlyDownloadedBooks.isChecked = true
            }

            // The listener runs on every change of the checked state, a tap or a drag of the
            // thumb, and stores the new state, for example checking an unchecked switch saves true.
            playOnlyDownloadedBooks.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
                    if (playOnlyDownloadedBooks.isChecked) {
                        this@ConnectionSettingsActivity.getSharedPreferences(
                            "UserSettings",
                            Context.MODE_PRIVATE
                        ).edit()
                            .putBoolean("play_only_downloaded_books", true).apply()
                    } else {
                        this@ConnectionSettingsActivity.getSharedPreferences(
                            "UserSettings",
                            Context.MODE_PRIVATE
                        ).edit()
                            .putBoolean("play_only_downloaded_books", false).apply()
                    }

                }
            })
        }

    }

    private fun processingOnlyWifiDownload() {
        val onlyWifiDownload = this.findViewById<Switch>(R.id.only_wifi_download)

        // Same gate as the switch above: with a false check the control is hidden and downloads
        // keep the previously stored Wi-Fi-only rule.
        if (!BillingOps(this).check()){
            onlyWifiDownload.visibility = View.GONE
        } else {
            if (this.only_wifi_download) {
                onlyWifiDownload.isChecked = true
            }

            onlyWifiDownload.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
                    if (onlyWifiDownload.isChecked) {
                        this@ConnectionSettingsActivity.getSharedPreferences(
                            "UserSettings",
                            Context.MODE_PRIVATE
                        ).edit()
                            .putBoolean("only_wifi_download", true).apply()
                    } else {
                        this@ConnectionSettingsActivity.getSharedPreferences(
                            "UserSettings",
                            Context.MODE_PRIVATE
                        ).edit()
                            .putBoolean("only_wifi_download", false).apply()
                    }
                    // Runs after either branch's write, so the broadcast goes out whether the
                    // switch was turned on or off; apply() updates the in-memory preferences at
                    // once, so anything reading them in the same process afterwards sees the new
                    // value.
                    this@ConnectionSettingsActivity.reRunJobs()
                }
            })
        }

    }

    /**
     * Unlike the download settings, the Wi-Fi playback group is never hidden by the billing check.
     */
    private fun processingWifiPlaying() {
        val wifiPlayingHight = findViewById<android.widget.Button>(R.id.settings_wifi_playing_quality_hight)
        val wifiPlayingMedium = findViewById<android.widget.Button>(R.id.settings_wifi_playing_quality_medium)
        val wifiPlayingLow = findViewById<android.widget.Button>(R.id.settings_wifi_playing_quality_low)

        wifiPlayingHight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(wifiPlayingHight)
                setBtnUnselected(wifiPlayingLow)
                setBtnUnselected(wifiPlayingMedium)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_wifi_quality", "hight").apply()
                // Confirms every click, even when the already-selected button is tapped again and
                // the same value is rewritten.
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        wifiPlayingMedium.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(wifiPlayingMedium)
                setBtnUnselected(wifiPlayingLow)
                setBtnUnselected(wifiPlayingHight)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_wifi_quality", "medium").apply()
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        wifiPlayingLow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(wifiPlayingLow)
                setBtnUnselected(wifiPlayingMedium)
                setBtnUnselected(wifiPlayingHight)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_wifi_quality", "low").apply()
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // Only one of these three comparisons can match; a stored string outside the three values
        // leaves every button unselected.
        if (this.online_wifi_quality == "low") {
            setBtnSelected(wifiPlayingLow)
        }

        if (this.online_wifi_quality == "medium") {
            setBtnSelected(wifiPlayingMedium)
        }

        if (this.online_wifi_quality == "hight") {
            setBtnSelected(wifiPlayingHight)
        }
    }

    /**
     * Download quality uses the same three-button pattern as the playback groups but stores under
     * "download_quality" and is entirely gated by the billing check.
     */
    private fun processingDownloadQuality() {
        val downloadQHight = findViewById<android.widget.Button>(R.id.downloads_quality_hight)
        val downloadQMedium = findViewById<android.widget.Button>(R.id.downloads_quality_medium)
        val downloadQLow = findViewById<android.widget.Button>(R.id.downloads_quality_low)
        val downloadQText = findViewById<TextView>(R.id.downloads_quality_text)

        // Hides the heading text as well as the three buttons, so nothing of the section remains
        // visible when the check is false.
        if (!BillingOps(this).check()){
            downloadQText.visibility = View.GONE
            downloadQHight.visibility = View.GONE
            downloadQMedium.visibility = View.GONE
            downloadQLow.visibility = View.GONE
        } else {
            downloadQHight.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setBtnSelected(downloadQHight)
                    setBtnUnselected(downloadQMedium)
                    setBtnUnselected(downloadQLow)
                    this@ConnectionSettingsActivity.getSharedPreferences(
                        "UserSettings",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putString("download_quality", "hight").apply()
                    Toast.makeText(
                        this@ConnectionSettingsActivity,
                        getString(R.string.updated_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

            downloadQMedium.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setBtnSelected(downloadQMedium)
                    setBtnUnselected(downloadQHight)
                    setBtnUnselected(downloadQLow)
                    this@ConnectionSettingsActivity.getSharedPreferences(
                        "UserSettings",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putString("download_quality", "medium").apply()
                    Toast.makeText(
                        this@ConnectionSettingsActivity,
                        getString(R.string.updated_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

            downloadQLow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    setBtnSelected(downloadQLow)
                    setBtnUnselected(downloadQHight)
                    setBtnUnselected(downloadQMedium)
                    this@ConnectionSettingsActivity.getSharedPreferences(
                        "UserSettings",
                        Context.MODE_PRIVATE
                    ).edit()
                        .putString("download_quality", "low").apply()
                    Toast.makeText(
                        this@ConnectionSettingsActivity,
                        getString(R.string.updated_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

            // Restores the highlight from the snapshot taken in onCreate, for example a stored
            // "low" leaves only downloadQLow styled as selected while the others keep their layout
            // styling.
            if (this.download_quality == "hight") {
                setBtnSelected(downloadQHight)
            }
            if (this.download_quality == "medium") {
                setBtnSelected(downloadQMedium)
            }
            if (this.download_quality == "low") {
                setBtnSelected(downloadQLow)
            }
        }

    }

    /**
     * Mirrors processingWifiPlaying exactly, but writes and reads the "online_mobile_quality" key
     * and its own set of buttons.
     */
    private fun processingMobilePlaying() {
        val mobilePlayingHight = findViewById<android.widget.Button>(R.id.settings_mobile_playing_quality_hight)
        val mobilePlayingMedium = findViewById<android.widget.Button>(R.id.settings_mobile_playing_quality_medium)
        val mobilePlayingLow = findViewById<android.widget.Button>(R.id.settings_mobile_playing_quality_low)

        mobilePlayingHight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(mobilePlayingHight)
                setBtnUnselected(mobilePlayingLow)
                setBtnUnselected(mobilePlayingMedium)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_mobile_quality", "hight").apply()
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        mobilePlayingMedium.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(mobilePlayingMedium)
                setBtnUnselected(mobilePlayingLow)
                setBtnUnselected(mobilePlayingHight)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_mobile_quality", "medium").apply()
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        mobilePlayingLow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                setBtnSelected(mobilePlayingLow)
                setBtnUnselected(mobilePlayingHight)
                setBtnUnselected(mobilePlayingMedium)
                this@ConnectionSettingsActivity.getSharedPreferences(
                    "UserSettings",
                    Context.MODE_PRIVATE
                ).edit()
                    .putString("online_mobile_quality", "low").apply()
                Toast.makeText(
                    this@ConnectionSettingsActivity,
                    resources.getString(R.string.updated_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // Reads the field loaded in onCreate, so a value changed by a click in this same session
        // is not reflected here; this only runs once during setup anyway.
        if (this.online_mobile_quality == "low") {
            setBtnSelected(mobilePlayingLow)
        }
        if (this.online_mobile_quality == "medium") {
            setBtnSelected(mobilePlayingMedium)
        }
        if (this.online_mobile_quality == "hight") {
            setBtnSelected(mobilePlayingHight)
        }
    }

    /**
     * Sends an explicit broadcast to DownloadJobReceiver asking it to process book downloads
     * again, used after the Wi-Fi-only rule changes.
     */
    private fun reRunJobs() {
        val intent: Intent = Intent(
            applicationContext,
            DownloadJobReceiver::class.java
        )

        // ACTION_DOWNLOAD_BOOKS is read from a throwaway receiver instance because it is accessed
        // as an instance property rather than a companion constant.
        intent.action = DownloadJobReceiver().ACTION_DOWNLOAD_BOOKS
        // Sending through the application context targets the receiver class directly, so delivery
        // does not depend on this activity staying alive.
        applicationContext.sendBroadcast(intent)
    }
}
