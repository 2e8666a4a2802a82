/*
 * Plain stand-in for play-services-ads' AdListener (17.x call form): the open class an AdView
 * tells about its ad; onAdLoaded is the one event the stand-in AdView sends and the app overrides.
 */
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {
    }
}
