/*
 * Pairs an author id with a name and leaves out the other profile fields.
 */
package com.daldadex.booklis.objects.authors

data class AuthorItem(
    val id: Long,
    val name: String
)
