package com.daldadex.booklis

import android.support.v4.media.MediaBrowserCompat
import kotlin.reflect.KMutableProperty0

// Reference to the media browser property, used when resuming
internal fun BookActivity.mediaBrowserRef(): KMutableProperty0<MediaBrowserCompat> = this::mMediaBrowser
