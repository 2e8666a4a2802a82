/*
 * Reads the ConnectivityManager's active network info to report connection state. isWifi and
 * isMobile require both a matching typeName and a connected network, and netStatus combines them,
 * checking wifi first. isNetworkConnected accepts any connected type, and BillingOps.fullCheck
 * uses it to choose between its online and cached checks.
 */
package com.daldadex.booklis.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkConn {
    fun isWifi(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The null check comes first; when there is no active network the method returns false
        // without reading typeName.
        if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo.typeName == "WIFI" && connManager.activeNetworkInfo.isConnected) {
            return true
        }
        return false
    }

    fun isMobile(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo.typeName == "MOBILE" && connManager.activeNetworkInfo.isConnected) {
            return true
        }
        return false
    }

    fun netStatus(context: Context): String {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo.typeName == "WIFI" && connManager.activeNetworkInfo.isConnected) {
            return "wifi"
        }
        if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo.typeName == "MOBILE" && connManager.activeNetworkInfo.isConnected) {
            return "mobile"
        }
        // Covers no active network, a disconnected one, or any typeName other than WIFI or MOBILE.
        return "unknown"
    }

    fun isNetworkConnected(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // querying the active network may throw IllegalStateException
        try {
            if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo.isConnected) {
                return true
            }
            return false
        } catch (ex: IllegalStateException) {
            // The exception is treated as offline, so callers fall back to their no-network path.
            return false
        }
    }
}
