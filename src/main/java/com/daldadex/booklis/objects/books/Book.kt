/*
 * Holds one book's record as a Kotlin data class, so equals, hashCode, copy and toString come from
 * these constructor fields.
 */
package com.daldadex.booklis.objects.books

import com.daldadex.booklis.objects.user.UserSavedPosition

/**
 * Only from_db is mutable and defaults to false; saved_position and sizes may be null, and every
 * other field must be supplied.
 */
data class Book(
    val id: Long,
    val author_id  : Long,
    val author_name  : String,
    val reader_id  : Long,
    val reader_name  : String,
    val title  : String,
    val bio  : String,
    val cover  : String,
    val duration  : Long,
    val public  : Boolean,
    val created_at  : String,
    val updated_at  : String,
    val rating  : Double,
    val saved_position: UserSavedPosition?,
    val tracks_count: Long,
    var from_db: Boolean = false,
    val for_subscribers: Boolean,
    val for_patreon : Boolean,
    val sizes: Map<String,String>?
)
