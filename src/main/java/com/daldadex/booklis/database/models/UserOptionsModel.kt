/*
 * One user's settings keyed by user_id, with on/off options held as Int and quality choices as
 * strings.
 */
package com.daldadex.booklis.database.models

class UserOptionsModel (

        val user_id: Long,
        val click_vibro: Int,
        val download_wifi_on : Int,
        val saving_traffic : Int,
        val download_quality : String,
        val online_wifi_quality : String,
        val online_mobile_quality : String,
        val delete_after_listen : Int

)
