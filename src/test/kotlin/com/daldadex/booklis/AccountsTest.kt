/*
 * Robolectric tests drive the account screens and the user API against the in-process Backend, one
 * scenario per test. Each test starts with Backend.start() and a WIFI network from setUp, and
 * Host.network(app, null) switches to offline partway through a test. App work finishes on other
 * threads, so results are awaited with until, which advances the paused main looper and sleeps
 * between checks. Started screens are read back from the shadow application's record of started
 * intents. Tests that change an account make their own with newAccount; the rest use the fixed
 * email and password.
 */
package com.daldadex.booklis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.api.AsyncRequest
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.RequestBooklis
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.database.helpers.AuthorsDBHelper
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.JWTDBHelper
import com.daldadex.booklis.database.helpers.ReadersDBHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.JWTModel
import com.daldadex.booklis.host.Host
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Accounts: the routing at start, log in, Google sign-in, register, reset password, profile, sign out. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * Fixed account the Backend is expected to hold. Tests that only log in use it, while tests
     * that change an account's password, list or subscription make their own with newAccount.
     */
    private val email = "test.listener@audiobooks.example"
    private val password = "Listen-4-Tests"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test: Backend.start() is called each time and the network is set to WIFI,
     * so a test that went offline does not leave the next one offline.
     */
    @Before fun setUp() {
        Backend.start()
        Host.network(app, "WIFI")
    }

    // ---- helpers
    private fun jwt() = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("jwt", null)

    /** Runs the main looper and the app's background work until [cond] holds (or 30 s pass). */
    private fun until(cond: () -> Boolean): Boolean {
        // The deadline is wall-clock time, 30 s from now. On timeout until returns false instead
        // of throwing, so callers that ignore the result, such as the toast waits, fail on the
        // assertion that follows.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock on 100 ms and runs what falls due,
            // delayed posts included. The sleep below gives background threads real time to post
            // their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun nextStarted(): Intent? {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is captured inside the
        // condition; a second read would not see it.
        until { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next
    }

    /**
     * A timeout leaves null, which the !! turns into a failure. Otherwise the intent is returned
     * so tests can check its extras.
     */
    private fun assertOpens(cls: Class<*>): Intent = nextStarted()!!.also { assertEquals(cls.name, it.component!!.className) }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so views
     * and click handlers are ready when it returns.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
            Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * The ids name TextInputLayout wrappers; the text goes into the EditText inside each one.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A fresh account made through the app's own register call; its password comes from the server's "mail". */
    private fun newAccount(): Pair<String, String> {
        // Eight characters of a random UUID make the address unique per call, so register is not
        // refused for an email already in use.
        val mail = "u${UUID.randomUUID().toString().take(8)}@audiobooks.example"
        assertTrue(UserApi(app).register(mail, "New Listener"))
        // The app's register call takes no password. The password to log in with is read back from
        // what the Backend recorded as mailed, and !! fails the test if nothing was mailed.
        return mail to Backend.mailedPassword(mail)!!
    }

    // ---- SplashActivity routing
    @Test fun splashWithoutTokenOpensLoginAndOfflineOpensBasic() {
        // No token is stored yet, so the splash screen goes to log in. Offline, the same start
        // without a token goes to the main screen instead.
        start(SplashActivity::class.java)
        assertOpens(LoginActivity::class.java)

        Host.network(app, null)
        start(SplashActivity::class.java)
        assertOpens(BasicActivity::class.java)
    }

    @Test fun splashWithTokenSyncsMyBooksAndOpensBasic() {
        val (mail, pass) = newAccount()
        val api = UserApi(app)
        assertTrue(api.auth(mail, pass))
        // Book 2 goes on the account's must-listen list with a saved position of 30, so the splash
        // sync has something to copy into the local tables.
        api.addBookToMustListen(2)
        api.savePosition(2, 4, 30)   // tracks of book 1 are 1..3, so book 2 starts at 4
        start(SplashActivity::class.java)
        assertOpens(BasicActivity::class.java)
        // The sync stores the account's subscription type in prefs, and a new account is expected
        // to be "free".
        assertEquals("free", app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("user_subs", null))

        // The sync keeps running after the main screen opens, so each table is polled until the
        // book, its 2 tracks, the position of 30 and the author and reader rows appear.
        assertTrue(until { db { BooksBDHelper(app).read(2) }?.title == "Around the World in Eighty Days" })
        assertTrue(until { db { TracksDBHelper(app).readAllByBook(2) }?.size == 2 })
        assertTrue(until { db { UserSavedPositionDBHelper(app).read(2) }?.position == 30 })
        assertTrue(until { db { AuthorsDBHelper(app).read(1) } != null && db { ReadersDBHelper(app).read(2) } != null })
        // Book 1 was never added to the must-listen list, so the sync must not store it.
        assertNull(BooksBDHelper(app).read(1))
    }

    @Test fun splashOpensBookFromExtraOrLink() {
        // Logging in first gives the splash screen a token, so it takes the path that opens a
        // book.
        assertTrue(UserApi(app).auth(email, password))
        // A push notification's data payload reaches the launcher activity as String extras.
        start(SplashActivity::class.java, Intent(app, SplashActivity::class.java).putExtra("book_id", "3"))
        // The extra is sent as the string "3" but read back as a Long with default 0, so the
        // splash screen must parse it and pass it on as a number. A missing or unparsed id reads 0
        // and fails the assertion.
        assertEquals(3L, assertOpens(BookActivity::class.java).getLongExtra("book_id", 0))

        // A view link whose last path segment is the book id opens that book.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://audiobooks.example/book/5")).setClass(app, SplashActivity::class.java)
        start(SplashActivity::class.java, link)
        assertEquals(5L, assertOpens(BookActivity::class.java).getLongExtra("book_id", 0))
        // a shared link carries a query and a fragment after the id
        val shared = Intent(Intent.ACTION_VIEW, Uri.parse("https://audiobooks.example/book/6?from=share#top")).setClass(app, SplashActivity::class.java)
        start(SplashActivity::class.java, shared)
        // The id 6 must still be found with ?from=share and #top after it.
        assertEquals(6L, assertOpens(BookActivity::class.java).getLongExtra("book_id", 0))
    }

    // ---- RequestProcessing: refresh and retry
    @Test fun expiredTokenIsRefreshedAtStartAndDroppedOneFails() {
        assertTrue(UserApi(app).auth(email, password))
        // a free user's play link of a book for subscribers is refused (403) to a good token: no log in
        assertNull(BooksApi(app).playTrack(BooksApi(app).getTracks(19)!![0].id))
        assertNull(shadowOf(app).nextStartedActivity)
        val old = jwt()!!
        // The Backend now treats the stored token as expired. Opening the splash screen must renew
        // it, which shows up as a different token saved in prefs.
        Backend.expireToken(old)
        start(SplashActivity::class.java)
        assertOpens(BasicActivity::class.java)
        assertNotEquals(old, jwt())

        val current = jwt()!!
        // After the token is dropped, renewal fails: getMe returns null, the stored token stays as
        // it was and the log-in screen opens. Earlier intents are cleared first so that
        // assertOpens sees only this one.
        Backend.dropToken(current)
        shadowOf(app).clearNextStartedActivities()
        assertNull(UserApi(app).getMe())
        assertEquals(current, jwt())
        assertOpens(LoginActivity::class.java)
    }

    // ---- AsyncRequest: the token from the local table, renewed once
    @Test fun asyncRequestAnswersAndRetriesWithRenewedToken() {
        val (mail, pass) = newAccount()
        assertTrue(UserApi(app).auth(mail, pass))
        JWTDBHelper(app).read()
        // AsyncRequest takes its token from the local JWT table, so the token saved by auth is
        // written there first.
        JWTDBHelper(app).update(JWTModel(jwt()!!, "no"))
        // send blocks on get() until the AsyncRequest has finished and gives back the response
        // body as text.
        val send = { method: String, path: String, args: Map<String, String>? ->
            AsyncRequest(app).execute(RequestBooklis("https://audiobook-service.example/api/v1/$path", method, args, false, true)).get() }
        assertTrue(send("GET", "me", null).contains(mail))

        // The second expiry hits the token that the first call renewed, so each request must renew
        // once and then succeed.
        Backend.expireToken(JWTDBHelper(app).read()!!.jwt)
        assertTrue(send("GET", "me", null).contains(mail))
        Backend.expireToken(JWTDBHelper(app).read()!!.jwt)
        // The POST is retried after renewal. The body must show book 3 on the new account's list,
        // so the retry still carries the form arguments.
        assertTrue(send("POST", "me/mustListen", mapOf("book_id" to "3")).contains("\"must_listen_list\":[3]"))
    }

    // ---- Log in
    @Test fun logInWithPasswordOpensBasicAndStoresToken() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.loginEmail, email)
        login.type(R.id.loginPassword, password)
        login.click(R.id.LoginBTN)
        assertOpens(BasicActivity::class.java)
        // checkToken(false) is expected to be true once the log-in screen has stored a token.
        assertTrue(UserApi(app).checkToken(false))
    }

    @Test fun logInErrors() {
        val login = start(LoginActivity::class.java)
        // "a@b" with a password is expected to get the fill-all-fields message, not the
        // invalid-email one.
        login.type(R.id.loginEmail, "a@b")
        login.type(R.id.loginPassword, password)
        login.click(R.id.LoginBTN)
        assertEquals(login.getString(R.string.fill_all_fields), toast())

        // An address without email form gets invalid_email, and the email field is tinted with
        // remove_red.
        login.type(R.id.loginEmail, "not-an-email")
        login.click(R.id.LoginBTN)
        assertEquals(login.getString(R.string.invalid_email), toast())
        val field = login.findViewById<TextInputLayout>(R.id.loginEmail).editText!!
        assertEquals(login.getColor(R.color.remove_red), field.backgroundTintList!!.defaultColor)

        login.type(R.id.loginEmail, email)
        login.type(R.id.loginPassword, "wrong-password")
        login.click(R.id.LoginBTN)
        // A wrong password is checked by the server, so the error toast arrives later. until waits
        // for it, and the assertion reports a timeout.
        until { toast() == login.getString(R.string.incorrect_login_pass) }
        assertEquals(login.getString(R.string.incorrect_login_pass), toast())
        // A failed log-in stores no token and opens no screen.
        assertNull(jwt())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // ---- Google sign-in
    @Test fun googleSignInSendsIdTokenAndOpensBasic() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.GoogleLoginBTN)
        // The Google button starts the sign-in screen for a result, and its intent must carry
        // GoogleSignIn.ACTION_SIGN_IN.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.action)
        // Intents already recorded are dropped so that assertOpens below reads the one started
        // after the result.
        shadowOf(app).clearNextStartedActivities()
        // The result is delivered as the sign-in screen would deliver it, carrying an ID token the
        // Backend issues for the fixed email. The app must send it on and open the main screen.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, Backend.googleIdToken(email)))
        assertOpens(BasicActivity::class.java)
        // getMe returning the fixed email shows that the stored token belongs to the account named
        // by the ID token.
        assertEquals(email, UserApi(app).getMe()!!.email)
    }

    @Test fun googleSignInFailureShowsError() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.GoogleLoginBTN)
        val request = shadowOf(login).nextStartedActivityForResult
        // A cancelled result with no data must show error_conn_to_google once the main looper
        // runs. It must start no new sign-in and store no token.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(login.getString(R.string.error_conn_to_google), toast())
        assertNull(shadowOf(login).nextStartedActivityForResult)
        assertNull(jwt())
    }

    // ---- Register
    @Test fun registerCreatesAccountAndTakenEmailIsRefused() {
        // 'r' plus eight UUID characters gives an address no earlier run has registered.
        val mail = "r${UUID.randomUUID().toString().take(8)}@audiobooks.example"
        val reg = start(RegistrationActivity::class.java)
        reg.type(R.id.regName, "Ann Reader")
        reg.type(R.id.regEmail, mail)
        reg.click(R.id.regBtn)
        // Registration opens the confirmation screen with type "register". The mailed password
        // then logs in, and the typed name is the account's full name.
        assertEquals("register", assertOpens(ResetEmailSendedActivity::class.java).getStringExtra("type"))
        assertTrue(UserApi(app).auth(mail, Backend.mailedPassword(mail)!!))
        assertEquals("Ann Reader", UserApi(app).getMe()!!.full_name)

        // The same screen is reused with the fixed email, which the server already holds. It must
        // refuse with have_this_email and open nothing.
        reg.type(R.id.regEmail, email)
        reg.click(R.id.regBtn)
        until { toast() == reg.getString(R.string.have_this_email) }
        assertEquals(reg.getString(R.string.have_this_email), toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // ---- Forgot password
    @Test fun forgotPasswordMailsNewOneAndLeadsBackToLogin() {
        val (mail, pass) = newAccount()
        val forgot = start(ForgotPassActivity::class.java)
        // An address with no account gets the not-found message back from the server.
        forgot.type(R.id.restoreEmail, "nobody.here@audiobooks.example")
        forgot.click(R.id.restoreBtn)
        until { toast() == forgot.getString(R.string.not_fount_account_with_email) }
        assertEquals(forgot.getString(R.string.not_fount_account_with_email), toast())

        forgot.type(R.id.restoreEmail, mail)
        forgot.click(R.id.restoreBtn)
        val sent = assertOpens(ResetEmailSendedActivity::class.java)
        assertEquals("forgot_password", sent.getStringExtra("type"))
        // A reset mails a new password. It differs from the one mailed at registration, and it
        // logs in.
        val newPass = Backend.mailedPassword(mail)!!
        assertNotEquals(pass, newPass)
        assertTrue(UserApi(app).auth(mail, newPass))

        // The confirmation screen is opened with the intent the reset sent, and its type picks the
        // message shown. Its button goes to log in and finishes the screen.
        val done = start(ResetEmailSendedActivity::class.java, sent)
        assertEquals(done.getString(R.string.reset_email_sended_message), done.findViewById<TextView>(R.id.basicText).text.toString())
        done.click(R.id.toLoginBtn)
        assertOpens(LoginActivity::class.java)
        assertTrue(done.isFinishing)
    }

    // ---- Profile tab and sign out
    @Test fun profileShowsUserAndSubscriptionThenSignsOut() {
        val (mail, pass) = newAccount()
        // The account is made paid, monthly, for 30 days before logging in, so the profile tab has
        // a subscription to show.
        Backend.setPaid(mail, "monthly", 30)
        val login = start(LoginActivity::class.java)
        login.type(R.id.loginEmail, mail)
        login.type(R.id.loginPassword, pass)
        login.click(R.id.LoginBTN)
        assertOpens(BasicActivity::class.java)

        Host.bindMediaService(app)
        // A BasicActivity is built directly here, because the one the log-in screen started exists
        // only as a recorded intent.
        val basic = start(BasicActivity::class.java)
        basic.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.profile
        val fullName = { basic.findViewById<TextView>(R.id.profile_fullname)?.text?.toString() }
        assertTrue(until { fullName() == "New Listener" })
        // The short name is the part of the email before '@'.
        assertEquals(mail.substringBefore('@'), basic.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals(mail, basic.findViewById<TextView>(R.id.profile_email).text.toString())
        // The end date is today in UTC plus the 30 days given to setPaid, formatted dd/MM/yyyy.
        val till = java.time.LocalDate.now(java.time.ZoneOffset.UTC).plusDays(30)
        assertEquals("Monthly subscription, subscribed till " + till.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                basic.findViewById<TextView>(R.id.subscribeInfo).text.toString())

        shadowOf(app).clearNextStartedActivities()
        // Sign-out asks first. The positive button opens log in and clears the stored token, after
        // which checkToken(false) reports no valid token.
        basic.click(R.id.signOut)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(basic.getString(R.string.sute_sign_out_q), dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertOpens(LoginActivity::class.java)
        assertNull(jwt())
        assertFalse(UserApi(app).checkToken(false))
    }
}
