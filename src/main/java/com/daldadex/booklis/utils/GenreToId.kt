/*
 * Returns the id of the first genre whose name exactly equals the given one, or null otherwise.
 */
package com.daldadex.booklis.utils

import com.daldadex.booklis.objects.genres.Genre

object GenreToId {
    fun genreToId(genreName: String, genres: ArrayList<Genre>): Long? {
        for (item in genres) {
            if (item.name == genreName) {
                return item.id
            }
        }
        return null
    }
}
