/*
 * Opens every screen of the app under Robolectric and checks that each one comes up with a content
 * view, so an exception thrown while any activity is created, started or resumed fails the test.
 * The test backend and the media-service binding are set up once before any screen is built.
 * Screens that read extras at launch get them in their Intent.
 */
package com.daldadex.booklis

import android.app.Activity
import android.content.Intent
import com.daldadex.booklis.backend.Backend
import com.daldadex.booklis.host.Host
import com.daldadex.booklis.settings.AutoactionsSettingsActivity
import com.daldadex.booklis.settings.ConnectionSettingsActivity
import com.daldadex.booklis.settings.NotificationSettingsActivity
import com.daldadex.booklis.settings.PlayerSettingsActivity
import com.daldadex.booklis.settings.StorageSettingsActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun everyScreenInflatesItsLayout() {
        Backend.start()
        val app = RuntimeEnvironment.getApplication()
        Host.bindMediaService(app)
        // Only the screens that read extras get them: a type for ResetEmailSendedActivity, book id
        // 1 as a long for BookActivity, and a book id and a title for ImageViewerActivity.
        val screens = listOf(
                Intent(app, SplashActivity::class.java),
                Intent(app, LoginActivity::class.java),
                Intent(app, RegistrationActivity::class.java),
                Intent(app, ForgotPassActivity::class.java),
                Intent(app, ResetEmailSendedActivity::class.java).putExtra("type", "register"),
                Intent(app, BasicActivity::class.java),
                Intent(app, BookActivity::class.java).putExtra("book_id", 1L),
                Intent(app, SearchActivity::class.java),
                Intent(app, FilterBooksActivity::class.java),
                Intent(app, SubscribeActivity::class.java),
                Intent(app, AboutActivity::class.java),
                Intent(app, ImageViewerActivity::class.java).putExtra("book_id", 1L).putExtra("book_title", "A book"),
                Intent(app, SettingsActivity::class.java),
                Intent(app, ConnectionSettingsActivity::class.java),
                Intent(app, AutoactionsSettingsActivity::class.java),
                Intent(app, PlayerSettingsActivity::class.java),
                Intent(app, StorageSettingsActivity::class.java),
                Intent(app, NotificationSettingsActivity::class.java))
        for (intent in screens) {
            // The Intent(Context, Class) constructor sets the component, so the non-null assertion
            // holds for every entry; the cast is unchecked because forName returns Class<*>.
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible, so a crash in
            // any of these stops the loop at that screen.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // The simple class name is the assertion message, so a failure names the screen that
            // broke.
            assertNotNull(cls.simpleName, activity.findViewById(android.R.id.content))
        }
    }
}
