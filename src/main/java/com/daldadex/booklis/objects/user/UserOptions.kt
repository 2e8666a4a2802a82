/*
 * Per-user settings record, linked to its user by user_id.
 */
package com.daldadex.booklis.objects.user

data class UserOptions(
    val user_id: Long,

    val click_vibro: Boolean,
    val download_wifi_only: Boolean,
    val saving_traffic: Boolean,

    val download_quality: Array<String>,
    val online_wifi_quality: Array<String>,
    val online_mobile_quality: Array<String>,

    val delete_after_listen: Boolean,

    val created_at: String,
    val updated_at: String
)
