package com.daldadex.booklis

import android.content.Context
import com.daldadex.booklis.api.BooksApi
import com.daldadex.booklis.api.GenresApi
import com.daldadex.booklis.api.UserApi
import com.daldadex.booklis.backend.Backend
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own api/ classes against the backend stand-in (stubs/server/Backend.kt). */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val email = "test.listener@audiobooks.example"
    private val password = "Listen-4-Tests"
    private lateinit var ctx: Context

    @Before fun setUp() {
        Backend.start()
        ctx = RuntimeEnvironment.getApplication()
    }

    private fun jwt() = ctx.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("jwt", null)
    private fun login() = assertTrue(UserApi(ctx).auth(email, password))

    @Test fun logInStoresToken() {
        login()
        assertNotNull(jwt())
        assertTrue(UserApi(ctx).checkToken(false))
    }

    @Test fun wrongPasswordFails() {
        assertFalse(UserApi(ctx).auth(email, "not-the-password"))
    }

    @Test fun profile() {
        login()
        val me = UserApi(ctx).getMe()!!
        assertEquals(email, me.email)
        assertNotNull(me.must_listen_list)
    }

    @Test fun booksPagesAndGenreFilter() {
        login()
        val api = BooksApi(ctx)
        val args = mapOf("billed" to "limited", "page" to "1", "per_page" to "15", "sort" to "ASC", "sort_by" to "title")
        val all = api.getBooks(args)!!
        assertEquals(2, all.last_page)
        assertEquals((all.total - 15).toInt(), api.getBooks(args + ("page" to "2"))!!.data.size)

        val detective = GenresApi(ctx).getGenres()!!.first { it.name == "Detective" }
        val page = api.getBooks(args + ("genres" to detective.id.toString()))!!
        val titles = page.data.map { it.title }
        assertTrue(page.total in 1 until all.total)
        assertTrue("The Hound of the Baskervilles" in titles)
        assertEquals(titles.sortedBy { it.lowercase() }, titles)
    }

    @Test fun search() {
        login()
        val found = BooksApi(ctx).searchBooks("baskervilles")!!
        assertEquals(listOf("The Hound of the Baskervilles"), found.map { it.title })
        assertNull(BooksApi(ctx).searchBooks("no such words"))
    }

    @Test fun tracksAndPlayLink() {
        login()
        val api = BooksApi(ctx)
        val free = api.getBooks(mapOf("billed" to "limited", "per_page" to "50"))!!.data.first { !it.for_subscribers }
        val tracks = api.getTracks(free.id)!!
        assertEquals(free.tracks_count, tracks.size.toLong())
        val store = api.playTrack(tracks[0].id, "medium")!!
        assertEquals(tracks[0].duration * 4000, store.size)
        val bytes = URL(store.download_url).openStream().use { it.readBytes() }
        assertEquals(store.size, bytes.size.toLong())
    }

    @Test fun refreshAfterServerDropsToken() {
        login()
        val old = jwt()!!
        Backend.expireToken(old)
        val me = UserApi(ctx).getMe()
        assertEquals(email, me!!.email)
        assertNotEquals(old, jwt())
    }
}
