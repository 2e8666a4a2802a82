/*
 * Signs a user in either with email and password or with a Google account, then runs a billing
 * check and a user sync off the main thread before opening BasicActivity and closing itself. Both
 * paths share userApi, created in onCreate, and end in the same order: BillingOps.fullCheck, then
 * UserSyncProcessing.sync, then the screen switch on the UI thread. The Google path runs signIn,
 * which builds and stores googleSignInClient and starts the chooser. It then passes through
 * onActivityResult to handleSignInResult, which reuses that stored client when it launches the
 * chooser again.
 */
package com.daldadex.booklis

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.support.UserSyncProcessing
import com.daldadex.booklis.utils.BillingOps
import com.daldadex.booklis.utils.EmailValidate
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.io.File
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LoginActivity : AppCompatActivity() {

    /**
     * Request code that ties the result arriving in onActivityResult back to the Google sign-in
     * intent started in signIn.
     */
    private val RC_SIGN_IN = 32177
    /**
     * Assigned only in signIn, and handleSignInResult reads it again, so signIn must have run
     * first in this activity instance.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var btnGoogle: Button

    /**
     * Shared by the password and Google paths, and built in onCreate before any click listener is
     * attached.
     */
    internal lateinit var userApi: UserApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        userApi = UserApi(this)

        // очищаем кеш okhttp
        File(cacheDir.toString() + File.separator + "okhttp").deleteRecursively()

        val etEmail = findViewById<TextInputLayout>(R.id.loginEmail)
        val etPasswd = findViewById<TextInputLayout>(R.id.loginPassword)
        val forgotPassView = findViewById<TextView>(R.id.ForgotPASSWD)
        val loginButton = findViewById<Button>(R.id.LoginBTN)
        btnGoogle = findViewById<Button>(R.id.GoogleLoginBTN)
        val registerView = findViewById<TextView>(R.id.RegisterBTN)

        forgotPassView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?){
                val forgotPassActivityIntent = Intent(this@LoginActivity, ForgotPassActivity::class.java)
                startActivity(forgotPassActivityIntent)
            }
        })

        registerView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?){
                val registerActivityIntent = Intent(this@LoginActivity, RegistrationActivity::class.java)
                startActivity(registerActivityIntent)
            }
        })

        loginButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both fields are trimmed, so leading or trailing spaces in the password are
                // dropped before it is sent. The !! assumes each TextInputLayout wraps an
                // EditText.
                val email = etEmail.editText!!.text.toString().trim()
                val password = etPasswd.editText!!.text.toString().trim()

                // Each value needs at least four characters after trimming. For example, "abc" (3
                // characters) falls through to the fill_all_fields toast without any email check.
                if (email.length > 3 && password.length > 3) {
                    // check email
                    if (EmailValidate.validate(email)) {
                        // Resets the email field tint, which an earlier invalid attempt may have
                        // set to remove_red.
                        etEmail.editText!!.setBackgroundTintList(getResources().getColorStateList(R.color.text_input_tint))

                        // auth runs on a background thread, and its Boolean result req is
                        // handled back on the UI thread, where the dialog below is built.
                        doAsync {
                            val req = userApi.auth(email, password)
                            uiThread {
                                // progress(true, 0, false) gives an indeterminate spinner. If
                                // authentication succeeded, the title is swapped to the
                                // synchronization text; otherwise the dialog is cancelled at once.
                                val mDialog = MaterialDialog.Builder(this@LoginActivity)
                                        .progress(true, 0, false)
                                        .progressIndeterminateStyle(false)
                                        .title(R.string.signing_in)
                                        .content(R.string.please_wait)
                                        .show()

                                if (req) {
                                    mDialog.titleView.setText(resources.getString(R.string.synchronization))
                                    // Billing and sync run one after the other on a background
                                    // thread, and only after both return does uiThread close the
                                    // dialog and start BasicActivity.
                                    this@LoginActivity.doAsync {
                                        // проверяем статус биллинговой подписки
                                        BillingOps(this@LoginActivity).fullCheck()

                                        UserSyncProcessing(this@LoginActivity).sync()

                                        uiThread {
                                            mDialog.cancel()
                                            // все ок, переходим на главное окно
                                            startActivity(Intent(this@LoginActivity, BasicActivity::class.java))
                                            // Finishing removes the login screen, so pressing back
                                            // from BasicActivity does not come back here.
                                            finish()
                                        }
                                    }
                                } else {
                                    mDialog.cancel()
                                    Toast.makeText(
                                            this@LoginActivity,
                                            getString(R.string.incorrect_login_pass),
                                            Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else {
                        etEmail.editText!!.setBackgroundTintList(getResources().getColorStateList(R.color.remove_red));
                        Toast.makeText(this@LoginActivity, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@LoginActivity, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Google sign-in is hidden on API level 23 and below
        if (Build.VERSION.SDK_INT <= 23) {
            // GONE also removes the button's space from the layout, and the click listener
            // attached below can then never be triggered.
            btnGoogle.visibility = View.GONE
        }

        btnGoogle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.google_sign_in_attemp),
                        Toast.LENGTH_SHORT).show()

                // The flow continues in onActivityResult once the Google chooser returns.
                signIn()
            }
        })
    }

    /**
     * Any request code other than RC_SIGN_IN gets only the superclass handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * Asks for an ID token issued for the server client id from resources, plus the email address.
     * That token is what handleSignInResult passes to userApi.gauth.
     */
    private fun getGSO(): GoogleSignInOptions {
        return GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_oauth_server_client_id))
                .requestEmail()
                .build()
    }

    private fun signIn() {
        // A new client is built on every tap and kept in the field so that handleSignInResult can
        // relaunch the same chooser.
        googleSignInClient = GoogleSignIn.getClient(this, getGSO())

        val signInIntent: Intent = googleSignInClient.getSignInIntent()
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            if (completedTask.isComplete) {
                // getResult rethrows a stored ApiException, which the catch below turns into the
                // error_conn_to_google toast.
                val account = completedTask.getResult(ApiException::class.java)
                if (account != null) {
                    // If account is null or gauth returns false, the method ends without any
                    // message or dialog. gauth is a network call, so it runs off the main thread.
                    doAsync {
                        val signedIn = userApi.gauth(account.idToken.toString())
                        uiThread {
                            if (signedIn) {
                                // setCanceledOnTouchOutside(false) stops taps outside the spinner
                                // from dismissing it while billing and sync run.
                                val mDialog = MaterialDialog
                                        .Builder(this@LoginActivity)
                                        .progress(true, 0, false)
                                        .progressIndeterminateStyle(false)
                                        .title(getString(R.string.synchronization))
                                        .content(getString(R.string.please_wait))
                                        .show()
                                mDialog.setCanceledOnTouchOutside(false)

                                // Check status of billing subscription
                                this@LoginActivity.doAsync {
                                    // Same order as the password path: billing check first, then
                                    // sync, then the switch to BasicActivity.
                                    BillingOps(this@LoginActivity).fullCheck()
                                    UserSyncProcessing(this@LoginActivity).sync()
                                    uiThread {
                                        mDialog.cancel()
                                        startActivity(Intent(this@LoginActivity, BasicActivity::class.java))
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // A task not yet complete starts the same chooser again with RC_SIGN_IN, so its
                // result comes back through onActivityResult once more.
                googleSignInClient.signInIntent.also { intent ->
                    startActivityForResult(intent, RC_SIGN_IN)
                }
            }
        } catch (e: ApiException) {
            Toast.makeText(
                    this@LoginActivity,
                    getString(R.string.error_conn_to_google),
                    Toast.LENGTH_SHORT).show()
        }
    }
}
