/*
 * Shows the about screen: the app version, two buttons that open an e-mail draft to different
 * addresses, and a button that opens the privacy policy in a browser. The stored user is read once
 * when the screen is created, and both e-mail buttons put that user's id and the version name in
 * the subject line. If no user was stored then, a click reads the user again and sends only if one
 * now exists.
 */
package com.daldadex.booklis

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.daldadex.booklis.database.helpers.UserDBHelper
import de.cketti.mailto.EmailIntentBuilder

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // These non-null assertions rely on setSupportActionBar having run just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val version = findViewById<TextView>(R.id.appVersion)

        val emailWrite = findViewById<Button>(R.id.emailWriteBnt)

        val supportWrite = findViewById<Button>(R.id.supportEmail)

        val userDBHelper = UserDBHelper(this)
        // This may be null; the e-mail handlers below then throw on user!! and take their fallback
        // branch.
        val user = userDBHelper.read()

        // The version name from the package info is used both in the label and in every e-mail
        // subject.
        val pinfo = packageManager.getPackageInfo(packageName, 0)
        version.text = "v. " + pinfo.versionName

        emailWrite.setOnClickListener {
            try {
                // With versionName "1.2" and user id 7 the subject becomes "In-APP message v: 1.2
                // u: 7".
                EmailIntentBuilder.from(this@AboutActivity)
                        .to("info@readingapp.example")
                        .subject("In-APP message v: " + pinfo.versionName + " u: " + user!!
                                .id)
                        .start()
            } catch (exception: ActivityNotFoundException) {
                // Error - No suitable e-mail app available
            } catch (exception: NullPointerException) {
                // No user was stored when the screen opened; read it again
                val currentUserDBHelper = UserDBHelper(this@AboutActivity)
                val currentUser = currentUserDBHelper.read()
                // If the user is still missing, the click ends here and nothing opens.
                if (currentUser != null) {
                    EmailIntentBuilder.from(this@AboutActivity)
                            .to("info@readingapp.example")
                            .subject("In-APP message v: " + pinfo.versionName + " u: " + currentUser.id)
                            .start()
                }
            }
        }

        // Same flow as the button above, only with the support address as recipient.
        supportWrite.setOnClickListener {
            try {
                EmailIntentBuilder.from(this@AboutActivity)
                        .to("support@readingapp.example")
                        .subject("In-APP message v: " + pinfo.versionName + " u: " + user!!.id)
                        .start()
            } catch (exception: ActivityNotFoundException) {
                // Error - No suitable e-mail app available
            } catch (exception: NullPointerException) {
                // No user was stored when the screen opened; read it again
                val currentUser = UserDBHelper(this@AboutActivity).read()
                if (currentUser != null) {
                    EmailIntentBuilder.from(this@AboutActivity)
                            .to("support@readingapp.example")
                            .subject("In-APP message v: " + pinfo.versionName + " u: " + currentUser.id)
                            .start()
                }
            }

        }

        val policy = findViewById<Button>(R.id.privacyPolicy)


        // Opens the policy page in whatever app handles an ACTION_VIEW intent for the URL.
        policy.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://readingapp.example/about/privacy-policy"))) }

    }

    /**
     * The toolbar's up arrow acts like the back button, and returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
