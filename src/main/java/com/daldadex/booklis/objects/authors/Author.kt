/*
 * Holds one author record: profile text, photo reference, timestamps, rating and book count.
 */
package com.daldadex.booklis.objects.authors

data class Author(
    val id: Long,
    val name: String,
    val bio: String,
    val photo: String,
    val created_at: String,
    val updated_at: String,
    val rating: Double,
    val books_count: Long
)
