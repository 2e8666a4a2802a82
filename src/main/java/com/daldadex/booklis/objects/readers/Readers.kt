/*
 * Holds one page of Reader entries with its paging counters; either page URL may be null.
 */
package com.daldadex.booklis.objects.readers

/**
 * Because data is an Array, generated equals and hashCode compare it by reference, not by
 * contents.
 */
data class Readers(
    val total: Long,
    val per_page: Int,
    val current_page: Long,
    val last_page: Long,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Long,
    val to: Long,
    val data: Array<Reader>
)
