/*
 * Shows a confirmation screen whose image, toolbar title and message are chosen by the "type"
 * intent extra, either "register" or "forgot_password". Its button opens LoginActivity and closes
 * this screen, and the toolbar's up arrow acts as a back press.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class ResetEmailSendedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_email_sended)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        val toLoginBtn: Button = findViewById(R.id.toLoginBtn)

        val imgAct: ImageView = findViewById(R.id.imgAct)

        val basicText: TextView = findViewById(R.id.basicText)

        // The nullable String equals extension is used here, so a missing extra matches neither
        // branch and the layout's default content stays.
        if (intent.getStringExtra("type").equals("register")) {
            imgAct.setImageResource(R.drawable.ic_register_image)
            toolbar.setTitle(R.string.registration)
            basicText.text = getString(R.string.password_sended_on_email)
        }

        if (intent.getStringExtra("type").equals("forgot_password")) {
            imgAct.setImageResource(R.drawable.ic_reset_email_sended)
            toolbar.setTitle(R.string.forgot_password)
            basicText.text = getString(R.string.reset_email_sended_message)
        }

        // Calling finish keeps this screen out of the back stack behind the login screen.
        toLoginBtn.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // The action bar exists only after this call, so the supportActionBar calls below must
        // follow it.
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
