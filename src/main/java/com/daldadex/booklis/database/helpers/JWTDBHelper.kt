/*
 * Stores a token and its expiry text in one table of the Booklis.db SQLite file. insert adds a
 * row, update deletes the stored rows and then calls insert, delete clears rows, and read returns
 * the first row as a JWTModel or null. Each method opens the writable database and closes it
 * before returning. ReadersDBHelper opens the same file at the same version, so this table may not
 * exist when the other helper created the file; read then creates it after its query fails.
 */
package com.daldadex.booklis.database.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.daldadex.booklis.database.models.JWTModel
import com.daldadex.booklis.database.ops.DBContract

class JWTDBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Creates the token table on demand. The statement has no IF NOT EXISTS clause, so running it
     * when the table already exists raises an SQLite error.
     */
    @Throws(SQLiteConstraintException::class)
    fun custCreate(){
        this.writableDatabase.execSQL(SQL_CREATE_ENTRY)
    }

    companion object {
        val DATABASE_NAME : String = "Booklis.db"
        val DATABASE_VERSION: Int = 1

        private var SQL_CREATE_ENTRY =
                "CREATE TABLE " + DBContract.JWTEntry.TABLE_NAME + " (" +
                        DBContract.JWTEntry.COLUMN_JWT + " TEXT," +
                        DBContract.JWTEntry.COLUMN_EXP_DATE + " TEXT)"


        private var SQL_DELETE_ENTRY = "DROP TABLE IF EXISTS " + DBContract.JWTEntry.TABLE_NAME
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRY)
    }

    /**
     * Drops and recreates only the token table, so any stored token is lost on a version change.
     * onDowngrade reuses this same path.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRY)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    @Throws(SQLiteConstraintException::class)
    fun insert(jwt: JWTModel): Boolean {

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // Create a new map of values, where column names are the keys
        val values = ContentValues()

        values.put(DBContract.JWTEntry.COLUMN_JWT, jwt.jwt)
        values.put(DBContract.JWTEntry.COLUMN_EXP_DATE, jwt.exp_date)

        // Insert the new row
        db.insert(DBContract.JWTEntry.TABLE_NAME, null, values)

        db.close()
        // The row id returned by db.insert is discarded, so this returns true whatever that id
        // was.
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun update(jwt: JWTModel) :Boolean{

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // Remove the stored token before inserting the new one
        db.execSQL("""
            DELETE FROM ${DBContract.JWTEntry.TABLE_NAME} WHERE ${DBContract.JWTEntry.COLUMN_JWT} != ''
        """.trimIndent())
        // insert opens and closes the database itself, so the delete above and this insert run as
        // separate statements outside any transaction.
        this.insert(jwt)

        db.close()
        return true
    }

    @Throws(SQLiteConstraintException::class)
    fun delete() :Boolean{

        // Gets the data repository in write mode
        val db = this.writableDatabase

        // Define 'where' part of query.
        db.execSQL("""
            DELETE FROM ${DBContract.JWTEntry.TABLE_NAME} WHERE ${DBContract.JWTEntry.COLUMN_JWT} != ''
        """.trimIndent())

        db.close()
        return true
    }

    fun read() : JWTModel? {

        var jwt: JWTModel? = null
        val db = this.writableDatabase

        // The table may not exist yet; create it if the query fails
        var c: Cursor? = null
        try {
            c = db.rawQuery("SELECT * FROM ${DBContract.JWTEntry.TABLE_NAME}", null)
        }
        catch (e : SQLiteException) {
            db.execSQL(SQL_CREATE_ENTRY)
        }

        // If the query threw, c is still null and the method returns null. Otherwise only the
        // first row SQLite returns is read, and any further rows are ignored.
        if (c != null && c.moveToFirst()) {
            val jwtColumn = c.getString(c.getColumnIndex(DBContract.JWTEntry.COLUMN_JWT))
            val exp_dateColumn = c.getString(c.getColumnIndex(DBContract.JWTEntry.COLUMN_EXP_DATE))
            jwt = JWTModel(jwtColumn, exp_dateColumn)
        }
        c?.close()

        db.close()
        return jwt
    }

}
