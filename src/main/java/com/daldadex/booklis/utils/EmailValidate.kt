package com.daldadex.booklis.utils

import android.util.Patterns

object EmailValidate {
    /**
     * True when the whole string has the form of an email address.
     */
    fun validate(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
