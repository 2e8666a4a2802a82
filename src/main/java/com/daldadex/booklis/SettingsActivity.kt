/*
 * Provides a settings hub. Each of five rows in the layout opens its own settings activity, and
 * the toolbar's up arrow simply goes back.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout

import com.daldadex.booklis.settings.AutoactionsSettingsActivity
import com.daldadex.booklis.settings.ConnectionSettingsActivity
import com.daldadex.booklis.settings.NotificationSettingsActivity
import com.daldadex.booklis.settings.PlayerSettingsActivity
import com.daldadex.booklis.settings.StorageSettingsActivity

class SettingsActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // supportActionBar is not null because setSupportActionBar ran on the line before, and
        // these calls show the up arrow that onSupportNavigateUp handles.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Each row starts its activity on top of this one, so going back from a sub-screen returns
        // here.
        findViewById<LinearLayout>(R.id.connectionsAndQuality).setOnClickListener {
            startActivity(Intent(this, ConnectionSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.autoOps).setOnClickListener {
            startActivity(Intent(this, AutoactionsSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.playerSettings).setOnClickListener {
            startActivity(Intent(this, PlayerSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.storageSettings).setOnClickListener {
            startActivity(Intent(this, StorageSettingsActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.notifySettings).setOnClickListener {
            startActivity(Intent(this, NotificationSettingsActivity::class.java))
        }
    }

    /**
     * Treats the up arrow as back, returning to whatever screen opened settings, and returns true
     * to mark the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
