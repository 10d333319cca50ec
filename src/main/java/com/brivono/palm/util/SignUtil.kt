package com.brivono.palm.util

import java.security.MessageDigest

object SignUtil {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the sorted parameter string.
     */
    @JvmStatic
    fun sign(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
