/*
 * Holds an optional token and an optional error string, each null unless passed in.
 */
package com.daldadex.booklis.objects.user

data class JWT(
    val token: String? = null,
    val error: String? = null
)
