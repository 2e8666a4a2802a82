/*
 * Calls the service's account endpoints and turns each answer into a value the app can use. Every
 * method makes one ApiRequest call and reads the returned string, mostly by its length or by
 * parsing it with Gson. Short strings stand for failure. auth() and gauth() store the received
 * token under "jwt" in the UserSettings preferences. sendGCMKey() stores an install_uuid there
 * that pingUUID() reads later, so pingUUID() sends nothing until sendGCMKey() has run with a
 * non-null key.
 */
package com.daldadex.booklis.api

import android.content.Context
import com.daldadex.booklis.objects.user.JWT
import com.daldadex.booklis.objects.user.UUID
import com.daldadex.booklis.objects.user.User
import com.daldadex.booklis.objects.user.UserSavedPosition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UserApi(private val context: Context) {
    private val gson = Gson()

    /**
     * A response shorter than two characters counts as no answer and gives null; anything else is
     * parsed as a User.
     */
    fun getMe(): User? {
        val response = ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me", "GET", null, false)
        return if(response.length < 2)
            null
        else
            gson.fromJson(response, User::class.java)
    }

    /**
     * This always returns true; the result of the call is never inspected.
     */
    fun savePosition(book_id: Long, track_id: Long, position: Int): Boolean {
        ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/savedPosition", "PUT", mapOf("book_id" to book_id.toString(), "track_id" to track_id.toString(), "position" to position.toString()))
        return true
    }

    /**
     * Like delBookToMustListen below, this returns true whatever the server answered.
     */
    fun addBookToMustListen(book_id: Long): Boolean {
        ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/mustListen", "POST", mapOf("book_id" to book_id.toString()), false, false)
        return true
    }

    fun delBookToMustListen(book_id: Long): Boolean {
        ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/mustListen", "DELETE", mapOf("book_id" to book_id.toString()), false, false)
        return true
    }

    /**
     * Success requires a response of at least two characters that parses to a JWT with a non-null
     * token. Only then is the token stored for later requests.
     */
    fun auth(email: String, password: String): Boolean {
        val response = ApiRequest(context).sendAuth("https://audiobook-service.example/api/v1/auth", "POST", mapOf("email" to email, "password" to password), false, true)

        if(response.length < 2)
            return false
        else {
            val jwt = gson.fromJson(response, JWT::class.java)
            if(jwt.token != null) {
                context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("jwt", jwt.token).apply()
                return true
            }
            return false
        }
    }

    /**
     * This follows the same flow as auth(), posting the given token to the /auth/google endpoint
     * instead of an email and password.
     */
    fun gauth(token: String): Boolean {
        val response = ApiRequest(context).sendAuth("https://audiobook-service.example/api/v1/auth/google", "POST", mapOf("token" to token), false, true)

        if(response.length < 2)
            return false
        else {
            val jwt = gson.fromJson(response, JWT::class.java)
            if(jwt.token != null) {
                context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("jwt", jwt.token).apply()
                return true
            }
            return false
        }
    }

    /**
     * The result is true only when the answer is longer than five characters, so an empty failure
     * string gives false.
     */
    fun checkToken(withLoginRedirect: Boolean = true): Boolean {
        return ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/auth/check", "GET", null, false, true, false).length > 5
    }

    /**
     * Like register() below, this counts any answer longer than five characters as success.
     */
    fun resetPass(email: String): Boolean {
        return ApiRequest(context).sendAuth("https://audiobook-service.example/api/v1/auth/reset-password", "GET", mapOf("email" to email), false, true).length > 5
    }

    fun register(email: String, name: String): Boolean {
        return ApiRequest(context).sendAuth("https://audiobook-service.example/api/v1/user", "POST", mapOf("email" to email, "full_name" to name), false, true).length > 5
    }

    /**
     * A body of two characters gives null just as a shorter one does, because only a longer body
     * is parsed. A 2-character reply therefore returns null, not an empty list.
     */
    fun allSavedPositions(): ArrayList<UserSavedPosition>? {
        var savedPosition: ArrayList<UserSavedPosition>? = null
        val response = ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/savedPosition", "GET", null, false, true)
        return if(response.length < 2)
            null
        else {
            if(response.length > 2) {
                // A TypeToken keeps the element type, which Gson would otherwise lose to erasure
                // and parse as generic maps.
                val positionsType = object : TypeToken<ArrayList<UserSavedPosition>>() {}.type
                savedPosition = gson.fromJson(response, positionsType)
            }
            savedPosition
        }
    }

    fun sendGCMKey(install_uuid: String, gcm_key: String?): Boolean {
        // With a null key nothing is sent, and true is still returned.
        if(gcm_key != null) {
            val response = ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/gcm", "POST", mapOf("gcm_key" to gcm_key, "install_uuid" to install_uuid), false)

            val uuid = gson.fromJson(response, UUID::class.java)
            // The uuid from the server's answer is stored here, and pingUUID() reads it back.
            context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit().putString("install_uuid", uuid.uuid).apply()
        }

        return true
    }

    fun pingUUID(): Boolean {
        val uuid = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE).getString("install_uuid", "")
        // Nothing is sent until an install_uuid longer than five characters has been stored.
        if(uuid.length > 5)
            ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/uuid-ping", "POST", mapOf("uuid" to uuid))
        return true
    }

    fun setEmailNotif(state: String): Boolean {
        // The result is true only when the body is exactly "ok"; an empty failure string gives
        // false.
        return ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/notify/email", "PUT", mapOf("email_state" to state)).equals("ok")
    }

    fun setPushNotif(uuid: String, state: String): Boolean {
        // This uses the same rule as setEmailNotif(): only a body of exactly "ok" counts as
        // success.
        return ApiRequest(context).sendReq("https://audiobook-service.example/api/v1/me/notify/push", "PUT", mapOf("uuid" to uuid, "push_state" to state)).equals("ok")
    }

}
