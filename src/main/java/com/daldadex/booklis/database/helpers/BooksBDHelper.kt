/*
 * Stores book records in one SQLite table and turns them back into BookModel objects. Write
 * methods open the writable database, build ContentValues or a WHERE clause keyed on the id
 * column, run one statement and close the connection. Read methods run a raw query, map each
 * cursor row to a BookModel and add author and reader names by looking up author_id and reader_id
 * through the author and reader helpers. The read methods and clear recreate the table if their
 * statement throws an SQLite error.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.AuthorModel
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.database.models.ReaderModel
import com.daldadex.booklis.database.ops.DBContract

/**
 * The version and name passed to SQLiteOpenHelper decide when onCreate, onUpgrade or onDowngrade
 * run, and which file they run against.
 */
class BooksBDHelper(context : Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Used only to look up display names for the author_id and reader_id stored on each row.
     */
    private val authorsDBHelper = AuthorsDBHelper(context)
    private val readersDBHelper = ReadersDBHelper(context)

    companion object {

        // Any change to this value, up or down, sends the open through onUpgrade, which drops the
        // table.
        var DATABASE_VERSION = 1
            private set
        var DATABASE_NAME = "Booklis.db"
            private set

        // The id column is INTEGER PRIMARY KEY, so inserting an id that already exists fails. No
        // column has a default, so a column left out of an insert is stored as NULL.
        private var SQL_CREATE_ENTRY = ("CREATE TABLE "
                + DBContract.BookEntry.TABLE_NAME + " ("
                + DBContract.BookEntry.COLUMN_ID + " INTEGER PRIMARY KEY,"
                + DBContract.BookEntry.COLUMN_AUTHOR_ID + " INTEGER,"
                + DBContract.BookEntry.COLUMN_READER_ID + " INTEGER,"
                + DBContract.BookEntry.COLUMN_TITLE + " TEXT,"
                + DBContract.BookEntry.COLUMN_BIO + " TEXT,"
                + DBContract.BookEntry.COLUMN_COVER + " TEXT,"
                + DBContract.BookEntry.COLUMN_DURATION + " INTEGER,"
                + DBContract.BookEntry.COLUMN_RATING + " REAL,"
                + DBContract.BookEntry.COLUMN_UPDATED_AT + " TEXT,"
                + DBContract.BookEntry.COLUMN_TRACKS_COUNT + " INTEGER,"
                + DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE + " INTEGER)")

        // IF EXISTS lets the drop succeed even when the table was never created.
        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS " + DBContract.BookEntry.TABLE_NAME
    }

    /**
     * Creates the table on demand. Because the SQL has no IF NOT EXISTS, calling this when the
     * table already exists throws.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate() {
        val db = this.writableDatabase
        db.execSQL(SQL_CREATE_ENTRY)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * Drops and recreates the table, so every stored book is lost. The version numbers are not
     * checked.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRY)
        onCreate(db)
    }

    /**
     * Treats a downgrade like an upgrade, so a lower version also wipes and rebuilds the table.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Always returns true. Either the rows are removed, or the table is created empty when the
     * DELETE fails.
     */
    @Throws(SQLiteConstraintException::class)
    fun clear() : Boolean {
        val db = this.writableDatabase
        try {
            db.execSQL("DELETE FROM " + DBContract.BookEntry.TABLE_NAME)
        } catch (ex : SQLiteException) {
            // Table is missing, create it
            db.execSQL(SQL_CREATE_ENTRY)
        }
        return true
    }

    /**
     * The download flag is not written, so a new row starts with a NULL flag until setDownload or
     * unsetDownload is called.
     */
    @Throws(SQLiteConstraintException::class)
    fun insert(book : BookModel) : Boolean{
        val db = this.writableDatabase
        val contentValues = ContentValues()

        contentValues.put(DBContract.BookEntry.COLUMN_ID, book.id)
        contentValues.put(DBContract.BookEntry.COLUMN_AUTHOR_ID, book.author_id)
        contentValues.put(DBContract.BookEntry.COLUMN_READER_ID, book.reader_id)
        contentValues.put(DBContract.BookEntry.COLUMN_TITLE, book.title)
        contentValues.put(DBContract.BookEntry.COLUMN_BIO, book.bio)
        contentValues.put(DBContract.BookEntry.COLUMN_COVER, book.cover)
        contentValues.put(DBContract.BookEntry.COLUMN_DURATION, book.duration)
        contentValues.put(DBContract.BookEntry.COLUMN_RATING, book.rating)
        contentValues.put(DBContract.BookEntry.COLUMN_UPDATED_AT, book.updated_at)
        contentValues.put(DBContract.BookEntry.COLUMN_TRACKS_COUNT, book.tracks_count)

        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be added, for
        // example when the id already exists. That -1 is what turns into false below.
        val newRowId = db.insert(DBContract.BookEntry.TABLE_NAME, null, contentValues)
        db.close()
        return newRowId != -1L
    }

    @Throws(SQLiteConstraintException::class)
    fun update (id : Long, book : BookModel) : Boolean{
        val db = this.writableDatabase
        val cv = ContentValues()

        val where = DBContract.BookEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())

        cv.put(DBContract.BookEntry.COLUMN_AUTHOR_ID, book.author_id)
        cv.put(DBContract.BookEntry.COLUMN_READER_ID, book.reader_id)
        cv.put(DBContract.BookEntry.COLUMN_TITLE, book.title)
        cv.put(DBContract.BookEntry.COLUMN_BIO, book.bio)
        cv.put(DBContract.BookEntry.COLUMN_COVER, book.cover)
        cv.put(DBContract.BookEntry.COLUMN_DURATION, book.duration)
        cv.put(DBContract.BookEntry.COLUMN_RATING, book.rating)
        cv.put(DBContract.BookEntry.COLUMN_UPDATED_AT, book.updated_at)
        cv.put(DBContract.BookEntry.COLUMN_TRACKS_COUNT, book.tracks_count)

        // The number of affected rows is ignored, so an id with no matching row still returns
        // true.
        db.update(DBContract.BookEntry.TABLE_NAME, cv, where, whereArgs)
        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun setDownload (id : Long) : Boolean{
        val db = this.writableDatabase
        val cv = ContentValues()

        val where = DBContract.BookEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())

        cv.put(DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE, 1)

        db.update(DBContract.BookEntry.TABLE_NAME, cv, where, whereArgs)
        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun unsetDownload (id : Long) : Boolean{
        val db = this.writableDatabase
        val cv = ContentValues()

        val where = DBContract.BookEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())

        cv.put(DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE, 0)

        db.update(DBContract.BookEntry.TABLE_NAME, cv, where, whereArgs)
        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete (id : Long) : Boolean{
        val where = DBContract.BookEntry.COLUMN_ID + " = ?"
        val whereArgs = arrayOf(id.toString())

        val db = this.writableDatabase
        db.delete(DBContract.BookEntry.TABLE_NAME, where, whereArgs)
        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun count() : Int {
        var count = 0
        val db = this.readableDatabase
        val cursor : Cursor? = db.rawQuery("SELECT count(*) FROM " + DBContract.BookEntry.TABLE_NAME, null)
        if(cursor != null) {
            if(cursor.moveToFirst()){
                // SQLite names the result column after the expression text, so the lookup key must
                // match "count(*)" exactly as written in the query.
                count = cursor.getInt(cursor.getColumnIndex("count(*)"))
            }
            cursor.close()
        }
        return count
    }

    /**
     * Returns null when no row has this id, or when the query throws. In the second case the table
     * is created and the cursor stays null.
     */
    fun read(id : Long) : BookModel? {
        var book : BookModel? = null
        val db = this.readableDatabase
        var cursor : Cursor? = null
        try {
            // The id is a Long, so joining it into the SQL produces a plain numeric literal.
            cursor = db.rawQuery("SELECT * FROM " + DBContract.BookEntry.TABLE_NAME + " WHERE " + DBContract.BookEntry.COLUMN_ID + " = " + id, null)
        } catch (ex : SQLiteException) {
            // A missing table is the assumed cause. Recreating it leaves the cursor null, so this
            // call returns null and the next call finds an empty table.
            db.execSQL(SQL_CREATE_ENTRY)
        }

        if (cursor != null){
            if(cursor.moveToFirst()) {
                val author_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_AUTHOR_ID))
                val reader_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_READER_ID))
                val title = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TITLE))
                val bio = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_BIO))
                val cover = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_COVER))
                val duration = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DURATION))
                val rating = cursor.getDouble(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_RATING))
                val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_UPDATED_AT))
                val tracks_count = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TRACKS_COUNT))
                val download_enable = cursor.getInt(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE))

                // One extra lookup per book. A missing author or reader gives null here, and the
                // branches below turn that null into an empty name.
                val author : AuthorModel? = authorsDBHelper.read(author_id)
                val reader : ReaderModel? = readersDBHelper.read(reader_id)

                val author_name : String = if (author != null) {
                    author.name
                } else {
                    ""
                }

                val reader_name : String = if (reader != null) {
                    reader.name
                } else {
                    ""
                }

                // The id passed in is reused rather than read from the row; the WHERE clause makes
                // the two equal.
                book = BookModel(id, author_id, author_name, reader_id, reader_name, title, bio, cover, duration, rating, updated_at, tracks_count, download_enable)
            }
            cursor.close()
        }
        db.close()
        return book
    }

    /**
     * Catches SQLException, the parent of SQLiteException, so any SQL failure leads to the
     * table-creation attempt and an empty list.
     */
    fun readToDownload() : ArrayList<BookModel> {
        val books = ArrayList<BookModel>()
        val db = this.readableDatabase
        var cursor : Cursor? = null
        try {
            // Rows whose flag is 0, or NULL because it was never set, are left out. Only books
            // marked by setDownload are returned.
            cursor = db.rawQuery("SELECT * FROM " + DBContract.BookEntry.TABLE_NAME + " WHERE " + DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE + " = " + 1, null)
        } catch (ex : SQLException) {
            db.execSQL(SQL_CREATE_ENTRY)
        }

        if (cursor != null){
            if(cursor.moveToFirst()) {
                // A do/while is used because moveToFirst has already placed the cursor on a row.
                // With 3 rows, the third moveToNext moves past the end, isAfterLast becomes true
                // and the loop stops after 3 books.
                do {
                    val book_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_ID))
                    val author_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_AUTHOR_ID))
                    val reader_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_READER_ID))
                    val title = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TITLE))
                    val bio = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_BIO))
                    val cover = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_COVER))
                    val duration = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DURATION))
                    val rating = cursor.getDouble(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_RATING))
                    val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_UPDATED_AT))
                    val tracks_count = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TRACKS_COUNT))
                    val download_enable = cursor.getInt(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE))

                    // Each row causes two more lookups, so a list of n books triggers 2n helper
                    // reads on top of this query.
                    val author : AuthorModel? = authorsDBHelper.read(author_id)
                    val reader : ReaderModel? = readersDBHelper.read(reader_id)

                    val author_name : String = if (author != null) {
                        author.name
                    } else {
                        ""
                    }

                    val reader_name : String = if (reader != null) {
                        reader.name
                    } else {
                        ""
                    }

                    // Unlike read, the id comes from the row itself, since this query can match
                    // many books.
                    books.add(BookModel(book_id, author_id, author_name, reader_id, reader_name, title, bio, cover, duration, rating, updated_at, tracks_count, download_enable))
                    cursor.moveToNext()
                }while (!cursor.isAfterLast)
            }
            cursor.close()
        }
        // The shared connection is closed after the cursor. The next writableDatabase or
        // readableDatabase call reopens it.
        db.close()
        return books
    }

    /**
     * Returns every book in row order with no filter, or an empty list when the table is empty or
     * the query fails.
     */
    fun readAll() : ArrayList<BookModel> {
        val books = ArrayList<BookModel>()
        val db = this.readableDatabase
        var cursor : Cursor? = null
        try {
            cursor = db.rawQuery("SELECT * FROM " + DBContract.BookEntry.TABLE_NAME, null)
        } catch (ex : SQLiteException) {
            // Same recovery as in read: the table is recreated, the cursor stays null, and an
            // empty list is returned.
            db.execSQL(SQL_CREATE_ENTRY)
        }

        if (cursor != null){
            if(cursor.moveToFirst()) {
                do {
                    val book_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_ID))
                    val author_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_AUTHOR_ID))
                    val reader_id = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_READER_ID))
                    val title = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TITLE))
                    val bio = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_BIO))
                    val cover = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_COVER))
                    val duration = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DURATION))
                    val rating = cursor.getDouble(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_RATING))
                    val updated_at = cursor.getString(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_UPDATED_AT))
                    val tracks_count = cursor.getLong(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_TRACKS_COUNT))
                    val download_enable = cursor.getInt(cursor.getColumnIndex(DBContract.BookEntry.COLUMN_DOWNLOAD_ENABLE))

                    // Names are looked up per row in the same way as readToDownload, with an empty
                    // string when the lookup finds nothing.
                    val author : AuthorModel? = authorsDBHelper.read(author_id)
                    val reader : ReaderModel? = readersDBHelper.read(reader_id)

                    val author_name : String = if (author != null) {
                        author.name
                    } else {
                        ""
                    }

                    val reader_name : String = if (reader != null) {
                        reader.name
                    } else {
                        ""
                    }

                    books.add(BookModel(book_id, author_id, author_name, reader_id, reader_name, title, bio, cover, duration, rating, updated_at, tracks_count, download_enable))
                    // Moving the cursor forward before the isAfterLast check is what ends the
                    // loop. Without this step the same row would be added forever.
                    cursor.moveToNext()
                }while (!cursor.isAfterLast)
            }
            cursor.close()
        }
        db.close()
        return books
    }

}
