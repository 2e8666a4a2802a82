/*
 * Exercises the subscribe screen, the push-message service and the free-user prompts on the main
 * and book screens under Robolectric, with BillingClient's paidForTests and disconnectedForTests
 * flags choosing how billing behaves. Those flags are shared across tests, so the @After method
 * turns both off after each one. Accounts, screens and waiting come from Flow in SettingsTest.kt,
 * and results are read from started activities, notifications, preferences and the server's APIs.
 */
package com.daldadex.booklis

import android.app.*
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.*
import com.android.billingclient.api.BillingClient
import com.daldadex.booklis.api.*
import com.daldadex.booklis.host.Host
import com.daldadex.booklis.services.BooklisGCMService
import com.daldadex.booklis.utils.BillingOps
import com.google.firebase.messaging.RemoteMessage
import org.joda.time.*
import org.joda.time.format.DateTimeFormat
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val app = Flow.app
    private val prefs get() = Flow.prefs
    /**
     * Unlike the helper in SettingsTest, this returns only the started class name, or null when
     * nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    @After fun billingBack() {
        BillingClient.paidForTests = false
        BillingClient.disconnectedForTests = false
    }

    /**
     * Returns the screen only once subs_list is visible, so the product views looked up by sku
     * exist.
     */
    private fun offer() = Flow.open<SubscribeActivity>().also { a -> Flow.settle { a.shows(R.id.subs_list) } }
    /**
     * Product views have ids built from the product id and a part name, resolved at run time with
     * getIdentifier, which gives 0 for an unknown name.
     */
    private fun SubscribeActivity.sku(part: String) = findViewById<TextView>(resources.getIdentifier("com.daldadex.booklis.monthly.$part", "id", packageName))

    @Test fun offerShowsMonthlyPriceAndUnpaidPurchaseLeavesAccountFree() {
        Flow.account()
        val a = offer()
        assertEquals("\$0.99", a.sku("amount").text.toString())
        assertTrue(a.sku("desc").text.contains("com.daldadex.booklis.monthly"))
        // Without paidForTests the purchase does not go through, so no screen starts and fullCheck
        // still reports a free account.
        a.sku("buy").performClick()
        Flow.idle()
        assertNull(started())
        assertFalse(BillingOps(app).fullCheck())
    }

    @Test fun paidPurchaseReachesTheBillingCallbackAndOpensMainScreen() {
        Flow.account()
        val a = offer()
        BillingClient.paidForTests = true
        a.sku("buy").performClick()
        // The screen finishing marks the end of the purchase callback; by then it has started
        // BasicActivity and the server holds the monthly plan.
        Flow.settle { a.isFinishing }
        assertEquals(BasicActivity::class.java.name, started())
        assertEquals("monthly", BillingApi(app).get()!!.name)
        assertTrue(BillingOps(app).check())
    }

    @Test fun lostBillingConnectionShowsErrorBlockAndReconnect() {
        BillingClient.disconnectedForTests = true
        val a = Flow.open<SubscribeActivity>()
        Flow.settle { a.shows(R.id.error_connection) }
        // Reconnect must start the subscribe screen again.
        a.reconnectBtn.performClick()
        assertEquals(SubscribeActivity::class.java.name, started())
    }

    @Test fun bookPushShowsNotificationOpeningThatBookUnlessPushIsOff() {
        val service = Robolectric.buildService(BooklisGCMService::class.java).create().get()
        val nm = app.getSystemService(NotificationManager::class.java)
        // The message carries a book push for book 3; its notification's tap intent must open
        // BookActivity with that id as a long.
        val message = RemoteMessage(mapOf("payload_type" to "book", "book_id" to "3", "title" to "New book", "message" to "Listen now"))
        service.onMessageReceived(message)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("New book", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(BookActivity::class.java.name to 3L, open.component!!.className to open.getLongExtra("book_id", 0))
        nm.cancelAll()
        // cancelAll clears the first notification, which single would otherwise still count, and
        // with push_notifications off the same message must post nothing.
        prefs.edit().putBoolean("push_notifications", false).apply()
        service.onMessageReceived(message)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test fun newTokenAndInstanceIdReachTheServerAndStoreInstallUuid() {
        Flow.account()
        // Waits for a non-empty install_uuid and returns it; removing the key before the second
        // call makes the wait prove a new value was stored.
        val uuid = { Flow.settle { prefs.getString("install_uuid", "")!!.isNotEmpty() }; prefs.getString("install_uuid", "")!! }
        Robolectric.buildService(BooklisGCMService::class.java).create().get().onNewToken("token-1")
        val first = uuid()
        // the server knows the device: switching its pushes answers ok
        assertTrue(UserApi(app).setPushNotif(first, "1"))
        prefs.edit().remove("install_uuid").apply()
        // Opening the main screen with the media service bound is the second path that reports the
        // device; it must store a uuid different from the first.
        Host.bindMediaService(app)
        Flow.open<BasicActivity>()
        val second = uuid()
        assertNotEquals(first, second)
        assertTrue(UserApi(app).setPushNotif(second, "1"))
    }

    @Test fun freeUserSeesBannersAndSubscribeMessageAtMostOnceInThreeDays() {
        Flow.account()
        Host.bindMediaService(app)
        val main = Flow.open<BasicActivity>()
        Flow.settle { main.shows(R.id.adView) }
        val shown = ShadowDialog.getShownDialogs().size
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(SubscribeActivity::class.java.name, started())

        val tabs = main.findViewById<BottomNavigationView>(R.id.navigation)
        val now = DateTime.now(DateTimeZone.UTC)
        // The last-shown time is set just under three days ago and then exactly three days ago, so
        // a tab switch shows no new dialog in the first case and one in the second.
        for ((ago, tab, more) in listOf(Triple(now.minusDays(3).plusHours(1), R.id.my_books, 0), Triple(now.minusDays(3), R.id.profile, 1))) {
            prefs.edit().putString("subs-message-show", ago.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))).apply()
            tabs.selectedItemId = tab
            assertEquals(shown + more, ShadowDialog.getShownDialogs().size)
        }
        val book = Flow.open<BookActivity>(Intent(app, BookActivity::class.java).putExtra("book_id", 1L))
        // The book screen also shows the ad banner to a free user.
        Flow.settle { book.shows(R.id.adView) }
    }
}
