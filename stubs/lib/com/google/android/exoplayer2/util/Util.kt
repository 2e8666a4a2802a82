/*
 * Stand-in for ExoPlayer 2.9's util.Util (only the 2.14+ line is served, with another API):
 * getUserAgent(Context, name) builds the User-Agent the OkHttp data source sends.
 */
package com.google.android.exoplayer2.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Util {
    /** "<name>/<app versionName> (Linux;Android <release>) ExoPlayerLib/2.9-stand-in". */
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.9-stand-in"
    }
}
