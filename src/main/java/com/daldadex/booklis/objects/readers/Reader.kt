/*
 * Holds one reader record; data class equality compares all eight fields, including the Double
 * rating.
 */
package com.daldadex.booklis.objects.readers

data class Reader(
    val id: Long,
    val name: String,
    val bio: String,
    val photo: String,
    val rating: Double,
    val books_count: Long,
    val created_at: String,
    val updated_at: String
)
