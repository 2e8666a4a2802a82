/*
 * Plain stand-in for play-services-auth's GoogleSignIn (sign-in needs Google's services and the Play
 * services app, so it is not rebuilt). getClient gives a GoogleSignInClient whose sign-in intent has
 * the action ACTION_SIGN_IN; the host (a test or the start runner) answers it with a result intent
 * holding the extra EXTRA_ID_TOKEN. getSignedInAccountFromIntent turns that into
 * a real com.google.android.gms.tasks.Task: a GoogleSignInAccount, or, for a null intent or one with
 * no ID token, a failed task holding a real ApiException.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /** Action of the sign-in intent. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"
    /** Result intent extra: the account's ID token (String). */
    const val EXTRA_ID_TOKEN = "com.google.android.gms.auth.EXTRA_ID_TOKEN"

    /** Status codes of the failed task, the values Google's sign-in uses for these cases. */
    private const val SIGN_IN_FAILED = 12500
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        if (data == null) {
            return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED, "No sign-in result")))
        }
        val idToken = data.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_FAILED, "Sign-in result has no ID token")))
        return Tasks.forResult(GoogleSignInAccount(idToken))
    }
}
