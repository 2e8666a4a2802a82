/*
 * Holds a user's stored profile fields and turns them into a User object.
 */
package com.daldadex.booklis.database.models

import com.daldadex.booklis.objects.user.User

class UserModel (

        val id: Long,
        val name: String,
        val full_name: String,
        val email: String,
        val photo: String,
        val updated_at: String

) {

    /**
     * Two empty strings and two nulls fill User parameters that this model does not keep.
     */
    fun toDataObject() : User {

        return User (

                this.id,
                this.name,
                this.full_name,
                this.email,
                this.photo,
                "",
                "",
                this.updated_at,
                null,
                null

        )
    }
}
