/*
 * Describes one stored file of a track, with its format, bitrate, path, download link and expiry,
 * size and an optional sha256.
 */
package com.daldadex.booklis.objects.books

/**
 * Data class equality compares every field, so copies differing only in timestamps are unequal.
 */
data class TrackStore(
        val id: Long,
        val track_id: Long,
        val format: String,
        val bitrate: Int,
        val path: String,
        val created_at: String,
        val updated_at: String,
        val next_id: Long?,
        val prev_id: Long?,
        val download_url: String,
        val link_expire_time: String,
        val size: Long,
        val sha256: String?
)
