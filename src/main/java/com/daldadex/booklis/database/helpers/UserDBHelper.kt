/*
 * Keeps user records in one table of the SQLite file Booklis.db, using SQLiteOpenHelper, which
 * opens the file lazily and runs onCreate, onUpgrade or onDowngrade as needed. The create and drop
 * statements in the companion object serve the lifecycle callbacks, custCreate and the recovery
 * paths in clear and read. Each CRUD method maps UserModel fields to columns by hand, runs one
 * statement and closes the connection, so the next call reopens it.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.UserModel
import com.daldadex.booklis.database.ops.DBContract.UserEntry

class UserDBHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * The file name and version match UserOptionsDBHelper, so both helpers open one database file;
     * onCreate runs only for the helper that creates the file first, and the other table must come
     * from custCreate or from the catch paths below.
     */
    companion object {
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "Booklis.db"

        private val SQL_CREATE_ENTRY =
            "CREATE TABLE ${UserEntry.TABLE_NAME} (" +
                    "${UserEntry.COLUMN_ID} INTEGER PRIMARY KEY," +
                    "${UserEntry.COLUMN_NAME} TEXT," +
                    "${UserEntry.COLUMN_FULL_NAME} TEXT," +
                    "${UserEntry.COLUMN_EMAIL} TEXT," +
                    "${UserEntry.COLUMN_PHOTO} TEXT," +
                    "${UserEntry.COLUMN_UPDATED_AT} TEXT)"

        private val SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${UserEntry.TABLE_NAME}"
    }

    /**
     * Runs the plain CREATE TABLE, which fails with an SQLiteException when the table already
     * exists, so it only works on a file that lacks this table.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate() {
        this.writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * Any version change drops the table and rebuilds it empty, so stored users are lost rather
     * than migrated.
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
    fun clear() : Boolean {
        // If the DELETE fails, the table is taken to be missing and is created, so clear leaves an
        // empty table either way; unlike the other methods, it leaves the connection open.
        val db = this.writableDatabase
        try {
            db.execSQL("DELETE FROM ${UserEntry.TABLE_NAME}")
        } catch (e: SQLiteException) {
            // The table is missing, so create it
            db.execSQL(SQL_CREATE_ENTRY)
        }
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(user : UserModel) : Boolean {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put(UserEntry.COLUMN_ID, user.id)
        values.put(UserEntry.COLUMN_NAME, user.name)
        values.put(UserEntry.COLUMN_FULL_NAME, user.full_name)
        values.put(UserEntry.COLUMN_EMAIL, user.email)
        values.put(UserEntry.COLUMN_PHOTO, user.photo)
        values.put(UserEntry.COLUMN_UPDATED_AT, user.updated_at)

        // Any insert error is reported by insert as -1, so false tells that no row was written.
        val newRowId = db.insert(UserEntry.TABLE_NAME, null, values)
        db.close()
        return newRowId != -1L
    }

    /**
     * Removes the row whose key equals id and returns true whether or not any row matched.
     */
    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long) : Boolean {
        val db = this.writableDatabase
        val selection = "${UserEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())
        db.delete(UserEntry.TABLE_NAME, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * The row is found by the id argument, but user.id is also written into the key column, so
     * update(5, user with id 7) moves row 5 to key 7, and a clash with an existing key 7 raises
     * SQLiteConstraintException.
     */
    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, user : UserModel) : Boolean {
        val db = this.writableDatabase
        val selection = "${UserEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        val value = ContentValues()
        value.put(UserEntry.COLUMN_ID, user.id)
        value.put(UserEntry.COLUMN_NAME, user.name)
        value.put(UserEntry.COLUMN_FULL_NAME, user.full_name)
        value.put(UserEntry.COLUMN_EMAIL, user.email)
        value.put(UserEntry.COLUMN_PHOTO, user.photo)
        value.put(UserEntry.COLUMN_UPDATED_AT, user.updated_at)

        db.update(UserEntry.TABLE_NAME, value, selection, selectionArgs)
        db.close()
        return true
    }

    /**
     * Returns the first row the query yields, or null when the table is empty or had to be created
     * after the query failed.
     */
    fun read() : UserModel? {
        val db = this.readableDatabase
        var cursor: Cursor? = null
        try {
           cursor = db.rawQuery("select * from ${UserEntry.TABLE_NAME}", null)
        } catch (e: SQLiteException) {
            // The table is missing, so create it
            db.execSQL(SQL_CREATE_ENTRY)
        }

        var userModel : UserModel? = null
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                val id: Long = cursor.getLong(cursor.getColumnIndex(UserEntry.COLUMN_ID))
                val name: String = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_NAME))
                val full_name: String = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_FULL_NAME))
                val email: String = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_EMAIL))
                val photo: String = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_PHOTO))
                val updated_at: String = cursor.getString(cursor.getColumnIndex(UserEntry.COLUMN_UPDATED_AT))

                userModel = UserModel(id, name, full_name, email, photo, updated_at)
            }
            cursor.close()
        }
        db.close()
        return userModel
    }
}
