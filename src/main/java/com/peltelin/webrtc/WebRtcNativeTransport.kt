/*
 * Adapts a WebRTCTransportAndroid instance to the AgentTransport interface. Host calls are
 * checked, filled in from cached defaults and forwarded, while the transport's callbacks reach one
 * replaceable listener on the main thread. connect is refused until an initialize call has
 * succeeded; initialize also records the default role, language and request data that connect
 * falls back on. The auth token and user id are cached across updateAuth and connect, so a later
 * connect may omit them. Audio frames reported by the transport become FFT packets, with separate
 * input and output analyzers, before they reach the listener.
 */
package com.peltelin.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.TransportCapability
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class WebRtcNativeTransport(context: Context) : AgentTransport {

    override val type: String = "webrtc"

    override val capabilities: Set<TransportCapability> = setOf(
        TransportCapability.INTERNAL_CAPTURE,
        TransportCapability.EXTERNAL_PCM_INPUT,
        TransportCapability.PCM_UPLINK,
        TransportCapability.BLE_OPUS_UPLINK,
        TransportCapability.SPEAKER_TOGGLE,
        TransportCapability.MIC_TOGGLE,
        TransportCapability.FFT_DOWNLINK_INPUT
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted blocks read this reference when they run, not when they are queued, so a listener
     * cleared by release also drops events that are still queued.
     */
    private val listenerRef = AtomicReference<AgentTransport.Listener?>()
    private val transport = WebRTCTransportAndroid(context)
    /**
     * Blocks a second connect while true; cleared by the transport's connected, disconnected and
     * error callbacks, by disconnect, and by every failing step of connect.
     */
    private val connecting = AtomicBoolean(false)
    private val inputFftAnalyzer = FftAnalyzer()
    private val outputFftAnalyzer = FftAnalyzer()
    /**
     * Becomes true only after transport.initialize returns, so a failed first initialize is
     * retried in full on the next call.
     */
    private var initialized = false
    private var micMutedFlag = false
    private var cachedAuthToken: String? = null
    private var cachedUserId: String? = null
    private var defaultRoleId: String? = null
    private var defaultLanguage: String? = null
    /**
     * Accumulates across initialize calls, with later keys winning.
     */
    private var defaultRequestData: Map<String, Any?>? = null
    /**
     * Kept so connect can rebuild the peer connection factory if the transport reports none.
     */
    private var lastInitOptions: Map<String, Any?> = emptyMap()
    // Set by connect for a system-mic session and cleared by disconnect, so setMicMuted starts no
    // capture outside a session.
    private var lastAudioSourceSystemMic: Boolean = false

    init {
        // Registered once for the object's lifetime; every callback except onFftFrame is delivered
        // through post.
        transport.setListener(object : WebRTCTransportAndroid.Listener {
            override fun onConnected() {
                connecting.set(false)
                post { listenerRef.get()?.onConnected() }
            }

            override fun onDisconnected() {
                connecting.set(false)
                post { listenerRef.get()?.onDisconnected(null) }
            }

            override fun onError(message: String) {
                connecting.set(false)
                post { listenerRef.get()?.onError(message, null) }
            }

            override fun onMessage(json: String) {
                post { listenerRef.get()?.onMessage(json) }
            }

            override fun onFftFrame(type: String, data: ByteArray, sampleRate: Int, channels: Int) {
                // Analysis runs on the callback's own thread; only delivery of the result is
                // posted.
                emitFft(type, data, sampleRate, channels)
            }
        })
    }

    override fun setListener(listener: AgentTransport.Listener?) {
        listenerRef.set(listener)
    }

    override fun initialize(options: Map<String, Any?>) {
        // Stored even when the initialize call below throws.
        lastInitOptions = options
        if (!initialized) {
            try {
                transport.initialize(options)
                initialized = true
            } catch (t: Throwable) {
                Log.e(TAG, "transport initialize failed", t)
            }
        } else {
            // Once initialized, later calls only ensure a peer connection factory with the new
            // options instead of re-running initialize.
            transport.ensurePeerConnectionFactory(options)
        }
        (options["roleId"] as? String)?.takeIf { it.isNotBlank() }?.let {
            defaultRoleId = it
        }
        (options["targetLanguage"] as? String)?.takeIf { it.isNotBlank() }?.let {
            defaultLanguage = it
        }
        extractRequestData(options["requestData"])?.let { defaults ->
            if (defaults.isNotEmpty()) {
                // Example: existing {a:1, b:2} plus {b:3} gives {a:1, b:3}.
                defaultRequestData = (defaultRequestData ?: emptyMap()) + defaults
            }
        }
    }

    override fun updateAuth(token: String?, userId: String?) {
        // Null or blank values never clear the cache, so updateAuth(null, null) resends the
        // previously cached pair.
        if (!token.isNullOrBlank()) {
            cachedAuthToken = token
        }
        if (!userId.isNullOrBlank()) {
            cachedUserId = userId
        }
        transport.updateAuth(cachedAuthToken, cachedUserId)
    }

    override fun connect(params: Map<String, Any?>): Boolean {
        if (!initialized) {
            reportError("transport_not_initialized")
            return false
        }
        // getAndSet makes the check and the claim one atomic step, so of two concurrent callers
        // only one sees false.
        val wasConnecting = connecting.getAndSet(true)
        Log.d(TAG, "connect() invoked wasConnecting=$wasConnecting paramsKeys=${params.keys} hasRequestData=${params["requestData"] != null}")
        if (wasConnecting) {
            Log.w(TAG, "connect() called while another connect is in progress")
            return false
        }
        val baseUrl = normalizeBaseUrl((params["apiUrl"] as? String)?.trim().orEmpty())
        if (baseUrl.isEmpty()) {
            connecting.set(false)
            reportError("apiUrl is required")
            return false
        }
        // The default is only used when no roleId string was passed at all
        val roleId = ((params["roleId"] as? String)?.trim() ?: defaultRoleId)?.takeIf { it.isNotEmpty() }
        if (roleId.isNullOrEmpty()) {
            connecting.set(false)
            reportError("roleId is required")
            return false
        }
        // Unlike roleId this is not trimmed, and a blank string that was passed suppresses the
        // default language instead of falling back to it.
        val targetLanguage = ((params["targetLanguage"] as? String) ?: defaultLanguage)
            ?.takeIf { it.isNotBlank() }
        // Unlike the language, a blank token falls back to the cached one.
        val authToken = (params["authToken"] as? String)?.takeIf { it.isNotBlank() }
            ?: cachedAuthToken
        val userId = (params["userId"] as? String)?.takeIf { it.isNotBlank() }
            ?: cachedUserId
        if (authToken.isNullOrBlank()) {
            connecting.set(false)
            reportError("authToken is required")
            return false
        }
        // Cached so that later connects and updateAuth calls reuse these values; userId stays null
        // if neither the params nor the cache held one.
        cachedAuthToken = authToken
        cachedUserId = userId
        // Per-call keys override the defaults from initialize; the result is null when both are
        // empty.
        val requestData = mergeRequestData(extractRequestData(params["requestData"]))
        val connectOptions = mutableMapOf<String, Any?>(
            "apiUrl" to baseUrl,
            "roleId" to roleId,
            "authToken" to authToken
        )
        if (targetLanguage != null) {
            connectOptions["targetLanguage"] = targetLanguage
        }
        if (userId != null) {
            connectOptions["userId"] = userId
        }
        if (!requestData.isNullOrEmpty()) {
            connectOptions["requestData"] = requestData
        }
        // Auth is pushed before the connect call so the transport uses this call's token.
        transport.updateAuth(authToken, userId)
        if (!transport.hasPeerConnectionFactory()) {
            transport.ensurePeerConnectionFactory(lastInitOptions)
        }
        val audioSourceRaw = (params["audioSource"] as? String)?.lowercase()
        // Case-insensitive; any value other than "ble" or "ble_device", including a missing one,
        // counts as a system-mic session.
        lastAudioSourceSystemMic = audioSourceRaw != "ble" && audioSourceRaw != "ble_device"
        return try {
            transport.connect(connectOptions)
            // Capture starts only for an unmuted system-mic session. Returning true means the
            // connect was issued; success arrives later through onConnected.
            transport.setSystemCaptureEnabled(!micMutedFlag && lastAudioSourceSystemMic)
            true
        } catch (t: Throwable) {
            connecting.set(false)
            reportError("connect_failed: ${t.message ?: "unknown"}")
            false
        }
    }

    override fun disconnect() {
        connecting.set(false)
        lastAudioSourceSystemMic = false
        transport.setSystemCaptureEnabled(false)
        transport.disconnect()
    }

    override fun release() {
        // After disconnect the listener is cleared, so any callbacks still queued are dropped.
        disconnect()
        listenerRef.set(null)
    }

    override fun sendMessage(raw: String) {
        val text = raw.trim()
        // Whitespace-only messages are dropped silently and sent text is trimmed.
        if (text.isEmpty()) return
        try {
            transport.sendMessage(text)
        } catch (t: Throwable) {
            // Send failures reach the listener as errors, while the audio and speaker failures
            // below are only logged.
            reportError("send_message_failed: ${t.message}")
        }
    }

    override fun setMicMuted(muted: Boolean) {
        // Stored before the transport call, so it still governs capture on the next connect even
        // if that call throws.
        micMutedFlag = muted
        try {
            transport.setMicMuted(muted)
        } catch (t: Throwable) {
            Log.w(TAG, "setMicMuted failed: ${t.message}")
        }
        // Re-enables system capture of a system-mic session even when muted; the mute is applied
        // through transport.setMicMuted rather than by stopping capture.
        if (lastAudioSourceSystemMic) {
            transport.setSystemCaptureEnabled(true)
        }
    }

    override fun setSpeakerPhone(enabled: Boolean) {
        try {
            transport.setSpeakerPhone(enabled)
        } catch (t: Throwable) {
            Log.w(TAG, "setSpeakerPhone failed: ${t.message}")
        }
    }

    override fun submitExternalAudio(frame: AgentAudioFrame) {
        // Empty frames are ignored for both formats.
        if (frame.payload.isEmpty()) return
        when (frame.format) {
            com.peltelin.agent_transport.AudioFrameFormat.PCM_LINEAR16 -> {
                try {
                    transport.writeAudioData(frame.payload)
                } catch (t: Throwable) {
                    Log.w(TAG, "writeAudioData failed: ${t.message}")
                }
            }

            com.peltelin.agent_transport.AudioFrameFormat.OPUS_BLE,
            com.peltelin.agent_transport.AudioFrameFormat.OPUS_GENERIC -> {
                try {
                    // Both Opus formats take this path, passing the frame's own rate, channel
                    // count and duration.
                    transport.handleBleAudioFrame(
                        frame.payload,
                        frame.sampleRate,
                        frame.channels,
                        frame.frameDurationMs
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "handleBleAudioFrame failed: ${t.message}")
                }
            }
        }
    }

    override fun interruptPlayback() {
        // Not wrapped in try/catch, so a failure here propagates to the caller.
        transport.interruptPlayback()
    }

    override fun playPcm(data: ByteArray, sampleRate: Int, channels: Int) {
        if (data.isEmpty()) return
        try {
            transport.playPcm(data, sampleRate, channels)
        } catch (t: Throwable) {
            Log.w(TAG, "playPcm failed: ${t.message}")
        }
    }

    private fun emitFft(type: String, data: ByteArray, sampleRate: Int, channels: Int) {
        // With no listener the analysis is skipped entirely.
        val listener = listenerRef.get() ?: return
        // Any type other than "output" goes to the input analyzer; when compute returns null
        // nothing is delivered.
        val analyzer = if (type == "output") outputFftAnalyzer else inputFftAnalyzer
        val packet = analyzer.compute(data, sampleRate, channels)
        if (packet != null) {
            // Uses the listener captured above, so this packet still reaches it even if the
            // listener is replaced before the block runs.
            post { listener.onFftData(type, packet) }
        }
    }

    private fun mergeRequestData(additional: Map<String, Any?>?): Map<String, Any?>? {
        val base = mutableMapOf<String, Any?>()
        defaultRequestData?.let { base.putAll(it) }
        additional?.let { base.putAll(it) }
        return if (base.isEmpty()) null else base
    }

    private fun extractRequestData(raw: Any?): Map<String, Any?>? {
        // Non-map input yields null; non-string keys are skipped, so {1:"x", "k":2} gives {"k":2},
        // and an empty map yields an empty result.
        val map = raw as? Map<*, *> ?: return null
        val result = mutableMapOf<String, Any?>()
        for ((key, value) in map) {
            val strKey = key as? String ?: continue
            result[strKey] = value
        }
        return result
    }

    private fun normalizeBaseUrl(value: String): String {
        var trimmed = value
        // The length check keeps a lone "/" from becoming empty.
        while (trimmed.endsWith("/") && trimmed.length > 1) {
            trimmed = trimmed.removeSuffix("/")
        }
        return trimmed
    }

    private fun reportError(message: String) {
        post { listenerRef.get()?.onError(message, null) }
    }

    private fun post(block: () -> Unit) {
        // On the main thread the block runs inline, so an error reported by connect there fires
        // onError before connect returns false.
        if (Looper.myLooper() == mainHandler.looper) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        private const val TAG = "WebRtcNativeTransport"
    }
}
