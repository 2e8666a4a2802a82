/*
 * Keeps the local database (user, books, tracks, saved listening positions, authors, readers) in
 * step with the server API, and pushes local positions back when they are clearly newer. The
 * constructor fetches the current user once and blocks until it arrives. `sync` and `bgSync` then
 * run the private helpers in a fixed order, some on background threads and some waited on. Every
 * helper reads that one `user` snapshot, the shared `fmt` parser and the "UserSettings"
 * preferences. Position and user records are reconciled by comparing their `updated_at` timestamps
 * in whole seconds.
 */
package com.daldadex.booklis.support

import android.content.Context
import com.daldadex.booklis.api.AuthorsApi
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.ReadersApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.database.helpers.AuthorsDBHelper
import com.daldadex.booklis.database.helpers.BooksBDHelper
import com.daldadex.booklis.database.helpers.ReadersDBHelper
import com.daldadex.booklis.database.helpers.TracksDBHelper
import com.daldadex.booklis.database.helpers.UserDBHelper
import com.daldadex.booklis.database.helpers.UserSavedPositionDBHelper
import com.daldadex.booklis.database.models.AuthorModel
import com.daldadex.booklis.database.models.BookModel
import com.daldadex.booklis.database.models.ReaderModel
import com.daldadex.booklis.database.models.TrackModel
import com.daldadex.booklis.database.models.UserModel
import com.daldadex.booklis.database.models.UserSavedPositionModel
import com.daldadex.booklis.objects.user.User
import com.daldadex.booklis.utils.DownloadBooksInfo
import com.daldadex.booklis.utils.NetworkConn
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.doAsyncResult
import org.joda.time.format.DateTimeFormat

class UserSyncProcessing(private val context: Context) {

    /**
     * Parses the `updated_at` strings from both the API and the database. `parseDateTime` throws
     * if a string does not match this pattern.
     */
    val fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * Assigned only in the init block, so every sync call works from the user fetched at
     * construction. When it is null, most helpers return without changing anything.
     */
    private var user: User?

    init {

        // Loads Joda-Time's time-zone data on Android, which the later `parseDateTime` calls rely
        // on.
        JodaTimeAndroid.init(context)

        // `doAsyncResult` runs `getMe` on a background thread, but `.get()` blocks the
        // constructing thread until it returns, so creating this object waits on the network.
        this.user = doAsyncResult {
            UserApi(context).getMe()
        }.get()

    }

    /**
     * Foreground sync: mirrors the email setting, wipes local data on an account switch, then
     * refreshes user and books in blocking steps. Tracks and positions are left to a background
     * task. Returns true in every case.
     */
    fun sync(): Boolean {

        // Read before `syncUser` can overwrite it, so this is still the previously stored user and
        // can be compared with the freshly fetched one.
        val userBdModel = UserDBHelper(context).read()
        // The server value overwrites the local preference only when the server sent one.
        // `syncNotifStates` at the end then sends the stored value back.
        this.user?.email_notify?.let {
            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("email_notifications", it)
                    .apply()
        }

        // Another user logged in: drop the previous user's local data
        userBdModel?.let {
            // Nothing is cleared unless both the stored user and the fetched user exist. Removing
            // `last_listen_book` here makes the read below return 0, so after a switch the second
            // branch runs.
            this.user?.let { user ->
                if (userBdModel.id != user.id) {
                    context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                            .edit()
                            .remove("last_listen_book").apply()
                    // Authors and readers are not part of this wipe and stay cached across
                    // accounts.
                    fullClear()
                }
            }
        }

        // 0 is the default when nothing is stored and counts as "no last book".
        var lastListenedBook = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            .getLong("last_listen_book", 0)

        // The last book the user listened to is refreshed first, but only while it is still in
        // their server list. Example: last book 42 and list [42, 7] gives `syncBook(42)`, then
        // `onlyMyBooks` fetches 42 and 7, then `syncUser`.
        if (lastListenedBook > 0 && user?.must_listen_list?.contains(lastListenedBook) == true) {

            doAsyncResult{
                syncBook(lastListenedBook)
                onlyMyBooks()
                syncUser()
            }.get()

        }

        // This is the exact negation of the condition above, and `user` cannot change in between,
        // so exactly one of the two blocks runs.
        if (!(lastListenedBook > 0 && user?.must_listen_list?.contains(lastListenedBook) == true)) {

            doAsyncResult{
                syncUser()
                onlyMyBooks()
            }.get()

        }


        // Not waited on, so `sync` can return before tracks and positions finish. The books table
        // it reads is already settled because both blocks above finished through `.get()`.
        doAsync {
            onlyTracksByBooks()
            fullSyncPositions()
        }

        // Reads the preferences on the calling thread. The network calls run in its own background
        // task.
        syncNotifStates()

        return true
    }


    /**
     * Background variant: all work runs in one background task and true is returned at once.
     * Unlike `sync`, it does no account-switch check and never calls `syncNotifStates`.
     */
    fun bgSync(): Boolean {

        this.user?.email_notify?.let {
            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("email_notifications", it)
                    .apply()
        }

        doAsync {

            fullSyncPositions()

            syncUser()

            syncMyBooks()

            // Runs only after positions, user and books have been processed inside the same task.
            UserApi(context).pingUUID()

        }

        return true
    }

    /**
     * Local-only removal of the book row, its tracks and its download info. The saved position and
     * the server list are not touched.
     */
    fun deleteFromMyBooks(book_id: Long): Boolean {

        BooksBDHelper(context).delete(book_id)
        TracksDBHelper(context).deleteByBook(book_id)
        DownloadBooksInfo.removeBook(context, book_id)

        return true
    }

    /**
     * Both helpers run directly on the calling thread, and `syncBookTracks` fetches the book again
     * before storing its tracks.
     */
    fun addToMyBooks(book_id: Long): Boolean {

        this.syncBook(book_id)
        this.syncBookTracks(book_id)

        return true
    }



    /**
     * Returns false when offline and true otherwise, even if nothing changed. Deletes local books
     * missing from `must_listen_list` together with their tracks, then fetches every listed book.
     * Tracks for listed books are left to `onlyTracksByBooks`.
     */
    private fun onlyMyBooks(): Boolean {

        if (!NetworkConn.isNetworkConnected(context)) return false

        if (user == null) return true

        // A null list returns before any deletion, so local books are kept.
        val must_listen_list = user?.must_listen_list ?: return true

        val books_list_from_db = BooksBDHelper(context).readAll()

        if (books_list_from_db.size > 0) {

            for (book_from_db in books_list_from_db){

                // Example: local books [3, 5] and list [5, 9] gives book 3 and its tracks deleted,
                // then books 5 and 9 fetched.
                if (!must_listen_list.contains(book_from_db.id)) {

                    BooksBDHelper(context).delete(book_from_db.id)
                    TracksDBHelper(context).deleteByBook(book_from_db.id)
                }

            }

        }

        for (book_id in must_listen_list) {
            this.syncBook(book_id)
        }

        return true
    }


    /**
     * Refreshes tracks for whatever is in the books table now, so it depends on `onlyMyBooks`
     * having already pruned and added books.
     */
    private fun onlyTracksByBooks(): Boolean {

        if (!NetworkConn.isNetworkConnected(context)) return false

        if (user == null) return true

        val books_list_from_db = BooksBDHelper(context).readAll()
        if (books_list_from_db.size > 0) {
            for (book_from_db in books_list_from_db){
               this.syncBookTracks(book_from_db.id)
            }
        }

        return true

    }

    /**
     * Same pruning as `onlyMyBooks`, but it also refreshes tracks for each listed book in the same
     * loop. `bgSync` uses it, so it needs no separate track pass.
     */
    private fun syncMyBooks(): Boolean {

        if (!NetworkConn.isNetworkConnected(context)) return false

        if (user == null) return true

        val must_listen_list = user?.must_listen_list ?: return true

        val books_list_from_db = BooksBDHelper(context).readAll()

        if (books_list_from_db.size > 0) {

            for (book_from_db in books_list_from_db){

                if (!must_listen_list.contains(book_from_db.id)) {

                    BooksBDHelper(context).delete(book_from_db.id)
                    TracksDBHelper(context).deleteByBook(book_from_db.id)
                }

            }

        }

        for (book_id in must_listen_list) {
            this.syncBook(book_id)
            this.syncBookTracks(book_id)
        }

        return true
    }


    /**
     * Does nothing when offline or when the API returns no book. In that case the local row, if
     * any, is kept. The book row is upserted by checking for an existing row first.
     */
    private fun syncBook(book_id: Long) {

        if (NetworkConn.isNetworkConnected(context)){

            val some_book = BooksApi(context).getBook(book_id, false)

            if (some_book == null) return

            val book = BookModel(
                    some_book.id,
                    some_book.author_id,
                    some_book.author_name,
                    some_book.reader_id,
                    some_book.reader_name,
                    some_book.title,
                    some_book.bio,
                    some_book.cover,
                    some_book.duration,
                    some_book.rating,
                    some_book.updated_at,
                    some_book.tracks_count
            )

            if (BooksBDHelper(context).read(book_id) == null){
                BooksBDHelper(context).insert(book)
            } else {
                BooksBDHelper(context).update(some_book.id, book)
            }

            // A position embedded in the book response is reconciled with the local row using the
            // same rule as `fullSyncPositions`.
            if (some_book.saved_position != null){

                val book_saved_position = UserSavedPositionModel(
                        some_book.saved_position.book_id,
                        some_book.saved_position.track_id,
                        some_book.saved_position.position,
                        some_book.saved_position.updated_at,
                        some_book.saved_position.listen_tracks_time
                )

                // Positions are keyed by book id, so each book has at most one stored position.
                val saved_position_from_bd = UserSavedPositionDBHelper(context).read(some_book.id)

                if (saved_position_from_bd == null) {
                    UserSavedPositionDBHelper(context).insert(book_saved_position)
                }

                if (saved_position_from_bd != null) {

                    // Both values are epoch seconds from the same formatter. Example: server
                    // 12:00:00 and local 12:00:20 differ by 20, so the local copy is sent. Local
                    // 12:00:10 differs by only 10, so the server copy overwrites it.
                    val time_from_api = fmt.parseDateTime(some_book.saved_position.updated_at).getMillis() / 1000
                    val time_from_db =  fmt.parseDateTime(saved_position_from_bd.updated_at).getMillis() / 1000

                    // Local position is newer by more than 15 s: send it to the server
                    if (time_from_api < time_from_db && time_from_db - time_from_api > 15){

                        UserApi(context).savePosition(
                                saved_position_from_bd.book_id,
                                saved_position_from_bd.track_id,
                                saved_position_from_bd.position
                        )

                    } else {
                        // Reached when the server copy is newer or equal, or when the local copy
                        // leads by 15 s or less.
                        UserSavedPositionDBHelper(context).update(book_saved_position)
                    }
                }

            }

            // Author and reader are fetched in a separate task that nobody waits on, so they may
            // be written after `syncBook` and even after `sync` have returned.
            doAsync {
                syncAuthor(some_book.author_id)
                syncReader(some_book.reader_id)
            }


        }
    }

    /**
     * Replaces a book's tracks only when both the book and its track list come back non-null.
     * Otherwise the stored tracks stay as they are. An empty list leaves the book with no tracks.
     */
    private fun syncBookTracks(book_id: Long) {

        if (NetworkConn.isNetworkConnected(context)){

            val book = BooksApi(context).getBook(book_id)
            val some_book_tracks = BooksApi(context).getTracks(book_id)

            if (book != null && some_book_tracks != null){

                // The delete runs on another thread, but `.get()` waits for it, so the inserts
                // below never race with it.
                doAsyncResult {
                    TracksDBHelper(context).deleteByBook(book_id)
                    true
                }.get()

                for (some_track in some_book_tracks){

                    val track = TrackModel(
                        some_track.id,
                        some_track.book_id,
                        some_track.book_title,
                        some_track.author_id,
                        some_track.author_name,
                        some_track.reader_id,
                        some_track.reader_name,
                        some_track.name,
                        some_track.number,
                        some_track.duration,
                        some_track.format,
                        some_track.bitrate,
                        some_track.next_id,
                        some_track.prev_id,
                        some_track.updated_at
                    )

                    TracksDBHelper(context).insert(track)
                }
            }

        }
    }


    /**
     * Fetches every server position and reconciles each with the local row for the same book,
     * using the 15-second rule. Local positions the server does not return are left alone.
     */
    private fun fullSyncPositions(){

        if (NetworkConn.isNetworkConnected(context)){

            val some_positions = UserApi(context).allSavedPositions()

            if (some_positions != null) {

                for (some_position in some_positions){

                    val position_model = UserSavedPositionModel(
                            some_position.book_id,
                            some_position.track_id,
                            some_position.position,
                            some_position.updated_at,
                            some_position.listen_tracks_time
                    )

                    val saved_position_from_bd = UserSavedPositionDBHelper(context).read(some_position.book_id)

                    if (saved_position_from_bd == null){

                        UserSavedPositionDBHelper(context).insert(position_model)

                    }

                    if (saved_position_from_bd != null) {

                        val time_from_api = fmt.parseDateTime(some_position.updated_at).getMillis() / 1000
                        val time_from_db =  fmt.parseDateTime(saved_position_from_bd.updated_at).getMillis() / 1000

                        // Local position is newer by more than 15 s: send it to the server
                        if (time_from_api < time_from_db && time_from_db - time_from_api > 15){

                            // Only the server is updated here. The local row keeps its own
                            // timestamp and values.
                            UserApi(context).savePosition(
                                saved_position_from_bd.book_id,
                                saved_position_from_bd.track_id,
                                saved_position_from_bd.position
                            )

                        } else {
                            UserSavedPositionDBHelper(context).update(position_model)
                        }
                    }
                }

            }
        }
    }

    /**
     * Upserts the author when the API returns one and otherwise leaves the local row as is. Unlike
     * the other helpers it checks no network state itself.
     */
    private fun syncAuthor(author_id: Long){

        val author = AuthorsApi(context).getAuthor(author_id)

        if (author != null){

            if (AuthorsDBHelper(context).read(author_id) != null){
                AuthorsDBHelper(context).update(
                        author_id,
                        AuthorModel(
                                author.id,
                                author.name,
                                author.bio,
                                author.photo,
                                author.rating,
                                author.books_count,
                                author.updated_at
                        )
                )
            } else {
                AuthorsDBHelper(context).insert(
                        AuthorModel(
                                author.id,
                                author.name,
                                author.bio,
                                author.photo,
                                author.rating,
                                author.books_count,
                                author.updated_at
                        )
                )
            }
        }
    }

    /**
     * Same upsert pattern as `syncAuthor`, applied to the readers table.
     */
    private fun syncReader(reader_id: Long){

        val reader = ReadersApi(context).getReader(reader_id)

        if (reader != null){

            if (ReadersDBHelper(context).read(reader_id) != null){
                ReadersDBHelper(context).update(
                        reader_id,
                        ReaderModel(
                                reader.id,
                                reader.name,
                                reader.bio,
                                reader.photo,
                                reader.rating,
                                reader.books_count,
                                reader.updated_at
                        )
                )
            } else {
                ReadersDBHelper(context).insert(
                        ReaderModel(
                                reader.id,
                                reader.name,
                                reader.bio,
                                reader.photo,
                                reader.rating,
                                reader.books_count,
                                reader.updated_at
                        )
                )
            }
        }
    }

    /**
     * Inserts the fetched user when none is stored. Otherwise it overwrites the stored user only
     * when the server copy is strictly newer. `user` is checked non-null above and assigned only
     * in init, so the `!!` reads below see that same value.
     */
    private fun syncUser(){

        val user_from_db = UserDBHelper(context).read()

        if (user == null) return

        if (user_from_db != null) {

            var time_from_api = fmt.parseDateTime(user?.updated_at).getMillis() / 1000
            var time_from_db =  fmt.parseDateTime(user_from_db.updated_at).getMillis() / 1000

            // Equal timestamps cause no write. Example: server 10:00:05 against stored 10:00:05
            // leaves the row unchanged, while server 10:00:06 updates it.
            if (time_from_api > time_from_db){
                UserDBHelper(context).update(
                        user!!.id,
                        UserModel(
                                user!!.id,
                                user!!.name,
                                user!!.full_name,
                                user!!.email,
                                user!!.photo,
                                user!!.updated_at
                        )
                )
            }

        } else{
            UserDBHelper(context).insert(
                    UserModel(
                            user!!.id,
                            user!!.name,
                            user!!.full_name,
                            user!!.email,
                            user!!.photo,
                            user!!.updated_at
                    )
            )
        }

    }

    /**
     * Empties tracks, books, positions and the user row. The authors and readers tables are left
     * intact.
     */
    private fun fullClear() {
        TracksDBHelper(context).clear()
        BooksBDHelper(context).clear()
        UserSavedPositionDBHelper(context).clear()
        UserDBHelper(context).clear()
    }

    /**
     * Sends the stored push and email switches to the server as "1" or "0", counting an unset
     * switch as on. The push state goes with `install_uuid`. Both calls run in a background task
     * that nobody waits on.
     */
    private fun syncNotifStates(){

        var push_state = "1"
        var email_state = "1"
        val push = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getBoolean("push_notifications", true)

        val email = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getBoolean("email_notifications", true)

        val uuid = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .getString("install_uuid", "")


        if (!push) push_state = "0"
        if (!email) email_state = "0"

        doAsync {

            UserApi(context).setPushNotif(uuid, push_state)
            UserApi(context).setEmailNotif(email_state)

        }

    }

}
