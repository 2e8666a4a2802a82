/*
 * Pins the URL encoding done by BuildRequestQuery and the accept and reject cases of
 * EmailValidate, under Robolectric.
 */
package com.daldadex.booklis.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilsTest {

    @Test
    fun queryAndFormAreUrlEncoded() {
        val args = linkedMapOf("terms" to "war & peace", "sort_by" to "title")
        // linkedMapOf keeps insertion order, so the pairs appear as given; a space encodes as +
        // and & as %26.
        assertEquals("?terms=war+%26+peace&sort_by=title", BuildRequestQuery.buildQueryString(args))
        assertEquals("email=a%2Bb%40mail.example&full_name=Ann", BuildRequestQuery.buildQueryPost(linkedMapOf("email" to "a+b@mail.example", "full_name" to "Ann")))
        // Null and empty maps both give an empty string, with no leading ?.
        assertEquals("", BuildRequestQuery.buildQueryString(null))
        assertEquals("", BuildRequestQuery.buildQueryString(emptyMap()))
    }

    @Test
    fun emailRule() {
        assertTrue(EmailValidate.validate("reader@mail.example"))
        assertFalse(EmailValidate.validate("reader@"))
        assertFalse(EmailValidate.validate("reader mail.example"))
    }
}
