/*
 * Holds an author's stored fields and turns them into an Author object for the rest of the app.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.authors.Author

class AuthorModel (

        val id: Long,
        val name: String,
        val bio: String,
        val photo: String,
        val rating: Double,
        val books_count: Long,
        val updated_at: String

) {

    /**
     * The fifth Author argument, not kept in this model, is always an empty string.
     */
    fun toDataObject() : Author {

        return Author(
                this.id,
                this.name,
                this.bio,
                this.photo,
                "",
                this.updated_at,
                this.rating,
                this.books_count
        )
    }
}
