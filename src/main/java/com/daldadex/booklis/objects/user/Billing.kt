/*
 * Immutable record of one billing entry, linked to its user by user_id.
 */
package com.daldadex.booklis.objects.user

data class Billing (
    val user_id: Long,
    val name: String,
    val name_ru: String,
    val name_en: String,
    val expire: String,
    val is_hold: Boolean,
    val is_disabled: Boolean
)
