/*
 * Holds one track's stored fields, including its book, author and reader ids and display names,
 * and builds a Track from them.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.books.Track

/**
 * next_id and prev_id are nullable, so a track without a neighbour on one side keeps null there;
 * the three name fields default to empty strings.
 */
class TrackModel (

        val id: Long,
        val book_id: Long,
        val book_title: String = "",
        val author_id: Long,
        val author_name: String = "",
        val reader_id: Long,
        val reader_name: String = "",
        val name: String,
        val number: Int,
        val duration: Long,
        val format : String,
        val bitrate : Int,
        val next_id: Long?,
        val prev_id: Long?,
        val updated_at: String

) {

    /**
     * The empty string and the closing true are fixed values for Track parameters this model does
     * not store.
     */
    fun toDataObject(): Track {

        return Track(

                this.id,
                this.book_id,
                this.book_title,
                this.author_id,
                this.author_name,
                this.reader_id,
                this.reader_name,
                this.name,
                this.number,
                this.duration,
                this.format,
                this.bitrate,
                this.next_id,
                this.prev_id,
                "",
                this.updated_at,
                true

        )
    }

}
