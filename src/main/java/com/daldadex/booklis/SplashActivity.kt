/*
 * Routes the user from the launch screen to a book, the login screen or the main screen. In
 * onCreate it initializes JodaTime, and if the launch link's path contains "/book/" it opens
 * BookActivity at once. Otherwise onStart calls launch. Without a network connection, launch opens
 * BasicActivity. With one, it checks the user's token, then either starts LoginActivity or runs
 * the billing check and user sync before opening the book named by a "book_id" extra, or
 * BasicActivity if there is none.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.NetworkConn
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class SplashActivity : AppCompatActivity() {

    private val SPLASH_DELAY = 1500L
    private val handler = Handler()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        JodaTimeAndroid.init(this)
        openBookByLink()
    }

    private fun launch() {
        // Skips routing once finish() has been called, for example when openBookByLink already
        // opened a book in onCreate, which runs before onStart.
        if (!isFinishing) {

            if (!NetworkConn.isNetworkConnected(this)) {
                startActivity(Intent(this, BasicActivity::class.java))
                finish()
            } else {
                doAsync {
                    // check the user's token, off the main thread like the rest
                    val checkToken = UserApi(this@SplashActivity).checkToken()

                    if (checkToken) {
                        // The billing check and the sync run in order off the main thread, and
                        // navigation waits on the UI thread until both have returned.
                        BillingOps(this@SplashActivity).fullCheck()
                        UserSyncProcessing(this@SplashActivity).sync()

                        uiThread {

                            if (this@SplashActivity.intent.hasExtra("book_id")) {

                                // The extra is read as a String and converted with toLong, so a
                                // non-numeric value throws NumberFormatException.
                                val id = this@SplashActivity.intent.getStringExtra("book_id")

                                startActivity(intentFor<BookActivity>(
                                    "book_id" to id.toLong()
                                ))

                                finish()
                            }

                            // token is valid but no book was requested
                            if (!this@SplashActivity.intent.hasExtra("book_id")) {

                                startActivity(Intent(this@SplashActivity, BasicActivity::class.java))
                                finish()
                            }
                        }

                    } else {
                        // token check failed, start login
                        uiThread {
                            startActivity<LoginActivity>()
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (intent.hasExtra("book_id")) {

            // Same String-to-Long conversion as in launch.
            val id = intent.getStringExtra("book_id")

            startActivity(intentFor<BookActivity>(
                "book_id" to id.toLong()
            ))
            finish()

        }

    }

    override fun onStart() {
        super.onStart()
        launch()
    }

    override fun onStop() {
        handler.removeCallbacks(runBasic())
        super.onStop()
    }


    inner class runBasic : Runnable {
        override fun run() {
            launch()
        }
    }

    private fun openBookByLink() {
        if (intent != null && intent.action != null
            && intent.data != null && intent.data.toString().contains("/book/")) {

            // the book id is the last path segment of the link; the path leaves out any query or
            // fragment
            val linkIdString = intent.data.path.toString()
            // For a path ending in "/book/42", the last split element is "42", giving id 42. A
            // trailing slash would leave an empty last element, which toLong rejects.
            val segments = linkIdString.split("/")
            val id = segments[segments.size - 1]
            val intent = Intent(this, BookActivity::class.java)
            intent.putExtra("book_id", id.toLong())
            startActivity(intent)
            this@SplashActivity.finish()
        }
    }

}
