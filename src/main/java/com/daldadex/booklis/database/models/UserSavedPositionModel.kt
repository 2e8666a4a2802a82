/*
 * Holds one saved listening position and converts it to a UserSavedPosition, filling fields this
 * model lacks with fixed values.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.user.UserSavedPosition

class UserSavedPositionModel (
        val book_id: Long,
        val track_id: Long,
        val position: Int,
        val updated_at: String,
        val listen_tracks_time: Long
) {
    /**
     * Passes 0L for both leading Long arguments and an empty string between position and
     * updated_at, since the model has no values for them.
     */
    fun toDataObject() = UserSavedPosition (
            0L,
            0L,
            book_id,
            track_id,
            position,
            "",
            updated_at,
            listen_tracks_time
    )
}
