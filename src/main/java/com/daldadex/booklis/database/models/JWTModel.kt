/*
 * Pairs a token string with its expiry date, both kept as strings.
 */
package com.daldadex.booklis.database.models

class JWTModel (

        val jwt: String,
        val exp_date: String

)
