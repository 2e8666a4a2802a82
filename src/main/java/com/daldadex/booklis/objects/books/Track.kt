/*
 * Holds one track's data together with its book, author and reader ids and names, so no separate
 * lookup is needed to show them; next_id and prev_id are nullable.
 */
package com.daldadex.booklis.objects.books

/**
 * As a data class, equals and hashCode include the mutable from_db flag, which defaults to false.
 */
data class Track(
        val id: Long,
        val book_id: Long,
        val book_title: String,
        val author_id: Long,
        val author_name: String,
        val reader_id: Long,
        val reader_name: String,
        val name: String,
        val number: Int,
        val duration: Long,
        val format: String,
        val bitrate: Int,
        val next_id: Long?,
        val prev_id: Long?,
        val created_at: String,
        val updated_at: String,
        var from_db: Boolean = false
)
