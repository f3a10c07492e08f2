/*
 * Returns the first 16 lowercase hex characters (8 bytes) of the data's SHA-256 digest.
 */
package com.dranevex.paroletta.services

import java.security.MessageDigest

object Sha256 {
    fun truncated(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        return hashBytes.joinToString("") { "%02x".format(it) }.take(16)
    }
}
