/*
 * Holds a user's saved listening position within a book track, with timestamps.
 */
package com.daldadex.booklis.objects.user

data class UserSavedPosition(
    val id: Long,
    val user_id: Long,
    val book_id: Long,
    val track_id: Long,
    val position: Int,
    val created_at: String,
    val updated_at: String,
    val listen_tracks_time: Long
)
