/*
 * Gathers table and column names for the app's SQLite database, one nested class per table, each
 * exposing its strings through a companion object so callers write, for example,
 * DBContract.BookEntry.COLUMN_TITLE. Nothing here holds state or runs queries; it only supplies
 * names, so any table built or queried with them depends on these strings staying the same. Tables
 * relate through shared id-named columns such as book_id, author_id, reader_id and user_id.
 */
package com.daldadex.booklis.database.ops

import android.provider.BaseColumns

object DBContract {
    /**
     * Profile row of the users table, keyed by id, with updated_at alongside the fields.
     */
    class UserEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "users"

            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_FULL_NAME = "full_name"
            val COLUMN_EMAIL = "email"
            val COLUMN_PHOTO = "photo"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * Declares no id of its own; user_id is its only column that names another table's row, tying
     * each options row to a user.
     */
    class UserOptionsEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "user_options"

            val COLUMN_USER_ID = "user_id"

            val COLUMN_CLICK_VIBRO = "click_vibro"

            val COLUMN_DOWNLOAD_WIFI_ON = "download_wifi_on"
            val COLUMN_SAVING_TRAFFIC = "saving_traffic"

            val COLUMN_DOWNLOAD_QUALITY = "download_quality"

            val COLUMN_ONLINE_WIFI_QUALITY = "online_wifi_quality"
            val COLUMN_ONLINE_MOBILE_QUALITY = "online_mobile_quality"

            val COLUMN_DELETE_AFTER_LISTEN = "delete_after_listen"
        }
    }

    /**
     * Uses the same column names as AuthorEntry; only TABLE_NAME differs.
     */
    class ReaderEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "readers"

            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_BIO = "bio"
            val COLUMN_PHOTO = "photo"
            val COLUMN_RATING = "rating"
            val COLUMN_BOOKS_COUNT = "books_count"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    class AuthorEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "authors"

            val COLUMN_ID = "id"
            val COLUMN_NAME = "name"
            val COLUMN_BIO = "bio"
            val COLUMN_PHOTO = "photo"
            val COLUMN_RATING = "rating"
            val COLUMN_BOOKS_COUNT = "books_count"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * Links each book to the authors and readers tables through author_id and reader_id.
     */
    class BookEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "books"

            val COLUMN_ID = "id"
            val COLUMN_AUTHOR_ID = "author_id"
            val COLUMN_READER_ID = "reader_id"
            val COLUMN_TITLE = "title"
            val COLUMN_BIO = "bio"
            val COLUMN_COVER = "cover"
            val COLUMN_DURATION = "duration"
            val COLUMN_RATING = "rating"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_TRACKS_COUNT = "tracks_count"
            val COLUMN_DOWNLOAD_ENABLE = "download_enable"
        }
    }

    /**
     * Repeats author_id and reader_id next to book_id, and adds next_id and prev_id columns
     * alongside number.
     */
    class TrackEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "tracks"

            val COLUMN_ID = "id"
            val COLUMN_BOOK_ID = "book_id"
            val COLUMN_AUTHOR_ID = "author_id"
            val COLUMN_READER_ID = "reader_id"
            val COLUMN_NAME = "name"
            val COLUMN_NUMBER = "number"
            val COLUMN_DURATION = "duration"
            val COLUMN_FORMAT = "format"
            val COLUMN_BITRATE = "bitrate"
            val COLUMN_NEXT_ID = "next_id"
            val COLUMN_PREV_ID = "prev_id"
            val COLUMN_UPDATED_AT = "updated_at"
        }
    }

    /**
     * Has no id column; only the token string and exp_date.
     */
    class JWTEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "jwt_token"

            val COLUMN_JWT = "jwt"
            val COLUMN_EXP_DATE = "exp_date"
        }
    }

    /**
     * Its five column names match UserSavedPositionModel's constructor parameters one to one, and
     * like user_options it declares no id column.
     */
    class UserSavedPositionEntry : BaseColumns {
        companion object {
            val TABLE_NAME = "user_saved_position"

            val COLUMN_BOOK_ID = "book_id"

            val COLUMN_TRACK_ID = "track_id"

            val COLUMN_POSITION = "position"
            val COLUMN_UPDATED_AT = "updated_at"
            val COLUMN_LISTEN_TRACKS_TIME = "listen_tracks_time"
        }
    }
}
