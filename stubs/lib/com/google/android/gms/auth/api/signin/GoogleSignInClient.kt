/*
 * Plain stand-in for play-services-auth's GoogleSignInClient: its sign-in intent carries the action
 * GoogleSignIn.ACTION_SIGN_IN. Nothing in the app handles that action; the host (a test or the
 * start runner) answers it with a result intent (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor() {

    /** Read as a property and called as getSignInIntent() by the app; both give a new intent. */
    val signInIntent: Intent
        @JvmName("signInIntent") get() = getSignInIntent()

    fun getSignInIntent(): Intent = Intent(GoogleSignIn.ACTION_SIGN_IN)
}
