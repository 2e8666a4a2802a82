/*
 * Wraps a single uuid string in a data class with value equality.
 */
package com.daldadex.booklis.objects.user

data class UUID(
    val uuid: String
)
