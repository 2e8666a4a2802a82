/*
 * Formats a count of seconds as H:MM:SS, padding minutes and seconds to two digits while hours are
 * neither padded nor capped at 24.
 */
package com.daldadex.booklis.utils

object SecondsToTime {
    fun secsToTime(init_seconds: Long): String {
        return buildTimeFromSeconds(init_seconds)
    }

    private fun buildTimeFromSeconds(init_seconds: Long): String {
        val hours = (init_seconds / 3600).toInt()
        // Taking % 60 keeps minutes within the hour; for example, 3725 seconds gives 1 hour, 2
        // minutes and 5 seconds, written "1:02:05".
        val minutes_tmp = ((init_seconds / 60) % 60).toInt()
        val minutes = if (minutes_tmp < 10) "0$minutes_tmp" else minutes_tmp.toString()
        val seconds_tmp = (init_seconds % 60).toInt()
        val seconds = if (seconds_tmp < 10) "0$seconds_tmp" else seconds_tmp.toString()

        return "$hours:$minutes:$seconds"
    }
}
