/*
 * Plain stand-in for play-services-ads' MobileAds (17.x call form; ads need Google's ad service,
 * which no machine here reaches, so no ad service is rebuilt): initialize(Context, appId) is
 * accepted and does nothing, since the AdView stand-in needs no set-up.
 */
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {
    }
}
