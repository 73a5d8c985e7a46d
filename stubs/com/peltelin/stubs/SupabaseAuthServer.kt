// Stand-in for the Supabase auth service (GoTrue's REST API under /auth/v1, as supabase-kt calls it),
// served on loopback: one-time codes for an email or a phone (logged as the code "sent"), sessions
// with an HS256 JWT access token, refresh-token rotation and logout. Errors carry GoTrue's error JSON.
package com.peltelin.stubs

import android.util.Log
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Serves the otp, verify, token and logout routes from in-memory maps. Unlike GoTrue, a code is
 * only logged and kept in lastCode, never mailed or texted. The JWT is signed with a random secret
 * made for each instance, so its tokens are valid only against this server.
 */
class SupabaseAuthServer {
    private class Refresh(val identity: String, val sessionId: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val secret = ByteArray(32).also(random::nextBytes)
    private val users = ConcurrentHashMap<String, JSONObject>()   // "email:a@b.c" / "phone:+86..." -> user
    private val codes = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, Refresh>()

    /** The last code "sent" and the last refresh token issued, for the example host's calls files. */
    @Volatile var lastCode: String? = null
        private set
    @Volatile var lastRefreshToken: String? = null
        private set

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply {
        server.createContext("/auth/v1/") { exchange ->
            val (status, body) = runCatching { route(exchange) }
                .getOrElse { error(500, "unexpected_failure", it.toString()) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = body?.toString()?.toByteArray()
            exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        Log.i(TAG, "Supabase auth stand-in on $url")
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject?> {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        // Only these four paths answer. The token route accepts only the exact query
        // grant_type=refresh_token, so the password and other grants that GoTrue offers get a 400
        // here.
        return when (exchange.requestURI.path.removePrefix("/auth/v1/")) {
            "otp" -> sendCode(body)
            "verify" -> verify(body)
            "token" -> if (exchange.requestURI.query == "grant_type=refresh_token") refresh(body)
                else error(400, "validation_failed", "Unsupported grant_type")
            "logout" -> logout(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            else -> error(404, "not_found", "No route ${exchange.requestURI.path}")
        }
    }

    private fun sendCode(body: JSONObject): Pair<Int, JSONObject?> {
        val (kind, address) = when {
            body.optString("email").isNotEmpty() -> "email" to body.getString("email")
            body.optString("phone").isNotEmpty() -> "phone" to body.getString("phone")
            else -> return error(422, "validation_failed", "An email address or phone number is required")
        }
        val identity = "$kind:$address"
        if (!users.containsKey(identity)) {
            if (!body.optBoolean("create_user", true)) return error(422, "otp_disabled", "Signups not allowed for otp")
            users[identity] = JSONObject()
                .put("id", UUID.randomUUID().toString()).put("aud", "authenticated").put("role", "authenticated")
                .put(kind, address)
                .put("app_metadata", JSONObject().put("provider", kind))
                .put("user_metadata", body.optJSONObject("data") ?: JSONObject())
                .put("created_at", Instant.now().toString())
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[identity] = code
        lastCode = code
        Log.i(TAG, "OTP for $identity: $code")
        return 200 to JSONObject()
    }

    private fun verify(body: JSONObject): Pair<Int, JSONObject?> {
        val identity = when (body.optString("type")) {
            "email" -> "email:" + body.optString("email")
            "sms" -> "phone:" + body.optString("phone")
            else -> return error(400, "validation_failed", "Unsupported verification type")
        }
        // A code is used up by one correct verify and has no expiry, unlike GoTrue's timed codes.
        // Verify types other than email and sms, such as magiclink or recovery, are refused above.
        if (!codes.remove(identity, body.optString("token"))) return error(403, "otp_expired", "Token has expired or is invalid")
        return 200 to session(identity, UUID.randomUUID().toString())
    }

    private fun refresh(body: JSONObject): Pair<Int, JSONObject?> {
        val old = refreshTokens.remove(body.optString("refresh_token"))
            ?: return error(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return 200 to session(old.identity, old.sessionId)
    }

    /** Ends the session named in the access token (scope local): its refresh tokens stop working. */
    private fun logout(accessToken: String?): Pair<Int, JSONObject?> {
        val claims = accessToken?.let(::readJwt) ?: return error(401, "bad_jwt", "Invalid JWT")
        refreshTokens.values.removeIf { it.sessionId == claims.optString("session_id") }
        return 204 to null
    }

    private fun session(identity: String, sessionId: String): JSONObject {
        val user = users.getValue(identity)
        val now = Instant.now().epochSecond
        val claims = JSONObject()
            .put("sub", user.getString("id")).put("aud", "authenticated").put("role", "authenticated")
            .put("iat", now).put("exp", now + EXPIRES_IN).put("session_id", sessionId)
        val refreshToken = UUID.randomUUID().toString().replace("-", "")
        refreshTokens[refreshToken] = Refresh(identity, sessionId)
        lastRefreshToken = refreshToken
        return JSONObject()
            .put("access_token", signJwt(claims)).put("token_type", "bearer")
            .put("expires_in", EXPIRES_IN).put("expires_at", now + EXPIRES_IN)
            .put("refresh_token", refreshToken).put("user", user)
    }

    private fun signJwt(claims: JSONObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(claims.toString().toByteArray())
        return "$head.$payload.${b64(hmac("$head.$payload"))}"
    }

    /** The claims of a token this server signed, or null. */
    private fun readJwt(token: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || parts[2] != b64(hmac("${parts[0]}.${parts[1]}"))) return null
        return JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
    }

    private fun hmac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun error(status: Int, code: String, message: String): Pair<Int, JSONObject?> =
        status to JSONObject().put("code", status).put("error_code", code).put("msg", message)

    companion object {
        private const val TAG = "SupabaseAuthServer"
        private const val EXPIRES_IN = 3600L
    }
}
