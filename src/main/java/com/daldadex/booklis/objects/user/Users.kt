/*
 * Holds one page of User records with paging counters and nullable links to adjacent pages.
 */
package com.daldadex.booklis.objects.user

data class Users(
    val total: Long,
    val per_page: Int,
    val current_page: Long,
    val last_page: Long,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Long,
    val to: Long,
    val data: Array<User>
)
