/*
 * Holds a stored token set; isValid needs a non-blank access token and more than the leeway before
 * expiry.
 */
package com.peltelin.supabase_auth

data class TokenSnapshot(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAt: Long
) {
    fun isValid(nowEpochSeconds: Long, leeway: Long = 60): Boolean =
        expiresAt - leeway > nowEpochSeconds &&
            accessToken.isNotBlank()
}
