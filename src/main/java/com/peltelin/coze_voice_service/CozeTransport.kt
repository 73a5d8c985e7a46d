/*
 * Adapts a Coze voice session over WebSocket to the AgentTransport interface. initialize stores
 * bot, token, region and audio options and builds a CozeAudioManager; connect then builds a
 * CozeWebSocketClient wired to wsListener. Microphone PCM flows from audioCallback into the
 * socket, and PCM from the socket is queued for playback. Socket callbacks and Coze events become
 * JSON strings with a "type" field, passed to the listener's onMessage. initialize must come
 * before connect, and after release initialize is needed again.
 */
package com.peltelin.coze_voice_service

import android.content.Context
import android.util.Log
import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.AudioFrameFormat
import com.peltelin.agent_transport.TransportCapability
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Coze Transport - 基于 WebSocket + PCM 音频流的语音通话实现
 *
 * ## 使用方式
 * ```kotlin
 * transport.initialize(mapOf(
 *     "botId" to "<bot-id>",
 *     "accessToken" to "<access-token>",
 *     "region" to "cn",  // 或 "com"
 *     "baseUrl" to "ws://127.0.0.1:8080"  // 可选，替代区域地址
 * ))
 * transport.setListener(listener)
 * transport.connect(emptyMap())
 * ```
 *
 * ## 事件映射
 * 将 Coze 事件映射为统一的 AgentTransport 事件格式
 *
 * @param context Android Context
 */
class CozeTransport(private val context: Context) : AgentTransport {

    companion object {
        private const val TAG = "CozeTransport"
        const val TYPE = "coze"
    }

    override val type: String = TYPE

    override val capabilities: Set<TransportCapability> = setOf(
        TransportCapability.INTERNAL_CAPTURE,      // 使用内置麦克风
        TransportCapability.EXTERNAL_PCM_INPUT,    // 接收外部 PCM 音频
        TransportCapability.MIC_TOGGLE,            // 麦克风静音
        TransportCapability.SPEAKER_TOGGLE,        // 扬声器切换
        TransportCapability.PCM_UPLINK             // PCM 上行传输
    )

    // ========== State ==========

    private var listener: AgentTransport.Listener? = null
    private var audioManager: CozeAudioManager? = null
    private var wsClient: CozeWebSocketClient? = null

    private val initialized = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)
    /**
     * Checked in onConnected to decide whether the built-in microphone starts; when false, audio
     * reaches the socket only through submitExternalAudio.
     */
    private val useInternalCapture = AtomicBoolean(true)

    // Config
    private var botId: String = ""
    /**
     * Empty is the default when options omit these, and connect refuses to run while either botId
     * or accessToken is empty.
     */
    private var accessToken: String = ""
    /**
     * Any region string other than the COM spellings in initialize stays CN.
     */
    private var region: CozeWebSocketClient.Region = CozeWebSocketClient.Region.CN
    /**
     * Passed unchanged to each CozeWebSocketClient that connect builds.
     */
    private var baseUrl: String? = null
    private var voiceId: String? = null
    private var userId: String? = null

    // ========== AgentTransport Lifecycle ==========

    override fun initialize(options: Map<String, Any?>) {
        Log.i(TAG, "Initializing CozeTransport with options: ${options.keys}")

        botId = options["botId"] as? String ?: ""
        // The first key holding a String wins; a non-String value falls through, e.g.
        // accessToken=42 with token="abc" yields "abc".
        accessToken = options["accessToken"] as? String 
            ?: options["authToken"] as? String 
            ?: options["token"] as? String 
            ?: ""
        
        val regionStr = options["region"] as? String ?: "cn"
        // Matching ignores case, so "COM" or "International" select COM; every other string,
        // including a missing region, gives CN.
        region = when (regionStr.lowercase()) {
            "com", "international" -> CozeWebSocketClient.Region.COM
            else -> CozeWebSocketClient.Region.CN
        }
        
        baseUrl = options["baseUrl"] as? String
        voiceId = options["voiceId"] as? String
        userId = options["userId"] as? String
        // Missing or non-Boolean values default to true, so the internal microphone is used unless
        // explicitly disabled.
        useInternalCapture.set(options["useInternalCapture"] as? Boolean ?: true)

        // Initialize audio manager
        audioManager = CozeAudioManager(context).also {
            // audioCallback is declared further down but is already set here, since initialize can
            // only run after construction has completed.
            it.callback = audioCallback
        }

        initialized.set(true)
        Log.i(TAG, "CozeTransport initialized: botId=$botId, region=$region")
    }

    override fun setListener(listener: AgentTransport.Listener?) {
        this.listener = listener
    }

    override fun updateAuth(token: String?, userId: String?) {
        // Null arguments keep the current values; a client already built keeps the token it was
        // constructed with, so a new token applies from the next connect.
        if (token != null) {
            accessToken = token
        }
        if (userId != null) {
            this.userId = userId
        }
        Log.d(TAG, "Auth updated")
    }

    /**
     * Returns false on each precondition failure, otherwise whatever CozeWebSocketClient.connect
     * returns; connected and the listener's onConnected follow later through wsListener.
     */
    override fun connect(params: Map<String, Any?>): Boolean {
        if (!initialized.get()) {
            Log.e(TAG, "Transport not initialized")
            listener?.onError("Transport not initialized", null)
            return false
        }

        // connected is set only by wsListener.onConnected, so a second connect() before that
        // callback fires still passes this check and replaces (and releases) wsClient.
        if (connected.get()) {
            Log.w(TAG, "Already connected")
            return false
        }

        // Validation uses the stored values, so params cannot supply them: an empty stored botId
        // fails here even when params carries a "botId".
        if (botId.isEmpty() || accessToken.isEmpty()) {
            Log.e(TAG, "Missing botId or accessToken")
            listener?.onError("Missing botId or accessToken", null)
            return false
        }

        // Override with provided params
        val targetBotId = params["botId"] as? String ?: botId
        // The overrides apply only to this client; the stored botId and accessToken are left
        // unchanged.
        val targetAccessToken = params["accessToken"] as? String ?: accessToken

        Log.i(TAG, "Connecting to Coze: botId=$targetBotId")

        // A previous client is detached and released, so its socket's late callbacks cannot reach
        // this connection.
        wsClient?.let { it.listener = null; it.release() }
        wsClient = CozeWebSocketClient(
            botId = targetBotId,
            accessToken = targetAccessToken,
            region = region,
            baseUrl = baseUrl
        ).also {
            it.listener = wsListener
            // Audio is requested as PCM in both directions at CozeAudioManager.OUTPUT_SAMPLE_RATE,
            // and onAudioData hands the received bytes to enqueueAudio without conversion.
            it.configure(mapOf(
                "voiceId" to voiceId,
                "userId" to userId,
                "inputFormat" to "pcm",
                "outputCodec" to "pcm",
                "outputSampleRate" to CozeAudioManager.OUTPUT_SAMPLE_RATE,
                "vadEnabled" to true
            ))
        }

        // Initialize playback
        audioManager?.initPlayback()

        return wsClient?.connect() ?: false
    }

    /**
     * Keeps wsClient and audioManager so connect can run again; connected is cleared here at once
     * instead of waiting for onDisconnected.
     */
    override fun disconnect() {
        Log.i(TAG, "Disconnecting CozeTransport")
        
        audioManager?.stopCapture()
        audioManager?.stopPlayback()
        wsClient?.disconnect()
        connected.set(false)
    }

    /**
     * After this, calls through the nulled fields do nothing and connect reports the transport as
     * not initialized until initialize runs again.
     */
    override fun release() {
        Log.i(TAG, "Releasing CozeTransport")
        
        disconnect()
        wsClient?.release()
        wsClient = null
        
        audioManager?.release()
        audioManager = null
        
        initialized.set(false)
    }

    /**
     * Expects a JSON object with "type", e.g. {"type":"text","text":"hi"} calls
     * sendTextMessage("hi"); empty text is ignored, and unparseable input is only logged, with no
     * listener error.
     */
    override fun sendMessage(raw: String) {
        try {
            val json = JSONObject(raw)
            val type = json.optString("type", "")
            
            when (type) {
                "text" -> {
                    val text = json.optString("text", "")
                    if (text.isNotEmpty()) {
                        wsClient?.sendTextMessage(text)
                    }
                }
                "tts" -> {
                    val text = json.optString("text", "")
                    if (text.isNotEmpty()) {
                        wsClient?.generateAudioFromText(text)
                    }
                }
                "cancel", "interrupt" -> {
                    wsClient?.cancelCurrentChat()
                    audioManager?.interruptPlayback()
                }
                "audio_complete" -> {
                    wsClient?.completeAudioInput()
                }
                else -> {
                    Log.w(TAG, "Unknown message type: $type")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse message: $raw", e)
        }
    }

    // ========== Audio Control ==========

    override fun setMicMuted(muted: Boolean) {
        audioManager?.setMicMuted(muted)
        Log.d(TAG, "Mic muted: $muted")
    }

    override fun setSpeakerPhone(enabled: Boolean) {
        audioManager?.setSpeakerPhone(enabled)
        Log.d(TAG, "Speaker phone: $enabled")
    }

    /**
     * Only PCM_LINEAR16 payloads are forwarded, as-is; this path does not check
     * useInternalCapture, so external and microphone audio can both reach the socket.
     */
    override fun submitExternalAudio(frame: AgentAudioFrame) {
        when (frame.format) {
            AudioFrameFormat.PCM_LINEAR16 -> {
                wsClient?.sendAudioBuffer(frame.payload)
            }
            else -> {
                Log.w(TAG, "Unsupported audio format: ${frame.format}")
            }
        }
    }

    /**
     * Performs the same two steps as the "cancel"/"interrupt" message in sendMessage.
     */
    override fun interruptPlayback() {
        wsClient?.cancelCurrentChat()
        audioManager?.interruptPlayback()
        Log.d(TAG, "Playback interrupted")
    }

    // ========== WebSocket Listener ==========

    private val wsListener = object : CozeWebSocketClient.Listener {
        // mapCozeEvent also maps session.created to connection-started, so a listener may receive
        // that type from both paths.
        override fun onConnected(sessionId: String?) {
            Log.i(TAG, "WebSocket connected, sessionId: $sessionId")
            connected.set(true)

            // Start audio capture if using internal
            if (useInternalCapture.get()) {
                audioManager?.startCapture()
            }

            // Emit connection event
            listener?.onConnected()

            // Map to agent event
            listener?.onMessage(JSONObject().apply {
                put("type", "connection-started")
                put("transport", TYPE)
                sessionId?.let { put("sessionId", it) }
            }.toString())
        }

        // Capture stops here but playback is left running.
        override fun onDisconnected(reason: String?) {
            Log.i(TAG, "WebSocket disconnected: $reason")
            connected.set(false)
            audioManager?.stopCapture()
            listener?.onDisconnected(reason)
        }

        // Each socket error reaches the listener twice: once through onError and once as an
        // "error" message carrying the code.
        override fun onError(code: Int, message: String) {
            Log.e(TAG, "WebSocket error: $code - $message")
            listener?.onError(message, null)
            listener?.onMessage(JSONObject().apply {
                put("type", "error")
                put("code", code)
                put("message", message)
            }.toString())
        }

        // eventType values that mapCozeEvent does not handle are dropped, and eventId is not
        // forwarded.
        override fun onEvent(eventType: String, eventId: String, data: JSONObject?) {
            // Map Coze events to agent events
            val agentEvent = mapCozeEvent(eventType, data)
            if (agentEvent != null) {
                listener?.onMessage(agentEvent.toString())
            }
        }

        override fun onAudioData(pcmData: ByteArray) {
            // Play received audio
            audioManager?.enqueueAudio(pcmData)
        }

        override fun onUserSpeechStarted() {
            listener?.onMessage(JSONObject().apply {
                put("type", "user-started-speaking")
            }.toString())
        }

        override fun onUserSpeechStopped() {
            listener?.onMessage(JSONObject().apply {
                put("type", "user-stopped-speaking")
            }.toString())
        }

        override fun onBotSpeechStarted() {
            listener?.onMessage(JSONObject().apply {
                put("type", "bot-started-speaking")
            }.toString())
        }

        override fun onBotSpeechStopped() {
            listener?.onMessage(JSONObject().apply {
                put("type", "bot-stopped-speaking")
            }.toString())
        }

        override fun onTranscript(text: String, isFinal: Boolean, isUser: Boolean) {
            listener?.onMessage(JSONObject().apply {
                put("type", if (isUser) "user-transcription" else "bot-transcription")
                put("text", text)
                put("final", isFinal)
            }.toString())
        }

        // A final delta is reported as bot-llm-stopped, the same type that
        // conversation.chat.completed produces.
        override fun onBotTextDelta(text: String, isFinal: Boolean) {
            listener?.onMessage(JSONObject().apply {
                put("type", if (isFinal) "bot-llm-stopped" else "bot-llm-text")
                put("text", text)
                put("final", isFinal)
            }.toString())
        }
    }

    // ========== Audio Callback ==========

    private val audioCallback = object : CozeAudioManager.AudioCallback {
        // Before connect has built a client, or after release, captured frames are dropped.
        override fun onAudioCaptured(pcmData: ByteArray) {
            // Send captured audio to WebSocket
            wsClient?.sendAudioBuffer(pcmData)
        }

        override fun onPlaybackStarted() {
            Log.d(TAG, "Playback started")
        }

        override fun onPlaybackComplete() {
            Log.d(TAG, "Playback complete")
        }

        override fun onCaptureError(error: String) {
            Log.e(TAG, "Capture error: $error")
            listener?.onError("Audio capture error: $error", null)
        }

        override fun onPlaybackError(error: String) {
            Log.e(TAG, "Playback error: $error")
            listener?.onError("Audio playback error: $error", null)
        }
    }

    // ========== Event Mapping ==========

    private fun mapCozeEvent(cozeEvent: String, data: JSONObject?): JSONObject? {
        return when (cozeEvent) {
            // Chat events
            "conversation.chat.created" -> JSONObject().apply {
                put("type", "bot-llm-started")
            }
            "conversation.chat.completed" -> JSONObject().apply {
                put("type", "bot-llm-stopped")
            }
            "conversation.chat.canceled" -> JSONObject().apply {
                put("type", "chat-canceled")
                data?.optString("reason")?.let { put("reason", it) }
            }
            "conversation.chat.requires_action" -> JSONObject().apply {
                put("type", "llm-function-call")
                // The event payload is nested unchanged under "data".
                data?.let { put("data", it) }
            }
            
            // Conversation events
            "conversation.created" -> JSONObject().apply {
                put("type", "conversation-created")
                data?.optString("conversation_id")?.let { put("conversationId", it) }
            }
            "conversation.audio.completed" -> JSONObject().apply {
                put("type", "bot-tts-stopped")
            }
            
            // Session events
            "session.created" -> JSONObject().apply {
                put("type", "connection-started")
                put("transport", TYPE)
                data?.optString("session_id")?.let { put("sessionId", it) }
            }
            
            else -> null
        }
    }
}
