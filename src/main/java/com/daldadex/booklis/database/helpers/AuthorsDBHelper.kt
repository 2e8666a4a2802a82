/*
 * Reads and writes rows of the authors table in the SQLite file "Booklis.db" at schema version 1.
 * Each method opens its own writable or readable database and closes it before it returns, so
 * calls do not share an open handle. A schema upgrade or downgrade drops the table and recreates
 * it empty. If the SELECT in read or readAll throws SQLiteException, the table is created and the
 * caller gets null or an empty list instead of an error.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.AuthorModel
import com.daldadex.booklis.database.ops.DBContract

class AuthorsDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * CREATE TABLE has no IF NOT EXISTS, so calling this when the table already exists throws
     * SQLiteException.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate(){
        this.writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_ENTRY)
        // Runs after the DROP, so the table always comes back empty with the current columns.
        onCreate(db)
    }

    /**
     * Overridden because SQLiteOpenHelper's default onDowngrade throws; here a lower version also
     * wipes and recreates the table.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(author: AuthorModel): Boolean {
        // Gets the data repository in write mode
        val db = writableDatabase
        // Create a new map of values, where column names are the keys
        val values = ContentValues()
        // The id is written explicitly, so the row key equals the author's id rather than one
        // SQLite assigns.
        values.put(DBContract.AuthorEntry.COLUMN_ID, author.id)
        values.put(DBContract.AuthorEntry.COLUMN_NAME, author.name)
        values.put(DBContract.AuthorEntry.COLUMN_BIO, author.bio)
        values.put(DBContract.AuthorEntry.COLUMN_PHOTO, author.photo)
        values.put(DBContract.AuthorEntry.COLUMN_RATING, author.rating)
        values.put(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT, author.books_count)
        values.put(DBContract.AuthorEntry.COLUMN_UPDATED_AT, author.updated_at)

        // Insert the new row
        val newRowId = db.insert(DBContract.AuthorEntry.TABLE_NAME, null, values)
        // Closing here means the next call on this helper reopens the database.
        db.close()
        // False when db.insert failed (-1).
        return newRowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, author: AuthorModel): Boolean{
        // Gets the data repository in write mode
        val db = writableDatabase

        // The row is chosen by the id argument, not by author.id, and the id column is never
        // changed.
        val values = ContentValues()
        val where = DBContract.AuthorEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())
        values.put(DBContract.AuthorEntry.COLUMN_NAME, author.name)
        values.put(DBContract.AuthorEntry.COLUMN_BIO, author.bio)
        values.put(DBContract.AuthorEntry.COLUMN_PHOTO, author.photo)
        values.put(DBContract.AuthorEntry.COLUMN_RATING, author.rating)
        values.put(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT, author.books_count)
        values.put(DBContract.AuthorEntry.COLUMN_UPDATED_AT, author.updated_at)
        val rows = db.update(DBContract.AuthorEntry.TABLE_NAME,
                values,
                where,
                whereArgs)
        db.close()
        // Returns false when no row matched the id.
        return rows > 0
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long): Boolean {
        // Gets the data repository in write mode
        val db = writableDatabase

        val where = DBContract.AuthorEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())
        // Specify arguments in placeholder order.
        // Issue SQL statement.
        db.delete(DBContract.AuthorEntry.TABLE_NAME, where, whereArgs)
        db.close()
        // Returns true even when no row had that id.
        return true
    }

    fun read(id: Long):AuthorModel?{
        val db = readableDatabase
        var cursor: Cursor? = null
        var author: AuthorModel? = null
        try {
            // Builds the query by concatenating the numeric id; SELECT * returns every column of
            // the matching row.
            cursor = db.rawQuery("SELECT * FROM " + DBContract.AuthorEntry.TABLE_NAME + " WHERE id = " + id, null)
        } catch (e: SQLiteException) {
            // When the query fails, the cursor stays null, the table is created, and the method
            // returns null.
            db.execSQL(SQL_CREATE_ENTRY)
        }
        if (cursor != null) {
            // moveToFirst is false when no row matches, so author stays null.
            if (cursor.moveToFirst()) {
                var name = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_NAME))
                var bio = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BIO))
                var photo = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_PHOTO))
                var rating = cursor.getDouble(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_RATING))
                var books_count = cursor.getLong(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT))
                var updated_at = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_UPDATED_AT))
                author = AuthorModel(id,name,bio,photo,rating, books_count,updated_at)
            }
            cursor.close()
        }
        db.close()
        return author
    }

    fun readAll():ArrayList<AuthorModel>{
        val authors=ArrayList<AuthorModel>()
        val db = readableDatabase
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery("SELECT * FROM " + DBContract.AuthorEntry.TABLE_NAME, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Walks each row from first to last, advancing with moveToNext at the end of the
                // loop body.
                while (!cursor.isAfterLast()) {
                    var id = cursor.getLong(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_ID))
                    var name = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_NAME))
                    var bio = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BIO))
                    var photo = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_PHOTO))
                    var rating = cursor.getDouble(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_RATING))
                    var books_count = cursor.getLong(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_BOOKS_COUNT))
                    var updated_at = cursor.getString(cursor.getColumnIndex(DBContract.AuthorEntry.COLUMN_UPDATED_AT))
                    authors.add(AuthorModel(id,name,bio,photo,rating,books_count,updated_at))
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
        db.close()
        // Empty when the table has no rows or the query failed.
        return authors
    }

    companion object {
        // If you change the database schema, you must increment the database version.
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "Booklis.db"

        /**
         * The id column is INTEGER PRIMARY KEY, so it doubles as the SQLite rowid and must be
         * unique.
         */
        private var SQL_CREATE_ENTRY =
                "CREATE TABLE " + DBContract.AuthorEntry.TABLE_NAME + " (" +
                        DBContract.AuthorEntry.COLUMN_ID + " INTEGER PRIMARY KEY," +
                        DBContract.AuthorEntry.COLUMN_NAME + " TEXT," +
                        DBContract.AuthorEntry.COLUMN_BIO + " TEXT," +
                        DBContract.AuthorEntry.COLUMN_PHOTO + " TEXT," +
                        DBContract.AuthorEntry.COLUMN_RATING + " REAL," +
                        DBContract.AuthorEntry.COLUMN_BOOKS_COUNT + " INTEGER," +
                        DBContract.AuthorEntry.COLUMN_UPDATED_AT + " TEXT" +
                        ")"

        /**
         * IF EXISTS keeps the upgrade path from failing when the table was never created.
         */
        private var SQL_DELETE_ENTRY =
                "DROP TABLE IF EXISTS " + DBContract.AuthorEntry.TABLE_NAME

    }

}
