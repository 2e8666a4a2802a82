/*
 * Host stand-in: the system's media session service, which Robolectric leaves out. On a device a
 * MediaSession registers with the system, and a MediaController reaches it only through the
 * system: the controller's transport controls, commands and media buttons go to the session's
 * callback, and the state and metadata the session publishes go back to every controller. Robolectric
 * answers the session manager with an empty proxy, so nothing gets through either way. The host puts
 * a session record in its place for the media service (Host.bindMediaService), and
 * HostMediaController (named in src/test/resources/robolectric.properties) lets MediaController run
 * its own code instead of Robolectric's shadow, which only holds state a test sets.
 */
package com.daldadex.booklis.host

import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Process
import android.view.KeyEvent
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaController::class)
class HostMediaController

object MediaSessions {
    /** Sessions made with [context] register with the host's record; other calls go on as before. */
    fun install(context: Context) {
        val manager = context.getSystemService(MediaSessionManager::class.java)
        val before = ReflectionHelpers.getField<Any>(manager, "mService")
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager::class.java) { m, a ->
            if (m.name == "createSession") SessionRecord(a[0] as String, a[1] as ISessionCallback).session
            else m.invoke(before, *a)
        })
    }
}

private class SessionRecord(private val pkg: String, private val callback: ISessionCallback) {
    @Volatile private var metadata: MediaMetadata? = null
    @Volatile private var state: PlaybackState? = null
    private val controllers = CopyOnWriteArrayList<ISessionControllerCallback>()
    private val pid = Process.myPid()
    private val uid = Process.myUid()

    val controller: ISessionController = proxy(ISessionController::class.java) { m, a -> control(m, a) }
    val session: ISession = proxy(ISession::class.java) { m, a -> publish(m, a) }

    /** What the session publishes goes to every registered controller. */
    private fun publish(m: Method, a: Array<Any?>): Any? = when (m.name) {
        "getController" -> controller
        "setMetadata" -> (a[0] as MediaMetadata?).let { md -> metadata = md; controllers.forEach { it.onMetadataChanged(md) } }
        "setPlaybackState" -> (a[0] as PlaybackState?).let { s -> state = s; controllers.forEach { it.onPlaybackStateChanged(s) } }
        "destroySession" -> controllers.forEach { it.onSessionDestroyed() }
        else -> none(m)
    }

    /** A controller's call goes to the session's callback: play(pkg) to onPlay(pkg, pid, uid), and so on. */
    private fun control(m: Method, a: Array<Any?>): Any? = when (m.name) {
        "getMetadata" -> metadata
        "getPlaybackState" -> state
        "getPackageName" -> pkg
        "registerCallback" -> controllers.add(a[1] as ISessionControllerCallback).let { null }
        "unregisterCallback" -> controllers.removeIf { it.asBinder() == (a[0] as ISessionControllerCallback).asBinder() }.let { null }
        "sendMediaButton" -> true.also {
            callback.onMediaButton(a[0] as String, pid, uid, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, a[1] as KeyEvent), 0, null)
        }
        else -> {
            val name = mapOf("sendCommand" to "onCommand", "sendCustomAction" to "onCustomAction")[m.name]
                    ?: "on" + m.name.replaceFirstChar { it.uppercase() }
            val target = ISessionCallback::class.java.methods.firstOrNull { it.name == name }
            if (target != null && a.isNotEmpty() && a[0] is String) target.invoke(callback, a[0], pid, uid, *a.copyOfRange(1, a.size))
            else none(m)
        }
    }
}

/** An AIDL interface answered by [handle]; asBinder and Object's methods are answered here. */
private fun <T> proxy(type: Class<T>, handle: (Method, Array<Any?>) -> Any?): T {
    val binder = Binder()
    return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
        when (m.name) {
            "asBinder" -> binder
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "host ${type.simpleName}"
            else -> handle(m, args ?: arrayOf())
        }
    })
}

/** The value a call with nothing to report returns. */
private fun none(m: Method): Any? = when (m.returnType) {
    java.lang.Boolean.TYPE -> false
    Integer.TYPE -> 0
    java.lang.Long.TYPE -> 0L
    java.lang.Float.TYPE -> 0f
    else -> null
}
