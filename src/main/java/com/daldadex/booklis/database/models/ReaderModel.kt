/*
 * Holds a reader's stored fields and turns them into a Reader object for the rest of the app.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.readers.Reader

class ReaderModel (

        val id: Long,
        val name: String,
        val bio: String,
        val photo: String,
        val rating: Double,
        val books_count: Long,
        val updated_at: String

) {

    /**
     * Reader takes rating and books_count before the empty string and updated_at, an order unlike
     * Author's.
     */
    fun toDataObject() : Reader {

        return Reader(
                this.id,
                this.name,
                this.bio,
                this.photo,
                this.rating,
                this.books_count,
                "",
                this.updated_at
        )
    }
}
