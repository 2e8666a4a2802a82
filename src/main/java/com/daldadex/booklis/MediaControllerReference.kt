/*
 * Returns a bound reference to the activity's mMediaController, letting callers read and reassign
 * it.
 */
package com.daldadex.booklis

import android.support.v4.media.session.MediaControllerCompat

import kotlin.reflect.KMutableProperty0

internal fun mediaControllerReference(activity: BookActivity): KMutableProperty0<MediaControllerCompat> =
        activity::mMediaController
