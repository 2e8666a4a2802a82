/*
 * Plain stand-in for play-services-ads' AdRequest (17.x call form): AdRequest.Builder().build()
 * makes the request an AdView stand-in "loads"; it carries nothing.
 */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
