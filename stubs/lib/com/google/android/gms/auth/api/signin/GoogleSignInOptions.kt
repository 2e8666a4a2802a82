/*
 * Plain stand-in for play-services-auth's GoogleSignInOptions (sign-in needs Google's services, so
 * it is not rebuilt): Builder(DEFAULT_SIGN_IN).requestIdToken(serverClientId).requestEmail().build(),
 * in the app's call form; the host's answer does not depend on them.
 */
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String): Builder = this

        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
