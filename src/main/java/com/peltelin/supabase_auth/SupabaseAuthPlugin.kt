/*
 * Connects a Flutter method channel to SupabaseAuthManager for email and phone OTP sign-in,
 * session import, token lookup and sign-out. onMethodCall picks a handler by method name. Each
 * handler checks its arguments on the calling thread and replies with invalid_args right away if
 * they are bad; otherwise it runs the manager call in a coroutine on the IO dispatcher. Replies go
 * back through resultSuccess or resultError on the main dispatcher, and both are dropped once
 * detaching cancels the shared job.
 */
package com.peltelin.supabase_auth

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SupabaseAuthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * A SupervisorJob keeps one failing handler coroutine from cancelling the others. Because it
     * is the parent of every launched coroutine, cancelling it on detach stops all of them at
     * once.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Context is stored before the handler is registered, so handleInitialize always sees it
        // set.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The job is cancelled first so pending coroutines stop, and any reply they would post is
        // skipped by the isCancelled checks.
        job.cancel()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name not listed here gets notImplemented, so the Dart side sees a
        // MissingPluginException.
        when (call.method) {
            METHOD_INITIALIZE -> handleInitialize(call, result)
            METHOD_SEND_EMAIL_OTP -> handleSendEmailOtp(call, result)
            METHOD_VERIFY_EMAIL_OTP -> handleVerifyEmailOtp(call, result)
            METHOD_SEND_PHONE_OTP -> handleSendPhoneOtp(call, result)
            METHOD_VERIFY_PHONE_OTP -> handleVerifyPhoneOtp(call, result)
            METHOD_SET_SESSION -> handleSetSession(call, result)
            METHOD_GET_TOKEN -> handleGetToken(result)
            METHOD_SIGN_OUT -> handleSignOut(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Unlike the other handlers, initialization runs synchronously on the thread that delivered
     * the call. Any exception it throws is reported as init_failed with that exception's message.
     */
    private fun handleInitialize(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("supabaseUrl")
        val key = call.argument<String>("supabaseAnonKey")
        // A missing enableLogging argument means logging is off.
        val enableLogging = call.argument<Boolean>("enableLogging") ?: false
        if (url.isNullOrBlank() || key.isNullOrBlank()) {
            result.error("invalid_args", "Missing Supabase credentials", null)
            return
        }

        try {
            SupabaseAuthManager.initialize(context, url, key, enableLogging)
            result.success(null)
        } catch (error: Exception) {
            result.error("init_failed", error.message, null)
        }
    }

    /**
     * The token is fetched off the main thread. Whatever getValidToken returns, null included, is
     * passed straight to Dart as the reply.
     */
    private fun handleGetToken(result: MethodChannel.Result) {
        scope.launch {
            try {
                val token = SupabaseAuthManager.getValidToken()
                resultSuccess(result, token)
            } catch (error: Exception) {
                resultError(result, "token_error", error.message)
            }
        }
    }

    private fun handleSignOut(result: MethodChannel.Result) {
        scope.launch {
            try {
                // A successful sign-out replies with null. A failure replies with sign_out_failed.
                SupabaseAuthManager.signOut()
                resultSuccess(result, null)
            } catch (error: Exception) {
                resultError(result, "sign_out_failed", error.message)
            }
        }
    }

    private fun handleSendEmailOtp(call: MethodCall, result: MethodChannel.Result) {
        val email = call.argument<String>("email")
        // createUser defaults to true when omitted, so by default sending an OTP may register a
        // new account. Metadata may be null and is passed through unchanged.
        val createUser = call.argument<Boolean>("createUser") ?: true
        val data = call.argument<Map<String, Any?>>("metadata")
        if (email.isNullOrBlank()) {
            result.error("invalid_args", "email is required", null)
            return
        }
        scope.launch {
            try {
                val response = SupabaseAuthManager.sendEmailOtp(email, createUser, data)
                resultSuccess(result, response)
            } catch (error: Exception) {
                resultError(result, "otp_send_failed", error.message)
            }
        }
    }

    private fun handleVerifyEmailOtp(call: MethodCall, result: MethodChannel.Result) {
        val email = call.argument<String>("email")
        val token = call.argument<String>("token")
        val metadata = call.argument<Map<String, Any?>>("metadata")
        if (email.isNullOrBlank() || token.isNullOrBlank()) {
            result.error("invalid_args", "email and token are required", null)
            return
        }
        scope.launch {
            try {
                val snapshot = SupabaseAuthManager.verifyEmailOtp(email, token, metadata)
                // Dart gets only the access token from the returned snapshot, or null if the
                // manager returned no snapshot. The rest of the session stays on the native side.
                resultSuccess(result, snapshot?.accessToken)
            } catch (error: Exception) {
                resultError(result, "otp_verify_failed", error.message)
            }
        }
    }

    private fun handleSendPhoneOtp(call: MethodCall, result: MethodChannel.Result) {
        val phone = call.argument<String>("phone")
        // Phone OTP uses the same defaults as email: createUser is true when absent and metadata
        // may be null.
        val createUser = call.argument<Boolean>("createUser") ?: true
        val metadata = call.argument<Map<String, Any?>>("metadata")
        if (phone.isNullOrBlank()) {
            result.error("invalid_args", "phone is required", null)
            return
        }
        scope.launch {
            try {
                val response = SupabaseAuthManager.sendPhoneOtp(phone, createUser, metadata)
                resultSuccess(result, response)
            } catch (error: Exception) {
                resultError(result, "otp_send_failed", error.message)
            }
        }
    }

    private fun handleVerifyPhoneOtp(call: MethodCall, result: MethodChannel.Result) {
        val phone = call.argument<String>("phone")
        val token = call.argument<String>("token")
        val metadata = call.argument<Map<String, Any?>>("metadata")
        if (phone.isNullOrBlank() || token.isNullOrBlank()) {
            result.error("invalid_args", "phone and token are required", null)
            return
        }
        scope.launch {
            try {
                val snapshot = SupabaseAuthManager.verifyPhoneOtp(phone, token, metadata)
                // Like the email flow, this replies with the access token only, or null when no
                // snapshot comes back.
                resultSuccess(result, snapshot?.accessToken)
            } catch (error: Exception) {
                resultError(result, "otp_verify_failed", error.message)
            }
        }
    }

    private fun handleSetSession(call: MethodCall, result: MethodChannel.Result) {
        val accessToken = call.argument<String>("accessToken")
        val refreshToken = call.argument<String>("refreshToken")
        // The argument is read as Number because Dart integers can arrive as Integer or Long
        // depending on their size, and toLong makes them uniform. For example, an Integer 1700
        // becomes 1700L. If the argument is absent, expiresAt is null.
        val expiresAt = call.argument<Number?>("expiresAt")?.toLong()
        // Only the access token is required. refreshToken and expiresAt may be null when handed to
        // importSession.
        if (accessToken.isNullOrBlank()) {
            result.error("invalid_args", "accessToken is required", null)
            return
        }
        scope.launch {
            try {
                SupabaseAuthManager.importSession(accessToken, refreshToken, expiresAt)
                // Success replies with true rather than null, unlike signOut.
                resultSuccess(result, true)
            } catch (error: Exception) {
                resultError(result, "set_session_failed", error.message)
            }
        }
    }

    /**
     * MethodChannel.Result has to be answered on the platform main thread, so each reply is posted
     * to Dispatchers.Main. The isCancelled check stops a reply from being sent after the plugin
     * has detached.
     */
    private fun resultSuccess(result: MethodChannel.Result, payload: Any?) {
        scope.launch(Dispatchers.Main) {
            if (job.isCancelled) return@launch
            result.success(payload)
        }
    }

    /**
     * This works like resultSuccess. The error details argument is always null, so Dart receives
     * only the code and the exception message, which may itself be null.
     */
    private fun resultError(result: MethodChannel.Result, code: String, message: String?) {
        scope.launch(Dispatchers.Main) {
            if (job.isCancelled) return@launch
            result.error(code, message, null)
        }
    }

    companion object {
        /**
         * This name has to match the MethodChannel name used on the Dart side. The method strings
         * below must match the names Dart passes to invokeMethod.
         */
        private const val CHANNEL_NAME = "com.peltelin.supabase_auth"
        private const val METHOD_INITIALIZE = "initialize"
        private const val METHOD_SEND_EMAIL_OTP = "sendEmailOtp"
        private const val METHOD_VERIFY_EMAIL_OTP = "verifyEmailOtp"
        private const val METHOD_SEND_PHONE_OTP = "sendPhoneOtp"
        private const val METHOD_VERIFY_PHONE_OTP = "verifyPhoneOtp"
        private const val METHOD_SET_SESSION = "setSession"
        private const val METHOD_GET_TOKEN = "getAuthToken"
        private const val METHOD_SIGN_OUT = "signOut"
    }
}
