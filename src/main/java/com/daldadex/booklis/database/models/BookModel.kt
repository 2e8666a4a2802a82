/*
 * Holds a book's stored fields and builds a Book from them, filling every field the model lacks
 * with a fixed value. author_name is a var with an empty default, so it can be set after
 * construction.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.books.Book

class BookModel (

        val id: Long,
        val author_id: Long,
        var author_name: String = "",
        val reader_id: Long,
        val reader_name: String = "",
        val title: String,
        val bio: String,
        val cover: String,
        val duration: Long,
        val rating: Double,
        val updated_at: String,
        val tracks_count: Long,
        val download_enable: Int = 0

) {

    fun toDataObject(): Book {

        // The fixed true, "", null, true, false, false and null fill Book parameters that this
        // model does not store, so every Book built here gets the same values for them.
        return Book (

                this.id,
                this.author_id,
                this.author_name,
                this.reader_id,
                this.reader_name,
                this.title,
                this.bio,
                this.cover,
                this.duration,
                true,
                "",
                this.updated_at,
                this.rating,
                null,
                this.tracks_count,
                true,
                false,
                false,
                null
        )

    }
}
