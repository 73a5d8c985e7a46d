/*
 * Keeps one Supabase auth session for the app. Either initialize or initializeFromStoredConfig
 * builds the client once, and the OTP, import and refresh calls write the resulting access token,
 * refresh token and expiry into encrypted shared preferences. The client's own auto refresh,
 * loading and saving are turned off, so the session that getValidToken reads back comes from these
 * preferences. Every public suspend call runs under one mutex, so a refresh, sign-in or sign-out
 * never overlaps another. An initializer must run first; otherwise ensureInitialized throws
 * IllegalStateException, except in signOut, which then does nothing.
 */
package com.peltelin.supabase_auth

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object SupabaseAuthManager {
    private const val TAG = "SupabaseAuthManager"
    private const val STORE_FILE = "supabase_auth_store"
    private const val KEY_ACCESS = "access"
    private const val KEY_REFRESH = "refresh"
    private const val KEY_EXPIRES_AT = "expires"
    private const val KEY_SUPABASE_URL = "supabase_url"
    private const val KEY_SUPABASE_ANON_KEY = "supabase_anon_key"

    /**
     * Serialises all public suspend calls, so two callers that both find an expired token do not
     * both refresh: the second waits, then reads the snapshot the first stored.
     */
    private val mutex = Mutex()
    /**
     * Once true, both initializers return early, so the client is built only once per process.
     */
    private val isInitialized = AtomicBoolean(false)

    private lateinit var context: Context
    private lateinit var client: SupabaseClient
    private var enableLogging: Boolean = false

    /**
     * Built on first use from context, so context must be assigned before anything touches prefs;
     * both initializers assign it first. Keys are encrypted with AES256-SIV and values with
     * AES256-GCM under an AES256-GCM master key.
     */
    private val prefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            STORE_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun initialize(
        applicationContext: Context,
        supabaseUrl: String,
        supabaseAnonKey: String,
        enableLogging: Boolean
    ) {
        if (isInitialized.get()) {
            Log.i(TAG, "SupabaseAuthManager already initialized")
            return
        }

        context = applicationContext
        this.enableLogging = enableLogging

        // 保存配置到本地存储
        storeConfig(supabaseUrl, supabaseAnonKey)

        // With auto refresh, load and save off, tokens are persisted by storeSnapshot and
        // refreshed on demand in getValidToken.
        client = createSupabaseClient(supabaseUrl, supabaseAnonKey) {
            install(Auth) {
                alwaysAutoRefresh = false
                autoLoadFromStorage = false
                autoSaveToStorage = false
            }
        }

        isInitialized.set(true)
        Log.i(TAG, "SupabaseAuthManager initialized with config persistence")
    }

    /**
     * 从本地存储恢复 Supabase 配置
     */
    fun initializeFromStoredConfig(applicationContext: Context): Boolean {
        if (isInitialized.get()) {
            Log.i(TAG, "SupabaseAuthManager already initialized")
            return true
        }

        context = applicationContext
        
        // 尝试从存储中读取配置
        val supabaseUrl = prefs.getString(KEY_SUPABASE_URL, null)
        val supabaseAnonKey = prefs.getString(KEY_SUPABASE_ANON_KEY, null)

        // A missing or blank URL or key leaves nothing to restore, so the manager stays
        // uninitialised and false is returned.
        if (supabaseUrl.isNullOrBlank() || supabaseAnonKey.isNullOrBlank()) {
            Log.w(TAG, "No stored Supabase config found")
            return false
        }

        // enableLogging is only set by initialize, so on this path log() stays silent.
        client = createSupabaseClient(supabaseUrl, supabaseAnonKey) {
            install(Auth) {
                alwaysAutoRefresh = false
                autoLoadFromStorage = false
                autoSaveToStorage = false
            }
        }

        isInitialized.set(true)
        Log.i(TAG, "SupabaseAuthManager initialized from stored config")
        return true
    }

    /**
     * 保存 Supabase 配置到本地存储
     */
    private fun storeConfig(supabaseUrl: String, supabaseAnonKey: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_SUPABASE_URL, supabaseUrl)
            .putString(KEY_SUPABASE_ANON_KEY, supabaseAnonKey)
            .apply()
        Log.d(TAG, "Supabase config persisted to storage")
    }

    /**
     * Returns the stored access token while it has more than 60 seconds left; otherwise it
     * exchanges the stored refresh token for a new session, stores that session and returns its
     * access token. The result is null when nothing is stored, the refresh token is blank or the
     * refresh fails; an uninitialised manager throws instead.
     */
    suspend fun getValidToken(): String? = mutex.withLock {
        ensureInitialized()
        val snapshot = readSnapshot()
        val now = currentEpochSeconds()

        if (snapshot != null && snapshot.isValid(now)) {
            return@withLock snapshot.accessToken
        }

        // A missing snapshot, including one whose expiry was never stored, ends here with null.
        val refreshToken = snapshot?.refreshToken ?: return@withLock null
        if (refreshToken.isBlank()) return@withLock null

        return@withLock runCatching {
            val session = client.auth.refreshSession(refreshToken)
            // The refreshed session is also made the client's current session, with its auto
            // refresh off.
            client.auth.importSession(session, autoRefresh = false)
            val refreshed = session.toSnapshot()
            storeSnapshot(refreshed)
            log("Token refreshed successfully. Expires=${refreshed.expiresAt}")
            refreshed
        }.onFailure { throwable ->
            Log.w(TAG, "Token refresh failed: ${throwable.message}")
        }.getOrNull()?.accessToken
    }

    /**
     * Returns true once the OTP request succeeds; any failure is logged and becomes false.
     * Metadata, if given, is sent as user data through mapToJsonObject.
     */
    suspend fun sendEmailOtp(email: String, createUser: Boolean, metadata: Map<String, Any?>? = null): Boolean = mutex.withLock {
        ensureInitialized()
        return@withLock runCatching {
            client.auth.signInWith(OTP) {
                this.email = email
                this.createUser = createUser
                metadata?.let { this.data = mapToJsonObject(it) }
            }
            true
        }.onFailure {
            Log.w(TAG, "sendEmailOtp failed: ${it.message}")
        }.getOrDefault(false)
    }

    suspend fun verifyEmailOtp(email: String, token: String, metadata: Map<String, Any?>? = null): TokenSnapshot? = mutex.withLock {
        ensureInitialized()
        return@withLock runCatching {
            client.auth.verifyEmailOtp(OtpType.Email.EMAIL, email, token)
            // error() throws inside runCatching, so a missing session ends as null like any other
            // failure.
            val session = client.auth.currentSessionOrNull() ?: error("No session available after verifying OTP")
            val snapshot = session.toSnapshot()
            storeSnapshot(snapshot)
            log("Email OTP verified. Expires=${snapshot.expiresAt}")
            snapshot
        }.onFailure {
            Log.w(TAG, "verifyEmailOtp failed: ${it.message}")
        }.getOrNull()
    }

    suspend fun sendPhoneOtp(phone: String, createUser: Boolean, metadata: Map<String, Any?>? = null): Boolean = mutex.withLock {
        ensureInitialized()
        Log.d(TAG, "sendPhoneOtp: phone=$phone, createUser=$createUser")
        return@withLock runCatching {
            client.auth.signInWith(OTP) {
                this.phone = phone
                this.createUser = createUser
                metadata?.let { this.data = mapToJsonObject(it) }
            }
            Log.d(TAG, "sendPhoneOtp: success")
            true
        }.onFailure {
            Log.w(TAG, "sendPhoneOtp failed: ${it.message}")
            Log.w(TAG, "sendPhoneOtp error details: ${it.javaClass.simpleName}")
            it.printStackTrace()
        }.getOrDefault(false)
    }

    /**
     * Follows the same flow as verifyEmailOtp, using an SMS OTP for the phone number.
     */
    suspend fun verifyPhoneOtp(phone: String, token: String, metadata: Map<String, Any?>? = null): TokenSnapshot? = mutex.withLock {
        ensureInitialized()
        Log.d(TAG, "verifyPhoneOtp: phone=$phone")
        return@withLock runCatching {
            client.auth.verifyPhoneOtp(OtpType.Phone.SMS, phone, token)
            val session = client.auth.currentSessionOrNull() ?: error("No session available after verifying OTP")
            val snapshot = session.toSnapshot()
            storeSnapshot(snapshot)
            log("Phone OTP verified. Expires=${snapshot.expiresAt}")
            snapshot
        }.onFailure {
            Log.w(TAG, "verifyPhoneOtp failed: ${it.message}")
        }.getOrNull()
    }

    /**
     * Errors from the server sign-out are ignored, so the stored tokens are cleared regardless.
     * Before initialisation the call returns at once without clearing anything.
     */
    suspend fun signOut(): Unit = mutex.withLock {
        if (!isInitialized.get()) return
        runCatching { client.auth.signOut() }
        clearSnapshot()
        log("Session cleared")
    }

    suspend fun importSession(accessToken: String, refreshToken: String?, expiresAt: Long?): TokenSnapshot = mutex.withLock {
        ensureInitialized()
        // Expiry falls back from the given value to the token's exp claim, then to one hour from
        // now; with expiresAt null, an undecodable token and now at 1000, the stored expiry is
        // 4600.
        val resolvedExpires = expiresAt ?: parseJwtExp(accessToken) ?: (currentEpochSeconds() + 3600)
        val snapshot = TokenSnapshot(
            accessToken = accessToken,
            refreshToken = refreshToken?.takeIf { it.isNotBlank() },
            expiresAt = resolvedExpires
        )
        storeSnapshot(snapshot)
        log("Session imported. Expires=$resolvedExpires")
        return@withLock snapshot
    }

    private fun readSnapshot(): TokenSnapshot? {
        // A missing access token, or a zero expiry (the default when the key is absent), both mean
        // there is no session.
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null)?.takeIf { it.isNotBlank() }
        val expires = prefs.getLong(KEY_EXPIRES_AT, 0L)
        if (expires == 0L) return null
        return TokenSnapshot(access, refresh, expires)
    }

    private fun storeSnapshot(snapshot: TokenSnapshot) {
        // Passing a null refresh token to putString removes that key, so readSnapshot later sees
        // it as absent; a blank token is also stored as absent.
        prefs.edit()
            .putString(KEY_ACCESS, snapshot.accessToken)
            .putString(KEY_REFRESH, snapshot.refreshToken)
            .putLong(KEY_EXPIRES_AT, snapshot.expiresAt)
            .apply()
    }

    private fun clearSnapshot() {
        // Only the token keys go; the stored URL and anon key stay for initializeFromStoredConfig.
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_EXPIRES_AT).apply()
    }

    /**
     * Reads the exp claim from the JWT payload, which is the second dot-separated part; any
     * decoding or parsing failure yields null through runCatching.
     */
    private fun parseJwtExp(token: String): Long? = runCatching {
        val parts = token.split('.')
        if (parts.size < 2) return null
        val payload = parts[1]
        // Base64 length must be a multiple of four, so a 10-character payload is padded to 12 with
        // two '='.
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val decoded = String(Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP))
        val json = Json.parseToJsonElement(decoded)
        if (json is JsonObject) {
            // exp is read as a whole number, or as a decimal truncated toward zero, so 1500.9
            // becomes 1500.
            return (json["exp"] as? JsonPrimitive)?.longOrNull ?: (json["exp"] as? JsonPrimitive)?.doubleOrNull?.toLong()
        }
        null
    }.getOrNull()

    private fun ensureInitialized() {
        if (!isInitialized.get() || !::context.isInitialized || !::client.isInitialized) {
            throw IllegalStateException("SupabaseAuthManager not initialized")
        }
    }

    /**
     * Messages routed here are written only when logging was enabled in initialize; the warnings
     * and phone debug lines call Log directly and are always written.
     */
    private fun log(message: String) {
        if (enableLogging) {
            Log.d(TAG, message)
        }
    }
}

/**
 * Expiry is the local clock plus the server's expiresIn, so expiresIn 3600 at now 1000 gives 4600;
 * a blank refresh token becomes null.
 */
internal fun UserSession.toSnapshot(): TokenSnapshot {
    val expiresAt = currentEpochSeconds() + expiresIn.toLong()
    val refresh = refreshToken.takeIf { it.isNotBlank() }
    return TokenSnapshot(
        accessToken = accessToken,
        refreshToken = refresh,
        expiresAt = expiresAt
    )
}

/**
 * Whole seconds since the Unix epoch, truncated from milliseconds; every expiry here uses this
 * unit.
 */
internal fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000L

// Nested maps are converted one level deep; other values fall back to toString()
internal fun mapToJsonObject(map: Map<String, Any?>): JsonObject = buildJsonObject {
    map.forEach { (key, value) ->
        when (value) {
            // A null value is written as JSON null rather than skipped.
            null -> put(key, JsonPrimitive(null as String?))
            is String -> put(key, value)
            is Number -> put(key, value)
            is Boolean -> put(key, value)
            is Map<*, *> -> putJsonObject(key) {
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
