/*
 * Handles the registration form: on a button press it checks the name and email fields, then asks
 * UserApi to register them. A successful registration opens ResetEmailSendedActivity with a "type"
 * extra of "register"; any failure is shown as a toast and the user stays on this screen.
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

class RegistrationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The non-null assertions rely on setSupportActionBar having just been called with the
        // toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val regButton = findViewById<Button>(R.id.regBtn)
        val nameRegInput = findViewById<TextInputLayout>(R.id.regName)
        val emailRegInput = findViewById<TextInputLayout>(R.id.regEmail)

        regButton.setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty.
            val name = nameRegInput.editText!!.text.toString().trim()
            val email = emailRegInput.editText!!.text.toString().trim()


            // Either value shorter than three characters stops registration, e.g. the name "Al"
            // (length 2) shows the fill-all-fields toast.
            if (name.length < 3 || email.length < 3) {
                Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!EmailValidate.validate(email)) {
                // A failed check tints the email field red; a passing check restores the normal
                // tint, clearing red left by an earlier attempt.
                emailRegInput.editText!!.backgroundTintList =
                    this.resources.getColorStateList(R.color.remove_red)
                Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else emailRegInput.editText!!.backgroundTintList =
                this.resources.getColorStateList(R.color.text_input_tint)


            // register runs on a background thread and its Boolean decides the branch back on the UI
            // thread; false shows the have_this_email message.
            val api = UserApi(this)

            doAsync {
                val registered = api.register(email, name)
                uiThread {
                    if (registered) {
                        val intent = Intent(this@RegistrationActivity, ResetEmailSendedActivity::class.java)
                        intent.putExtra("type", "register")
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@RegistrationActivity, getString(R.string.have_this_email), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
