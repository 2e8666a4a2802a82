/*
 * Runs four SQLite helpers under Robolectric on the test application's context and checks what
 * reads return after writes: a book rename, download flag and delete, per-book track replacement,
 * a refused duplicate reader id, and a saved position overwritten in place. Counts and lists
 * assume each test starts with empty tables.
 */
package com.daldadex.booklis.database

import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.ReadersDBHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.database.models.ReaderModel
import com.daldadex.booklis.database.models.TrackModel
import com.daldadex.booklis.database.models.UserSavedPositionModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only id and title vary; the update check below compares titles, so every other field stays
     * fixed.
     */
    private fun book(id: Long, title: String) =
            BookModel(id, 3, "", 4, "", title, "bio", "https://audiolibrary.example/c.png", 600, 4.5, "2026-01-01 10:00:00", 2)

    /**
     * number fills both the title and the field that readByBookAndNumber matches on, as the lookup
     * of number 2 below shows.
     */
    private fun track(id: Long, bookId: Long, number: Int) =
            TrackModel(id, bookId, "", 3, "", 4, "", "Chapter $number", number, 300, "mp3", 32, null, null, "2026-01-01 10:00:00")

    @Test
    fun booksAreStoredUpdatedQueuedAndDeletedAsSyncDoes() {
        val db = BooksBDHelper(context)
        // sync reads first: the missing book comes back null and the table is made
        assertNull(db.read(7))
        db.insert(book(7, "First"))
        db.insert(book(8, "Second"))
        db.update(7, book(7, "Renamed"))
        assertEquals("Renamed", db.read(7)!!.title)
        // Two rows, not three: update replaced book 7 instead of adding a copy.
        assertEquals(2, db.count())

        db.setDownload(8)
        assertEquals(listOf(8L), db.readToDownload().map { it.id })
        db.unsetDownload(8)
        assertTrue(db.readToDownload().isEmpty())

        db.delete(7)
        assertEquals(listOf(8L), db.readAll().map { it.id })
    }

    @Test
    fun tracksAreReplacedPerBookAsSyncDoes() {
        val db = TracksDBHelper(context)
        db.deleteByBook(7)
        db.insert(track(71, 7, 1))
        db.insert(track(72, 7, 2))
        db.insert(track(81, 8, 1))

        // Sorted because the test does not rely on the helper's row order.
        assertEquals(listOf(71L, 72L), db.readAllByBook(7).map { it.id }.sorted())
        assertEquals(72L, db.readByBookAndNumber(7, 2)!!.id)

        db.deleteByBook(7)
        assertTrue(db.readAllByBook(7).isEmpty())
        // Track 81 belongs to book 8, so deleting book 7's tracks must leave it.
        assertEquals(81L, db.read(81)!!.id)
    }

    @Test
    fun readerInsertOfAStoredIdReportsFailure() {
        val db = ReadersDBHelper(context)
        assertNull(db.read(4))
        assertTrue(db.insert(ReaderModel(4, "Oleg Ivanov", "bio", "", 4.5, 2, "2026-01-01 10:00:00")))
        assertFalse(db.insert(ReaderModel(4, "Someone Else", "bio", "", 4.5, 2, "2026-01-01 10:00:00")))
        // The refused insert left the first row untouched.
        assertEquals("Oleg Ivanov", db.read(4)!!.name)
    }

    @Test
    fun positionIsKeptOneRowPerBook() {
        val db = UserSavedPositionDBHelper(context)
        assertNull(db.read(7))
        db.insert(UserSavedPositionModel(7, 71, 40, "2026-01-01 10:00:00", 0))
        // update takes the whole model; the read of 7 below finding the new track shows the first
        // argument is the key both use.
        db.update(UserSavedPositionModel(7, 72, 95, "2026-01-01 10:05:00", 0))

        val saved = db.read(7)!!
        assertEquals(72L, saved.track_id)
        assertEquals(95, saved.position)
        assertEquals("2026-01-01 10:05:00", saved.updated_at)
    }
}
