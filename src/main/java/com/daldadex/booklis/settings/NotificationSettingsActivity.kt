/*
 * Lets the user turn push and email notifications on or off, keeping each choice in the private
 * "UserSettings" preferences and on the server. On create, the stored flags (default true) and the
 * stored install id are read and used to preset two switches. Each tap sends the switch's new
 * value, "1" or "0", through UserApi on a background thread. Back on the UI thread, a success
 * stores that value, while a failure restores the previous value in both preferences and switch
 * and shows a connection-error toast.
 */
package com.daldadex.booklis.settings

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Switch
import android.widget.Toast

import com.daldadex.booklis.R
import com.daldadex.booklis.api.UserApi

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NotificationSettingsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var pushNotif: Switch
    private lateinit var emailNotif: Switch
    /**
     * Both flags start as true to match the preference default, and onCreate replaces them before
     * either switch is set up.
     */
    private var pushNotifState = true
    private var emailNotifState = true
    /**
     * Install id from preferences, empty when none is stored; only the push request sends it.
     */
    private var uuid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The up arrow shown here is handled by onSupportNavigateUp.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        pushNotif = findViewById(R.id.pushNotif)
        emailNotif = findViewById(R.id.emailNotif)
        pushNotifState = (getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("push_notifications", true))
        emailNotifState = (getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("email_notifications", true))
        uuid = (getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("install_uuid", ""))
        // Must run after the preference reads, since both methods copy the loaded state into the
        // switches before attaching listeners.
        pushStateProcessing()
        emailStateProcessing()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like the back key and closes this screen; returning true marks the
        // event as handled.
        onBackPressed()
        return true
    }

    private fun pushStateProcessing() {
        pushNotif.isChecked = pushNotifState
        // When the click listener runs, the switch has already toggled, so isChecked holds the
        // value the user asked for. Only one of the two branches below runs per tap, because
        // isChecked changes again only later, inside uiThread.
        pushNotif.setOnClickListener {
            if (pushNotif.isChecked) {
                doAsync {
                    // doAsync keeps this network call off the main thread; a true result means the
                    // server accepted the change.
                    val remoteState = UserApi(this@NotificationSettingsActivity).setPushNotif(uuid, "1")
                    uiThread {
                        // Local Switch State Update
                        if (remoteState) getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", true).apply()
                        // Fail Processing
                        if (!remoteState) {
                            // Rollback: the switch was off before this tap, so both the stored
                            // flag and the switch return to false. Setting isChecked in code does
                            // not fire the click listener, so no new request is sent.
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", false).apply()
                            pushNotif.isChecked = false
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
            if (!pushNotif.isChecked) {
                doAsync {
                    // Same round trip with "0" for switching off; on failure the switch and flag
                    // go back to true.
                    val remoteState = UserApi(this@NotificationSettingsActivity).setPushNotif(uuid, "0")
                    uiThread {
                        // Local Switch State Update
                        if (remoteState) getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", false).apply()
                        // Fail Processing
                        if (!remoteState) {
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("push_notifications", true).apply()
                            pushNotif.isChecked = true
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
        }
    }

    private fun emailStateProcessing() {
        emailNotif.isChecked = emailNotifState
        // Follows the push switch's flow, except the request carries only the "1"/"0" value and no
        // install id.
        emailNotif.setOnClickListener {
            if (emailNotif.isChecked) {
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setEmailNotif("1")
                    uiThread {
                        // Local Switch State Update
                        if (remoteState) getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", true).apply()
                        // Fail Processing
                        if (!remoteState) {
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", false).apply()
                            emailNotif.isChecked = false
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
            if (!emailNotif.isChecked) {
                doAsync {
                    val remoteState = UserApi(this@NotificationSettingsActivity).setEmailNotif("0")
                    uiThread {
                        // Local Switch State Update
                        if (remoteState) getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", false).apply()
                        // Fail Processing
                        if (!remoteState) {
                            getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putBoolean("email_notifications", true).apply()
                            emailNotif.isChecked = true
                            val toast = Toast.makeText(this@NotificationSettingsActivity, R.string.connection_error, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    }
                }
            }
        }
    }
}
