/*
 * Holds one genre's fields as plain values, with created_at and updated_at kept as raw strings.
 */
package com.daldadex.booklis.objects.genres

data class Genre(
    val id: Long,
    val name: String,
    val hex_color: String,
    val created_at: String,
    val updated_at: String
)
