/*
 * Holds one page of Book results with its paging counters and neighbouring page URLs.
 */
package com.daldadex.booklis.objects.books

/**
 * The generated equals compares the data array by reference, not by its contents.
 */
data class Books(
    val total: Long,
    val per_page: Int,
    val current_page: Int,
    val last_page: Int,
    val next_page_url: String?,
    val prev_page_url: String?,
    val from: Int,
    val to: Int,
    val data: Array<Book>
)
