/*
 * Immutable user record whose generated equals and hashCode compare must_listen_list by array
 * reference, not by contents.
 */
package com.daldadex.booklis.objects.user

data class User(
    val id: Long,                       // ID пользователя
    val name: String,                   // Никнейм
    val full_name: String,              // ФИО
    val email: String,                  // Почта

    val photo: String,

    val sync_state: String,
    val created_at: String,
    val updated_at: String,

    val email_notify: Boolean?,
    val must_listen_list: Array<Long>?
)
