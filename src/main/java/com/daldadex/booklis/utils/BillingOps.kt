/*
 * Decides whether the user has a paid subscription, either from values cached in the UserSettings
 * preferences or by asking BillingApi and refreshing that cache. checkWithNetwork writes expire,
 * is_hold, is_disabled and user_subs, and checkWithoutNetwork reads them later, so offline answers
 * reflect the last successful online check. check and getBooksReqBilledParam use only the cache,
 * while fullCheck takes the network path when connected. The network calls block the caller until
 * their background work finishes.
 */
package com.daldadex.booklis.utils

import android.content.Context
import com.daldadex.booklis.api.BillingApi
import org.jetbrains.anko.doAsyncResult
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.io.File

// User billing checks
class BillingOps(private val context: Context) {

    /**
     * Pattern shared by the stored expire strings and by the default used when none is stored.
     */
    private val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    fun getBooksReqBilledParam(): String {
        return if (this.check()) "full" else "limited"
    }

    fun check(): Boolean {
        return checkWithoutNetwork()
    }

    fun fullCheck(): Boolean {
        return when {
            NetworkConn.isNetworkConnected(context) -> checkWithNetwork()
            !NetworkConn.isNetworkConnected(context) -> checkWithoutNetwork()
            else -> false
        }
    }

    /**
     * Returns "free" when the API gives no billing or no name; get() waits for the background
     * request to end.
     */
    fun getSubscribeId(): String {
        return doAsyncResult {
            val billing = BillingApi(context).get()
            return@doAsyncResult billing?.name ?: "free"
        }.get()
    }

    private fun checkWithNetwork(): Boolean {
        return doAsyncResult {
            val billing = BillingApi(context).get(false)
            return@doAsyncResult if (billing == null) false else {
                val prefs = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                // Read before the editor overwrites user_subs, so the comparison below sees the
                // previously stored plan.
                val prevSubs = prefs.getString("user_subs", "free")

                val editor = prefs.edit()
                if (billing.name != prevSubs) {
                    // subscription changed, clear okhttp cache
                    File(context.cacheDir.toString() + "/okhttp").deleteRecursively()
                }

                editor.putString("expire", billing.expire)
                editor.putBoolean("is_hold", billing.is_hold)
                editor.putBoolean("is_disabled", billing.is_disabled)
                editor.putString("user_subs", billing.name)

                editor.apply()

                // check
                billing.name != "free" && !billing.is_hold
            }
        }.get()
    }

    /**
     * With no stored expire the default is the current time, so only the grace window applies; an
     * expire at epoch second E stays billed until E + 259200, the three-day grace.
     */
    private fun checkWithoutNetwork(): Boolean {
        // expiry time in seconds plus 3 days of grace
        val current = fmt.parseDateTime(context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("expire", DateTime.now(DateTimeZone.UTC).toString(fmt))).millis / 1000 + 3 * 24 * 60 * 60
        val is_hold = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("is_hold", true)
        context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getBoolean("is_disabled", true)
        val subs = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("user_subs", "free")

        val now = DateTime.now(DateTimeZone.UTC).millis / 1000

        // always not billed for free
        if (subs == "free") return false

        // is_disabled doesn't matter
        if (is_hold) return false

        // Reached only for a plan that is not free and not held; it stays billed while now is at
        // or before expiry plus grace.
        if (now > current && !is_hold) {
            // subscription expired
            return false
        } else {
            return true
        }
    }

}
