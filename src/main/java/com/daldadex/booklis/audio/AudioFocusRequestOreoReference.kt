/*
 * Wraps a MediaPlaybackService so its audioFocusRequestOreo property can be read and written
 * through a Kotlin property-reference object; get and set cast the stored receiver back to the
 * service on each call.
 */
package com.daldadex.booklis.audio

import android.media.AudioFocusRequest

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Kotlin property reference to MediaPlaybackService.audioFocusRequestOreo, letting
 * code read or write that property through the reference.
 */
internal class AudioFocusRequestOreoReference(service: MediaPlaybackService) : MutablePropertyReference0(service) {
    override fun get(): Any? {
        return (this.receiver as MediaPlaybackService).audioFocusRequestOreo
    }

    /**
     * The value is cast to a non-null AudioFocusRequest, so null or any other type throws at the
     * cast.
     */
    override fun set(value: Any?) {
        (this.receiver as MediaPlaybackService).audioFocusRequestOreo = value as AudioFocusRequest
    }

    override val name: String
        get() = "audioFocusRequestOreo"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MediaPlaybackService::class.java)
    }

    /**
     * JVM descriptor naming the property's getter and its AudioFocusRequest return type.
     */
    override fun getSignature(): String {
        return "getAudioFocusRequestOreo()Landroid/media/AudioFocusRequest;"
    }
}
