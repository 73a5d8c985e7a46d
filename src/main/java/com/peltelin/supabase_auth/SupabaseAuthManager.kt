package com.peltelin.supabase_auth

import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal fun UserSession.toSnapshot(): TokenSnapshot {
    // Expiry is counted from when this snapshot is built, not from when the session was issued, so
    // a late conversion pushes expiresAt later.
    val expiresAt = currentEpochSeconds() + expiresIn.toLong()
    // A blank refresh token is stored as null so callers test for one condition only.
    val refresh = refreshToken.takeIf { it.isNotBlank() }
    return TokenSnapshot(
        accessToken = accessToken,
        refreshToken = refresh,
        expiresAt = expiresAt
    )
}

internal fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000L

// Nested maps are converted one level deep; other values fall back to toString()
internal fun mapToJsonObject(map: Map<String, Any?>): JsonObject = buildJsonObject {
    map.forEach { (key, value) ->
        when (value) {
            // Null values are written as JSON null, not left out, so the key is still present.
            null -> put(key, JsonPrimitive(null as String?))
            is String -> put(key, value)
            is Number -> put(key, value)
            is Boolean -> put(key, value)
            is Map<*, *> -> putJsonObject(key) {
                // The cast is unchecked: non-String keys are not rejected here, and nested maps
                // deeper than one level become their toString() text.
                @Suppress("UNCHECKED_CAST")
                (value as Map<String, Any?>).forEach { (k, v) ->
                    when (v) {
                        null -> put(k, JsonPrimitive(null as String?))
                        is String -> put(k, v)
                        is Number -> put(k, v)
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }
                }
            }
            else -> put(key, value.toString())
        }
    }
}
