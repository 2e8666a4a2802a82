/*
 * Saves a listening position for a book and track both in the local database and on the server;
 * upd runs both steps. The local step reads the saved row on the calling thread, then inserts or
 * updates it in the background with a UTC timestamp, keeping any accumulated listen_tracks_time.
 * The remote step runs only when a network connection is reported and tries once more on
 * ConnectException.
 */
package com.daldadex.booklis.audio

import android.content.Context

import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.UserSavedPositionModel
import com.daldadex.booklis.utils.NetworkConn

import java.net.ConnectException

import org.jetbrains.anko.doAsync
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class UpdPosition (private val context: Context) {

    /**
     * Timestamps are stored as year-month-day hours:minutes:seconds in 24-hour form.
     */
    private val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    private var userSavedPositionDBHelper: UserSavedPositionDBHelper = UserSavedPositionDBHelper(context)
    private var userApi: UserApi = UserApi(context)

    fun upd(book_id: Long, track_id: Long, positionNow: Int) {
        updLocal(book_id, track_id, positionNow)
        updRemote(book_id, track_id, positionNow)
    }

    fun updLocal(book_id: Long, track_id: Long, positionNow: Int) {
        //check if local data
        var positionDb = userSavedPositionDBHelper.read(book_id);

        // The row is read before switching threads, so the choice between insert and update
        // follows the state at call time; a new row starts listen_tracks_time at 0.
        doAsync {
            //Local
            val now = DateTime.now(DateTimeZone.UTC)

            if (positionDb == null) {
                userSavedPositionDBHelper.insert(UserSavedPositionModel(
                        book_id = book_id,
                        track_id = track_id,
                        position = positionNow,
                        updated_at = now.toString(fmt),
                        listen_tracks_time = 0
                ))
            } else {
                userSavedPositionDBHelper.update(UserSavedPositionModel(
                        book_id = book_id,
                        track_id = track_id,
                        position = positionNow,
                        updated_at = now.toString(fmt),
                        listen_tracks_time = positionDb.listen_tracks_time
                ))
            }
        }
    }

    fun updRemote(book_id: Long, track_id: Long, positionNow: Int) {
        //Remote
        if (NetworkConn.isNetworkConnected(context)) {
            // A second ConnectException, or any other exception, is not caught here and never
            // reaches the caller.
            doAsync {
                try {
                    userApi.savePosition(
                            book_id = book_id,
                            track_id = track_id,
                            position = positionNow
                    )
                } catch (e: ConnectException) {
                    userApi.savePosition(
                            book_id = book_id,
                            track_id = track_id,
                            position = positionNow
                    )
                }
            }
        }

    }
}
