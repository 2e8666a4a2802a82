/*
 * Lets a user request a password reset by email. A tap on the button trims the input, requires
 * more than three characters, checks the address format, and tints the field red or normal
 * accordingly. The reset request runs on a background thread, and back on the UI thread a success
 * opens the confirmation screen with type "forgot_password"; otherwise it shows a no-account toast.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.Toast

import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.utils.EmailValidate
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ForgotPassActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_pass)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val editEmail = findViewById<TextInputLayout>(R.id.restoreEmail)
        findViewById<Button>(R.id.restoreBtn).setOnClickListener { _ ->
            val email = "${editEmail.editText!!.text}".trim()
            // Short input such as "a@b" (3 characters) gets the fill-all-fields toast without
            // format validation.
            if (email.length > 3) {

                if (EmailValidate.validate(email)) {
                    editEmail.editText!!.backgroundTintList = resources.getColorStateList(R.color.text_input_tint)
                    // The Boolean result alone decides between the confirmation screen and the
                    // not-found toast.
                    doAsync {
                        val sent = UserApi(this@ForgotPassActivity).resetPass(email)
                        uiThread {
                            if (sent) {
                                val intent = Intent(this@ForgotPassActivity, ResetEmailSendedActivity::class.java)
                                intent.putExtra("type", "forgot_password")
                                startActivity(intent)
                            } else Toast.makeText(this@ForgotPassActivity,
                                    getString(R.string.not_fount_account_with_email), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    editEmail.editText!!.backgroundTintList = resources.getColorStateList(R.color.remove_red)
                    Toast.makeText(this@ForgotPassActivity, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                }
            } else
                Toast.makeText(this@ForgotPassActivity, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
