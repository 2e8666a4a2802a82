/*
 * Keeps reader profiles (id, name, bio, photo, rating, book count and update time) in a table of
 * the shared Booklis.db file and maps its rows to ReaderModel objects. insert and update write
 * every column from a ReaderModel, and delete removes a row by id. read fetches one row by id, and
 * readAll returns every row in cursor order. Each call opens the database and closes it before
 * returning. JWTDBHelper uses the same file name and version, so only the helper that opens the
 * file first has its onCreate run; for that reason both read methods create this table when their
 * query throws.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.ReaderModel
import com.daldadex.booklis.database.ops.DBContract

import java.util.ArrayList

class ReadersDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Creates the reader table for callers that find it missing. The statement lacks IF NOT
     * EXISTS, so running it when the table already exists raises an SQLite error.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate(){
        this.writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    companion object {
        // If we add any changes to DB structure we need to update DATABASE_VERSION
        // then all devices upgrade their DB with onUpgrade fun
        val DATABASE_NAME : String = "Booklis.db"
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade, which here drops and recreates
         * only the reader table. All stored readers are lost in that case.
         */
        val DATABASE_VERSION: Int = 1

        private var SQL_CREATE_ENTRY =
            "CREATE TABLE " + DBContract.ReaderEntry.TABLE_NAME + " (" +
                     DBContract.ReaderEntry.COLUMN_ID + " INTEGER PRIMARY KEY," +
                     DBContract.ReaderEntry.COLUMN_NAME + " TEXT," +
                     DBContract.ReaderEntry.COLUMN_BIO + " TEXT," +
                     DBContract.ReaderEntry.COLUMN_PHOTO + " TEXT," +
                     DBContract.ReaderEntry.COLUMN_RATING + " REAL," +
                     DBContract.ReaderEntry.COLUMN_BOOKS_COUNT + " INTEGER," +
                     DBContract.ReaderEntry.COLUMN_UPDATED_AT + " TEXT)"

        /**
         * IF EXISTS keeps the drop from failing when this table was never created in the shared
         * file.
         */
        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS ${DBContract.ReaderEntry.TABLE_NAME}"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRY)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(reader: ReaderModel): Boolean {

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // Create a new map of values, where column names are the keys
        val values = ContentValues()

        // COLUMN_ID is the INTEGER PRIMARY KEY, so inserting an id that is already stored fails
        // inside insert, no row is added and the method returns false.
        values.put(DBContract.ReaderEntry.COLUMN_ID, reader.id)
        values.put(DBContract.ReaderEntry.COLUMN_NAME, reader.name)
        values.put(DBContract.ReaderEntry.COLUMN_BIO, reader.bio)
        values.put(DBContract.ReaderEntry.COLUMN_PHOTO, reader.photo)
        values.put(DBContract.ReaderEntry.COLUMN_RATING, reader.rating)
        values.put(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT, reader.books_count)
        values.put(DBContract.ReaderEntry.COLUMN_UPDATED_AT, reader.updated_at)

        // Insert the new row
        val newRowId = db.insert(DBContract.ReaderEntry.TABLE_NAME, null, values)

        db.close()
        return newRowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update(id: Long, reader: ReaderModel) :Boolean{

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // New values for the row
        val values = ContentValues()

        // Which row to update, based on the id
        val selection = "${DBContract.ReaderEntry.COLUMN_ID} = ?"
        val selectionArgs = arrayOf(id.toString())

        // The id column is rewritten as well. If reader.id differs from the id argument, the row
        // moves to the new key. If that key is already taken, the primary-key constraint makes
        // db.update throw.
        values.put(DBContract.ReaderEntry.COLUMN_ID, reader.id)

        values.put(DBContract.ReaderEntry.COLUMN_NAME, reader.name)

        values.put(DBContract.ReaderEntry.COLUMN_BIO, reader.bio)

        values.put(DBContract.ReaderEntry.COLUMN_PHOTO, reader.photo)

        values.put(DBContract.ReaderEntry.COLUMN_RATING, reader.rating)

        values.put(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT, reader.books_count)

        values.put(DBContract.ReaderEntry.COLUMN_UPDATED_AT, reader.updated_at)

        // The count of changed rows is discarded, so an id with no stored row still yields true.
        db.update(DBContract.ReaderEntry.TABLE_NAME, values, selection, selectionArgs)

        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete(id: Long) :Boolean{

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // Define 'where' part of query.
        val selection = "${DBContract.ReaderEntry.COLUMN_ID} = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(id.toString())
        // The deleted-row count is not checked, so true comes back even when the id matched
        // nothing.
        db.delete(DBContract.ReaderEntry.TABLE_NAME, selection, selectionArgs)

        db.close()
        return true
    }

    fun read(id: Long) : ReaderModel? {

        var reader: ReaderModel? = null
        val db = this.readableDatabase

        // The table may not exist yet; create it if the query fails
        var c: Cursor?=null
        try {
            // The Long id is placed into the SQL text as a number. An id with no row leaves the
            // cursor empty, so moveToFirst fails and null is returned.
            c = db.rawQuery("SELECT * FROM ${DBContract.ReaderEntry.TABLE_NAME} WHERE ${DBContract.ReaderEntry.COLUMN_ID} = $id", null)
        }
        catch (e : SQLiteException) {
            // On this path c stays null, so the call returns null for the newly created, empty
            // table.
            db.execSQL(SQL_CREATE_ENTRY)
        }


        if (c != null && c.moveToFirst()) {

            val nameColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_NAME))
            val bioColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_BIO))
            val photoColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_PHOTO))
            val ratingColumn = c.getDouble(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_RATING))
            val books_countColumn = c.getLong(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT))
            val updated_atColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_UPDATED_AT))
            // The id argument is reused instead of being read from the row. It equals the stored
            // id because the query filtered on it.
            reader = ReaderModel(id, nameColumn, bioColumn, photoColumn, ratingColumn, books_countColumn, updated_atColumn)
        }
        c?.close()

        db.close()
        return reader
    }

    fun readAll(): ArrayList<ReaderModel> {

        val readersList = ArrayList<ReaderModel>()
        var readerModel: ReaderModel
        val db = this.readableDatabase

        // The table may not exist yet; create it if the query fails
        var c: Cursor?=null
        try {
            c = db.rawQuery("SELECT * FROM ${DBContract.ReaderEntry.TABLE_NAME}", null)
        }
        catch (e : SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        }


        if (c != null && c.moveToFirst()) {
            // moveToFirst places the cursor on the first row, and the loop maps one row per pass,
            // advancing with moveToNext until isAfterLast. Each row is therefore added exactly
            // once. When the table is empty or the query failed, the list is returned empty.
            while (!c.isAfterLast) {
                val idColumn = c.getLong(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_ID))
                val nameColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_NAME))
                val bioColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_BIO))
                val photoColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_PHOTO))
                val ratingColumn = c.getDouble(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_RATING))
                val books_countColumn = c.getLong(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_BOOKS_COUNT))
                val updated_atColumn = c.getString(c.getColumnIndex(DBContract.ReaderEntry.COLUMN_UPDATED_AT))
                readerModel = ReaderModel(idColumn, nameColumn, bioColumn, photoColumn, ratingColumn, books_countColumn, updated_atColumn)
                readersList.add(readerModel)
                c.moveToNext()
            }
        }
        c?.close()

        db.close()
        return readersList
    }

}
