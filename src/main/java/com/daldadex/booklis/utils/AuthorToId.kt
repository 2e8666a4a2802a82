/*
 * Returns the id of the first author whose name exactly equals the given one, or null if none
 * match.
 */
package com.daldadex.booklis.utils

import com.daldadex.booklis.objects.authors.AuthorItem

object AuthorToId {
    fun authorToId(authorName: String, authors: ArrayList<AuthorItem>): Long? {
        for (item in authors) {
            if (item.name == authorName) {
                return item.id
            }
        }
        return null
    }
}
