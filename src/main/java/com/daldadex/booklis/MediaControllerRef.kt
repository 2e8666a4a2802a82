/*
 * Returns a bound reference to the activity's mMediaController, so callers can read and reassign
 * it.
 */
package com.daldadex.booklis

import android.support.v4.media.session.MediaControllerCompat

import kotlin.reflect.KMutableProperty0

internal fun mediaControllerRef(activity: BookActivity): KMutableProperty0<MediaControllerCompat> =
        activity::mMediaController
