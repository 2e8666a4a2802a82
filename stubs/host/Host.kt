/*
 * Host stand-in: the part of the Android system that Robolectric leaves to its caller. Robolectric
 * answers bindService with no service behind it, so the host creates the app's media service as
 * the system would and hands its binder to whoever binds it (MediaBrowserCompat in the activities);
 * its media session registers with the host's session record (MediaSessions.kt).
 * Robolectric's network info has no type name, so the host reports the network the device is on.
 * Compiled with the test sources; tests and the start runner call it.
 */
package com.daldadex.booklis.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.media.MediaBrowserServiceCompat
import com.daldadex.booklis.audio.MediaPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

object Host {
    fun bindMediaService(app: Application): MediaPlaybackService {
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        val controller = Robolectric.buildService(MediaPlaybackService::class.java, intent)
        MediaSessions.install(controller.get())
        val service = controller.create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MediaPlaybackService::class.java), service.onBind(intent))
        return service
    }

    /** The device's active network: "WIFI", "MOBILE", or null for none. */
    fun network(app: Application, typeName: String?) {
        val info = typeName?.let {
            val type = if (it == "WIFI") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
                    .also { info -> ReflectionHelpers.setField(info, "mTypeName", it) }
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }
}
