/*
 * Stores one row of settings per user id, in the same Booklis.db file and at the same version used
 * by UserDBHelper. The companion statements serve the lifecycle callbacks, custCreate and the
 * recovery path in read. insert and update copy every field of a UserOptionsModel into columns,
 * updateValue changes a single named column, and read rebuilds a model from the row matching a
 * user id. Each method gets the connection through SQLiteOpenHelper, runs one statement and closes
 * it.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.UserOptionsModel
import com.daldadex.booklis.database.ops.DBContract.UserOptionsEntry

class UserOptionsDBHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Because this helper shares its name and version with UserDBHelper, onCreate here runs only
     * if this helper creates the file first; otherwise this table comes from custCreate or from
     * the catch block in read.
     */
    companion object {
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "Booklis.db"

        /**
         * The flag-like options are INTEGER columns and the quality settings are TEXT; user_id is
         * the primary key, so each user has at most one row.
         */
        private val SQL_CREATE_ENTRY =
            "CREATE TABLE ${UserOptionsEntry.TABLE_NAME} (" +
                    "${UserOptionsEntry.COLUMN_USER_ID} INTEGER PRIMARY KEY," +
                    "${UserOptionsEntry.COLUMN_CLICK_VIBRO} INTEGER," +
                    "${UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON} INTEGER," +
                    "${UserOptionsEntry.COLUMN_SAVING_TRAFFIC} INTEGER," +
                    "${UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY} TEXT," +
                    "${UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY} TEXT," +
                    "${UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY} TEXT," +
                    "${UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN} INTEGER)"

        private val SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${UserOptionsEntry.TABLE_NAME}"
    }

    /**
     * Fails with an SQLiteException if the table already exists, because the statement has no IF
     * NOT EXISTS.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate() {
        this.writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * A version change drops and recreates the table, discarding all stored options; downgrades
     * take the same path.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRY)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    // CRUD

    @Throws(SQLiteConstraintException::class)
    fun insert(userOptions : UserOptionsModel) : Boolean {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(UserOptionsEntry.COLUMN_USER_ID, userOptions.user_id)
        values.put(UserOptionsEntry.COLUMN_CLICK_VIBRO, userOptions.click_vibro)
        values.put(UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON, userOptions.download_wifi_on)
        values.put(UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY, userOptions.download_quality)
        values.put(UserOptionsEntry.COLUMN_SAVING_TRAFFIC, userOptions.saving_traffic)
        values.put(UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY, userOptions.online_wifi_quality)
        values.put(UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY, userOptions.online_mobile_quality)
        values.put(UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN, userOptions.delete_after_listen)

        // Errors on insert, such as a second row with the same user_id, make the result false.
        val newRowId = db.insert(UserOptionsEntry.TABLE_NAME, null, values)
        db.close()
        return newRowId != -1L
    }

    /**
     * Returns true whether or not a row for user_id existed.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(user_id: Long) : Boolean {
        val db = this.writableDatabase
        val selection = "${UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())
        db.delete(UserOptionsEntry.TABLE_NAME, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * The row is found by the user_id argument, yet userOptions.user_id is also written to the key
     * column, so a mismatched id re-keys the row; a clash with another row's key raises
     * SQLiteConstraintException.
     */
    @Throws(SQLiteConstraintException::class)
    fun update(user_id: Long, userOptions: UserOptionsModel) : Boolean {
        val db = this.writableDatabase
        val selection = "${UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())

        val value = ContentValues()
        value.put(UserOptionsEntry.COLUMN_USER_ID, userOptions.user_id)
        value.put(UserOptionsEntry.COLUMN_CLICK_VIBRO, userOptions.click_vibro)
        value.put(UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON, userOptions.download_wifi_on)
        value.put(UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY, userOptions.download_quality)
        value.put(UserOptionsEntry.COLUMN_SAVING_TRAFFIC, userOptions.saving_traffic)
        value.put(UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY, userOptions.online_wifi_quality)
        value.put(UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY, userOptions.online_mobile_quality)
        value.put(UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN, userOptions.delete_after_listen)

        db.update(UserOptionsEntry.TABLE_NAME, value, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * Sets the one column named by field for the given user. The value is always passed as a
     * string, but SQLite's INTEGER affinity stores a numeric string such as "1" in an INTEGER
     * column as the integer 1, so read can get it back with getInt. Returns true whatever the
     * number of rows changed.
     */
    @Throws(SQLiteConstraintException::class)
    fun updateValue(user_id : Long, field : String, value : String) : Boolean {
        val db = this.writableDatabase
        val selection = "${UserOptionsEntry.COLUMN_USER_ID} = ?"
        val selectionArgs = arrayOf(user_id.toString())

        val values = ContentValues()
        values.put(field, value)

        db.update(UserOptionsEntry.TABLE_NAME, values, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * Returns the options row for user_id, or null if there is none or if the table had to be
     * created after the query failed; the returned model takes user_id from the argument, not from
     * the row.
     */
    fun read(user_id: Long) : UserOptionsModel? {
        val db = this.writableDatabase
        var cursor : Cursor? = null
        try {
            // user_id is a Long, so interpolating it puts only digits and an optional minus sign
            // into the SQL.
            cursor = db.rawQuery("SELECT * FROM ${UserOptionsEntry.TABLE_NAME} WHERE ${UserOptionsEntry.COLUMN_USER_ID} = $user_id", null)
        } catch (e: SQLiteException) {
            // The table is missing, so create it
            db.execSQL(SQL_CREATE_ENTRY)
        }

        var userOptions : UserOptionsModel? = null
        if (cursor != null) {
            // Only the first matching row is read; the primary key allows at most one.
            if(cursor.moveToFirst()) {
                val click_vibro: Int = cursor.getInt(cursor.getColumnIndex(UserOptionsEntry.COLUMN_CLICK_VIBRO))
                val download_wifi: Int = cursor.getInt(cursor.getColumnIndex(UserOptionsEntry.COLUMN_DOWNLOAD_WIFI_ON))
                val saving_traffic: Int = cursor.getInt(cursor.getColumnIndex(UserOptionsEntry.COLUMN_SAVING_TRAFFIC))
                val download_quality: String = cursor.getString(cursor.getColumnIndex(UserOptionsEntry.COLUMN_DOWNLOAD_QUALITY))
                val online_wifi_quality: String = cursor.getString(cursor.getColumnIndex(UserOptionsEntry.COLUMN_ONLINE_WIFI_QUALITY))
                val online_mobile_quality: String = cursor.getString(cursor.getColumnIndex(UserOptionsEntry.COLUMN_ONLINE_MOBILE_QUALITY))
                val delete_after_listen: Int = cursor.getInt(cursor.getColumnIndex(UserOptionsEntry.COLUMN_DELETE_AFTER_LISTEN))

                userOptions = UserOptionsModel(user_id, click_vibro, download_wifi, saving_traffic, download_quality, online_wifi_quality, online_mobile_quality, delete_after_listen)
            }
            cursor.close()
        }
        db.close()
        return userOptions
    }
}
