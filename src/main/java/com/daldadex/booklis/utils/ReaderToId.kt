/*
 * Returns the id of the first reader whose name exactly equals the given one, or null if none
 * match.
 */
package com.daldadex.booklis.utils

import com.daldadex.booklis.objects.readers.ReaderItem

object ReaderToId {
    fun readerToId(readerName: String, readers: ArrayList<ReaderItem>): Long? {
        for (item in readers) {
            if (item.name == readerName) {
                return item.id
            }
        }
        return null
    }
}
