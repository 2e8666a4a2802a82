/*
 * Gives a reflective handle on one BookActivity's mMediaController. get and set cast the stored
 * receiver and go straight to the field. name, owner and the JVM getter signature describe that
 * property for Kotlin reflection.
 */
package com.daldadex.booklis

import android.support.v4.media.session.MediaControllerCompat
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to BookActivity.mMediaController
private class MediaControllerProperty(activity: BookActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as BookActivity).mMediaController

    /**
     * The cast to MediaControllerCompat is not nullable, so setting null throws instead of
     * clearing the field.
     */
    override fun set(value: Any?) {
        (receiver as BookActivity).mMediaController = value as MediaControllerCompat
    }

    override val name: String
        get() = "mMediaController"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BookActivity::class.java)

    override fun getSignature(): String = "getMMediaController()Landroid/support/v4/media/session/MediaControllerCompat;"
}
