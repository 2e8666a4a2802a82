/*
 * The start: Robolectric, the app's host here, launches the launcher activity (SplashActivity)
 * with the backend stand-in running, and the app's own code takes it from there. Like the system,
 * the runner starts each activity the app asks for, lets its main looper and clock run, and prints
 * the activity's name and the texts it shows. Given -Dbooklis.email and -Dbooklis.password it types
 * them into the login screen's own fields and clicks its button, as a user would.
 * Run: mvn -q test -Dtest=Start [-Dbooklis.email=... -Dbooklis.password=...]
 */
package com.daldadex.booklis.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.daldadex.booklis.LoginActivity
import com.daldadex.booklis.R
import com.daldadex.booklis.SplashActivity
import com.daldadex.booklis.backend.Backend
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        Backend.start()
        Host.bindMediaService(app)
        Host.network(app, "WIFI")
        val email = System.getProperty("booklis.email")
        val password = System.getProperty("booklis.password")
        var loggingIn = email != null && password != null

        var next: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity::class.java)
        var activity: Activity? = null
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
            next = settle(activity)
            println("== ${cls.simpleName}")
            texts(activity.window.decorView).forEach { println("   $it") }
            if (next == null && loggingIn && activity is LoginActivity) {
                loggingIn = false
                activity.findViewById<View>(R.id.loginEmail).findEditText()!!.setText(email)
                activity.findViewById<View>(R.id.loginPassword).findEditText()!!.setText(password)
                println("   (typed the email and password, clicked ${activity.findViewById<TextView>(R.id.LoginBTN).text})")
                activity.findViewById<View>(R.id.LoginBTN).performClick()
                next = settle(activity)
            }
        }
        println("== ended on ${activity!!.javaClass.simpleName}")
    }

    /** Runs the main looper and its clock until the app starts another activity or the screen is still. */
    private fun settle(activity: Activity): Intent? {
        var last = emptyList<String>()
        var still = 0
        for (step in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(100)
            val now = texts(activity.window.decorView)
            still = if (now == last) still + 1 else 0
            last = now
            if (still >= 20) break
        }
        return null
    }

    private fun View.findEditText(): EditText? =
            if (this is EditText) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { g.getChildAt(it).findEditText() }.firstOrNull() }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
