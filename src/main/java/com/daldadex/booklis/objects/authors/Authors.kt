/*
 * Holds one page of authors with its paging counters and neighbouring page urls, which may be
 * null.
 */
package com.daldadex.booklis.objects.authors

data class Authors(
    val total: Long,
    val per_page: Int,
    val current_page: Long,
    val last_page: Long,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Long,
    val to: Long,
    val data: Array<Author>
)
