/*
 * Produces hex digests with MessageDigest; the string variants hash the input's UTF-8 bytes.
 * hashString emits uppercase hex and byteHasher lowercase, so sha256 and sha256bytes on the same
 * bytes differ in letter case.
 */
package com.daldadex.booklis.utils

import java.security.MessageDigest

// SHA hasher implementation
object HashUtils {

    fun sha512(input: String): String {
        return hashString("SHA-512", input)
    }

    fun sha256(input: String): String {
        return hashString("SHA-256", input)
    }

    fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    fun sha256bytes(input: ByteArray): String {
        return byteHasher("SHA-256", input)
    }

    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Masking with 0x0f undoes sign extension of negative bytes; byte -1 gives i = -1, and
            // both nibbles become 15, written "FF".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }

    /**
     * hash any byte array to hex
     */
    private fun byteHasher(type: String, input: ByteArray): String {
        val digest = MessageDigest.getInstance(type)
        val hash = digest.digest(input)
        var sha256String: String = ""
        hash.indices.forEach { index ->
            var tmp = Integer.toHexString(0xFF and hash[index].toInt())
            // Pads single digits, so 0x0a becomes "0a" and every byte takes two characters.
            while (tmp.length < 2) tmp = "0" + tmp
            sha256String += tmp
        }
        return sha256String
    }

}
