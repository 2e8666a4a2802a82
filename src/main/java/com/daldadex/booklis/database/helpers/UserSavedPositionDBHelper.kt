/*
 * Keeps one saved listening position per book in a SQLite table, through SQLiteOpenHelper. Each
 * write takes the writable database, runs one statement and closes it, so the next call reopens
 * the connection. read does the same with the readable database and maps the first matching row to
 * a UserSavedPositionModel. The table is dropped and rebuilt on any version change, and clear and
 * read create it themselves when their statement throws.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock

import com.daldadex.booklis.database.models.UserSavedPositionModel
import com.daldadex.booklis.database.ops.DBContract.UserSavedPositionEntry

class UserSavedPositionDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * Drops and recreates the table rather than migrating it, so every stored position is lost on
     * a version change.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRY)
        onCreate(db)
    }

    /**
     * Runs the same CREATE TABLE without IF NOT EXISTS, so it throws SQLiteException when the
     * table is already there; call it only when the table is missing.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate() {
        writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * Handled like an upgrade instead of the default downgrade, which throws; the table is dropped
     * and rebuilt.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun clear(): Boolean {
        val db = writableDatabase
        // If the DELETE throws, the table is created instead, so an empty table exists after this
        // call either way, and the result is true in both cases.
        try {
            db.execSQL("DELETE FROM " + UserSavedPositionEntry.TABLE_NAME)
        } catch (e: SQLiteException) {
            // The table does not exist yet, so create it instead
            db.execSQL(SQL_CREATE_ENTRY)
        }

        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(position: UserSavedPositionModel): Boolean {
        val db = writableDatabase

        val values = ContentValues()
        values.put(UserSavedPositionEntry.COLUMN_BOOK_ID, position.book_id)
        values.put(UserSavedPositionEntry.COLUMN_TRACK_ID, position.track_id)
        values.put(UserSavedPositionEntry.COLUMN_POSITION, position.position)
        values.put(UserSavedPositionEntry.COLUMN_UPDATED_AT, position.updated_at)
        values.put(UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME, position.listen_tracks_time)

        // The book id is the primary key, so a second insert for the same book is rejected by this
        // call (false) rather than replacing the row; use update for an existing book.
        val newRowId = db.insert(UserSavedPositionEntry.TABLE_NAME, null, values)

        db.close()

        // db.insert returns -1 on failure, such as a duplicate book_id, so any other row id counts
        // as success.
        return newRowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(position: UserSavedPositionModel): Boolean {
        val db = writableDatabase

        val values = ContentValues()
        // Rows are matched by book_id, which is left out of the values so the key never changes;
        // track, position, timestamp and listened time are all overwritten.
        val whereClause = UserSavedPositionEntry.COLUMN_BOOK_ID + " = ?"
        val whereArgs = arrayOf(position.book_id.toString())
        values.put(UserSavedPositionEntry.COLUMN_TRACK_ID, position.track_id)
        values.put(UserSavedPositionEntry.COLUMN_POSITION, position.position)
        values.put(UserSavedPositionEntry.COLUMN_UPDATED_AT, position.updated_at)
        values.put(UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME, position.listen_tracks_time)

        // The count of updated rows is ignored, so a book with no saved row still yields true.
        db.update(UserSavedPositionEntry.TABLE_NAME, values, whereClause, whereArgs)

        db.close()

        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(book_id: Long): Boolean {
        val db = writableDatabase

        val whereClause = UserSavedPositionEntry.COLUMN_BOOK_ID + " = ?"
        val whereArgs = arrayOf(book_id.toString())

        // Deleting a book with no saved row removes nothing and still returns true.
        db.delete(UserSavedPositionEntry.TABLE_NAME, whereClause, whereArgs)

        db.close()

        return true
    }

    fun read(book_id: Long): UserSavedPositionModel? {
        // A locked database sends control to the catch below, which sleeps one second and calls
        // read again, repeating until the lock clears.
        try {
            val db = readableDatabase

            var cursor: Cursor? = null
            try {
                cursor = db.rawQuery("SELECT * FROM " + UserSavedPositionEntry.TABLE_NAME +" WHERE book_id = " + book_id, null)
            } catch (e: SQLException) {
                // The table does not exist yet, so create it instead
                db.execSQL(SQL_CREATE_ENTRY)
            }

            // Stays null also when the query threw and the table was just created, since cursor is
            // then still null.
            var position_model: UserSavedPositionModel? = null
            // No row for the book gives null.
            if (cursor != null && cursor.moveToFirst()) {
                val track_id =  cursor.getLong(cursor.getColumnIndex(UserSavedPositionEntry.COLUMN_TRACK_ID))
                val position =  cursor.getInt(cursor.getColumnIndex(UserSavedPositionEntry.COLUMN_POSITION))
                val updated_at =  cursor.getString(cursor.getColumnIndex(UserSavedPositionEntry.COLUMN_UPDATED_AT))
                val listen_tracks_time = cursor.getLong(cursor.getColumnIndex(UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME))

                position_model = UserSavedPositionModel(book_id, track_id, position, updated_at, listen_tracks_time)
            }
            cursor?.close()

            db.close()

            return position_model
        } catch (e: SQLiteDatabaseLockedException) {
            // Database is busy: wait a second and try again
            SystemClock.sleep(1000)

            return read(book_id)
        }

    }

    companion object {

        /**
         * Raising or lowering this number runs onUpgrade or onDowngrade on the next open, and both
         * drop the saved positions.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "Booklis.db"

        /**
         * book_id as INTEGER PRIMARY KEY allows only one row per book; updated_at is stored as
         * text and read back as a string.
         */
        private val SQL_CREATE_ENTRY =
                "CREATE TABLE " + UserSavedPositionEntry.TABLE_NAME + " (" +
                        UserSavedPositionEntry.COLUMN_BOOK_ID + " INTEGER PRIMARY KEY," +
                        UserSavedPositionEntry.COLUMN_TRACK_ID + " INTEGER," +
                        UserSavedPositionEntry.COLUMN_POSITION + " INTEGER," +
                        UserSavedPositionEntry.COLUMN_UPDATED_AT + " TEXT," +
                        UserSavedPositionEntry.COLUMN_LISTEN_TRACKS_TIME + " INTEGER)"

        private val SQL_DELETE_ENTRY =
                "DROP TABLE IF EXISTS " + UserSavedPositionEntry.TABLE_NAME
    }
}
