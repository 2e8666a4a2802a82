/*
 * Plain stand-in for play-services-auth's GoogleSignInAccount: the signed-in account, with the ID
 * token that GoogleSignIn.getSignedInAccountFromIntent read from the result intent.
 */
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(val idToken: String?)
