/*
 * Runs at most one voice session at a time. startSession, under the lock on this object, checks
 * that the state is IDLE, creates a transport through TransportRegistry, and moves to CONNECTING.
 * It then connects on an IO coroutine. A TransportListener bound to that one transport moves the
 * state to ACTIVE on connect and posts stopSession to the main thread on disconnect. It also
 * parses agent messages, saving final transcripts as chat records, running function calls and
 * re-emitting everything to the listeners. stopSession plays the hangup tone, releases the
 * transport and returns to IDLE. Connect options are kept under their own lock and merged into
 * each session's connect.
 */
package com.peltelin.agent_service

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.AudioFrameFormat
import com.peltelin.agent_transport.FftDataPacket
import com.peltelin.agent_transport.TransportCapability
import com.peltelin.agent_transport.TransportRegistry
import com.peltelin.chat_storage.ChatStorageHelper
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语音会话的中枢：按类型创建 Transport、转发事件与 FFT、执行客户端函数、保存聊天记录。
 * 由插件（onAttachedToEngine）和 BleMediaService 提供 Context。
 */
object AgentService {
    private const val TAG = "AgentService"
    /**
     * Used whenever startSession gets a null or blank transport type.
     */
    private const val DEFAULT_TRANSPORT = "webrtc"
    private const val HANGUP_ASSET = "hangup_tone.wav"

    /**
     * Copy-on-write lets listeners be added or removed while emit is iterating, and adding the
     * same listener twice keeps only one.
     */
    private val listeners = CopyOnWriteArraySet<AgentServiceListener>()
    /**
     * Read from transport threads in onFftData, so it is volatile.
     */
    @Volatile private var fftCallback: ((audioType: String, fftData: FftDataPacket) -> Unit)? = null
    /**
     * With a SupervisorJob, one failed connect or function-call coroutine does not cancel the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var appContext: Context? = null
    private var chatStorage: ChatStorageHelper? = null
    /**
     * Set only by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var functionRegistry: AgentFunctionRegistry
        private set
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Compared by identity with `===` across the file, so callbacks from a transport that has
     * since been replaced are ignored.
     */
    @Volatile internal var transport: AgentTransport? = null
    @Volatile private var state = SessionState.IDLE
    private var transportType: String? = null
    private var sessionAudioSource = AudioSource.SYSTEM_MIC
    private var sessionId: String? = null
    private var defaultSessionId: String? = null
    private val options = LinkedHashMap<String, Any?>()
    /**
     * Returns a copy taken under the options lock, so callers never see it change under them.
     */
    internal val connectOptions: Map<String, Any?> get() = synchronized(options) { options.toMap() }

    /**
     * Holds 48 kHz mono PCM16 per role id, filled by preloadGreetingPcm.
     */
    private val greetingPcm = ConcurrentHashMap<String, ByteArray>()
    /**
     * Cached only after a successful decode, so a missing or bad asset is tried again on the next
     * call.
     */
    private var hangupPcm: ByteArray? = null
    private var bleAudioIn: BleAudioIn? = null

    @Synchronized
    fun initialize(context: Context) {
        val app = context.applicationContext
        // A repeated call with the same application context is a no-op; a different one replaces
        // the chat storage and the function registry.
        if (appContext === app) return
        appContext = app
        chatStorage = ChatStorageHelper(app)
        functionRegistry = AgentFunctionRegistry(app).apply {
            register("hangup_call") { args -> handleHangupCall(args) }
        }
        Log.i(TAG, "AgentService 已初始化")
    }

    fun addListener(listener: AgentServiceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AgentServiceListener) {
        listeners.remove(listener)
    }

    fun setFFTDataCallback(callback: ((audioType: String, fftData: FftDataPacket) -> Unit)?) {
        fftCallback = callback
    }

    /**
     * A listener that throws is logged and skipped, and the remaining listeners still get the
     * event.
     */
    private fun emit(eventName: String, data: Map<String, Any?> = emptyMap()) {
        listeners.forEach { listener ->
            try {
                listener.onEvent(eventName, data)
            } catch (e: Exception) {
                Log.e(TAG, "事件分发失败: $eventName", e)
            }
        }
    }

    fun startSession(
        audioSource: AudioSource,
        sessionId: String? = null,
        roleId: String? = null,
        token: String? = null,
        transportType: String? = null,
        connectionConfig: Map<String, Any?>? = null,
    ): Boolean {
        // Without initialize no session can start, and the method returns false.
        val ctx = appContext ?: run {
            Log.e(TAG, "AgentService 未初始化，无法启动会话")
            return false
        }
        val type = transportType?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_TRANSPORT
        val created: AgentTransport
        // The IDLE check and the state change share one lock, so of two concurrent starts only one
        // can pass.
        synchronized(this) {
            if (state != SessionState.IDLE) {
                Log.w(TAG, "已有会话进行中 state=$state，忽略 startSession")
                return false
            }
            // An unknown type makes TransportRegistry throw IllegalStateException; the method
            // returns false with the state still IDLE.
            created = try {
                TransportRegistry.create(ctx, type)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "未知的 transport 类型: $type", e)
                return false
            }
            // The role id is written into the shared options, so it also applies to later sessions
            // that pass no role.
            roleId?.trim()?.takeIf { it.isNotEmpty() }?.let { updateRoleId(it) }
            this.sessionId = sessionId?.trim()?.takeIf { it.isNotEmpty() } ?: defaultSessionId
            this.transportType = type
            sessionAudioSource = audioSource
            transport = created
            state = SessionState.CONNECTING
        }
        // Emitted outside the lock, so listeners see CONNECTING without holding it.
        emitState()
        // The listener is attached before the connect coroutine starts, so no callback from
        // connect is missed.
        created.setListener(TransportListener(created))
        // initialize/connect 可能阻塞（webrtc 等待 RTC 线程），放到 IO 线程，结果通过事件上报
        scope.launch { connectTransport(created, audioSource, token, connectionConfig) }
        return true
    }

    private suspend fun connectTransport(
        t: AgentTransport,
        audioSource: AudioSource,
        token: String?,
        connectionConfig: Map<String, Any?>?,
    ) {
        val ok = try {
            // Per-call config overrides stored options on the same key: stored roleId "a" with
            // config roleId "b" gives "b".
            val opts = connectOptions + (connectionConfig ?: emptyMap())
            t.initialize(opts)
            // Only a missing or blank token falls back to fetchSupabaseToken.
            val authToken = token?.takeIf { it.isNotBlank() } ?: fetchSupabaseToken()
            val userId = opts["userId"] as? String
            t.updateAuth(authToken, userId)
            // BLE audio callbacks are registered before connect, so device frames can flow as soon
            // as the session turns ACTIVE.
            if (audioSource == AudioSource.BLE_DEVICE) attachBleAudio()
            t.connect(
                mapOf(
                    "apiUrl" to opts["apiUrl"],
                    "roleId" to opts["roleId"],
                    "authToken" to authToken,
                    "userId" to userId,
                    "targetLanguage" to opts["targetLanguage"],
                    "requestData" to opts["requestData"],
                    "audioSource" to audioSource.name.lowercase(),
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "连接 transport 失败", e)
            false
        }
        // connect returning false and any exception both count as failure.
        if (!ok) {
            emit("error", mapOf("message" to "connect_failed", "transportType" to t.type))
            // Posted to the main thread, and the session is ended only if this transport is still
            // current, so a newer session is left alone.
            mainHandler.post { if (transport === t) stopSession("client", "connect_failed") }
        }
    }

    fun stopSession(initiator: String = "client", reason: String? = null) {
        val t: AgentTransport
        synchronized(this) {
            // With no transport, or with the state already IDLE, the method returns at once, so a
            // second stop does nothing.
            t = transport ?: return
            if (state == SessionState.IDLE) return
        }
        Log.i(TAG, "结束会话 initiator=$initiator reason=$reason")
        // 挂断音效走共享扬声器，断开连接后仍会播完
        playHangupTone()
        // The listener is cleared first, so disconnect's own onDisconnected cannot post another
        // stop.
        t.setListener(null)
        try {
            t.disconnect()
            t.release()
        } catch (e: Exception) {
            Log.w(TAG, "断开 transport 失败", e)
        }
        synchronized(this) {
            // The field is cleared only if it still holds this transport, while the state goes to
            // IDLE either way.
            if (transport === t) transport = null
            state = SessionState.IDLE
        }
        emitState()
        // Listeners get sessionState IDLE before sessionEnded.
        emit("sessionEnded", mapOf("initiator" to initiator, "reason" to reason))
    }

    /**
     * Read without the lock; sessionId falls back to the default id, and connected is true only in
     * ACTIVE.
     */
    fun getCurrentSessionStatus(): Map<String, Any?> = mapOf(
        "state" to state.name,
        "sessionId" to (sessionId ?: defaultSessionId),
        "roleId" to connectOptions["roleId"],
        "transportType" to transportType,
        "audioSource" to sessionAudioSource.name.lowercase(),
        "connected" to (state == SessionState.ACTIVE),
    )

    private fun emitState() {
        emit("sessionState", getCurrentSessionStatus())
    }

    fun setDefaultSessionId(sessionId: String) {
        defaultSessionId = sessionId
    }

    fun updateConnectOptions(options: Map<String, Any?>) {
        // Merges the new options: keys already stored are overwritten, and none are ever removed.
        synchronized(this.options) { this.options.putAll(options) }
    }

    fun updateRoleId(roleId: String) {
        synchronized(options) { options["roleId"] = roleId }
    }

    internal fun preloadGreetingPcm(roleId: String, audioPath: String?) {
        // A blank path, or a file that fails to decode, removes the role's entry, so an old
        // greeting is never kept.
        if (audioPath.isNullOrBlank()) {
            greetingPcm.remove(roleId)
            return
        }
        val pcm = runCatching { File(audioPath).inputStream().use { decodeWavTo48kMono(it) } }
            .onFailure { Log.w(TAG, "开场白音频解码失败: $audioPath", it) }
            .getOrNull()
        if (pcm == null) greetingPcm.remove(roleId) else greetingPcm[roleId] = pcm
    }

    internal fun getGreetingPcm(roleId: String): ByteArray? = greetingPcm[roleId]

    internal fun getHangupPcm(): ByteArray? {
        hangupPcm?.let { return it }
        val ctx = appContext ?: return null
        return runCatching { ctx.assets.open(HANGUP_ASSET).use { decodeWavTo48kMono(it) } }
            .onFailure { Log.w(TAG, "读取挂断音效失败", it) }
            .getOrNull()
            ?.also { hangupPcm = it }
    }

    /**
     * For example, 96000 bytes at 48000 Hz mono gives 96000·1000 / 96000 = 1000 ms; the 1000L
     * keeps the product in Long.
     */
    internal fun estimatePcmDurationMs(byteCount: Int, sampleRate: Int, channels: Int): Long =
        byteCount * 1000L / (sampleRate * channels * 2)

    /** 解析 PCM16 WAV，混为单声道并线性重采样到 48 kHz；其它格式返回 null */
    private fun decodeWavTo48kMono(input: InputStream): ByteArray? {
        val buf = ByteBuffer.wrap(input.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Input shorter than 12 bytes, or whose first and third words are not the expected header
        // words, is rejected with null.
        if (buf.remaining() < 12 || buf.getInt(0) != 0x46464952 || buf.getInt(8) != 0x45564157) return null
        var pos = 12
        var channels = 0
        var rate = 0
        var bits = 0
        while (pos + 8 <= buf.limit()) {
            val id = buf.getInt(pos)
            // Chunks are walked by their declared sizes, starting after the 12-byte header.
            val size = buf.getInt(pos + 4)
            val body = pos + 8
            if (id == 0x20746d66) { // "fmt "
                // Inside the fmt body, channels are at +2, the sample rate at +4 and the bits per
                // sample at +14.
                channels = buf.getShort(body + 2).toInt()
                rate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            } else if (id == 0x61746164) { // "data"
                // A data chunk met before a valid 16-bit fmt chunk returns null.
                if (bits != 16 || channels < 1 || rate < 1) return null
                // A declared size longer than the file is cut to the bytes present; 16-bit stereo
                // uses 4 bytes per frame.
                val frames = minOf(size, buf.limit() - body) / (2 * channels)
                val mono = ShortArray(frames) { f ->
                    var sum = 0
                    // Summed in Int, so adding up the channels cannot overflow before the average
                    // is taken.
                    for (c in 0 until channels) sum += buf.getShort(body + (f * channels + c) * 2)
                    (sum / channels).toShort()
                }
                // 16000 frames at 16 kHz give 48000 output frames.
                val outFrames = (frames.toLong() * 48000 / rate).toInt()
                val out = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until outFrames) {
                    // Linear interpolation: at rate 16000, i = 1 gives src ≈ 0.333 and a + (b −
                    // a)·0.333 from mono[0] and mono[1]; at the end, b is clamped to the last
                    // frame.
                    val src = i.toDouble() * rate / 48000
                    val a = mono[minOf(src.toInt(), frames - 1)]
                    val b = mono[minOf(src.toInt() + 1, frames - 1)]
                    out.putShort((a + (b - a) * (src - src.toInt())).toInt().toShort())
                }
                return out.array()
            }
            // Odd-sized chunks carry a pad byte that is skipped here.
            pos = body + size + (size and 1)
        }
        // Reached when no data chunk is found.
        return null
    }

    internal fun configureCommunicationMode(enabled: Boolean) {
        val manager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        manager.mode = if (enabled) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        Log.d(TAG, "通信模式 enabled=$enabled")
    }

    /** 注册 BLE 音频回调：设备音频转给 BLE 会话的 transport，唤醒信号开启会话 */
    @Synchronized
    internal fun attachBleAudio(): Boolean {
        val ctx = appContext ?: return false
        // An existing BleAudioIn is reused, and initialize runs on every call.
        val input = bleAudioIn ?: BleAudioIn(
            ctx,
            onAudio = { data, info -> forwardBleAudio(data, info.sampleRate, info.channels, info.frameDurationMs) },
            onWakeup = { mainHandler.post { handleBleWakeupSession() } },
            connectionStateListener = { bleState -> emit("bleConnectionState", mapOf("state" to bleState)) },
            onDeviceInfo = { infoType, infoData -> emit("bleDeviceInfo", mapOf("infoType" to infoType, "data" to infoData)) },
        ).also { bleAudioIn = it }
        return input.initialize()
    }

    @Synchronized
    internal fun detachBleAudio() {
        bleAudioIn?.dispose()
        // Cleared so that the next attach builds a new BleAudioIn.
        bleAudioIn = null
    }

    private fun forwardBleAudio(data: ByteArray, sampleRate: Int, channels: Int, frameDurationMs: Int) {
        val t = transport ?: return
        // Frames are dropped silently unless this is an ACTIVE BLE-source session whose transport
        // accepts BLE Opus uplink.
        if (sessionAudioSource != AudioSource.BLE_DEVICE || state != SessionState.ACTIVE) return
        if (TransportCapability.BLE_OPUS_UPLINK !in t.capabilities) return
        t.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.OPUS_BLE, data, sampleRate, channels, frameDurationMs))
    }

    fun sendFunctionCallResult(
        functionName: String,
        toolCallId: String?,
        arguments: Map<String, Any?>?,
        result: Map<String, Any?>?,
        error: Map<String, Any?>?,
    ): Boolean {
        val t = transport ?: return false
        // Without a transport or a tool call id nothing is sent, and the method returns false.
        if (toolCallId == null) return false
        // result wins; otherwise error is wrapped as {"error": ...}; with neither, an empty object
        // is sent.
        val payload = result ?: error?.let { mapOf("error" to it) } ?: emptyMap()
        val message = rtvi(
            "llm-function-call-result",
            JSONObject()
                .put("function_name", functionName)
                .put("tool_call_id", toolCallId)
                .put("arguments", JSONObject(arguments ?: emptyMap<String, Any?>()))
                .put("result", JSONObject(payload)),
        )
        t.sendMessage(message)
        return true
    }

    fun processTextInput(text: String, sessionId: String, speakResponse: Boolean): Boolean {
        val t = transport
        // Text is accepted only in an ACTIVE session.
        if (t == null || state != SessionState.ACTIVE) return false
        // Coze takes a bare text message, and other transports take an RTVI send-text message.
        val message = if (t.type == "coze") {
            JSONObject().put("type", "text").put("text", text).toString()
        } else {
            rtvi(
                "send-text",
                JSONObject().put("content", text).put(
                    "options",
                    JSONObject().put("run_immediately", true).put("audio_response", speakResponse),
                ),
            )
        }
        t.sendMessage(message)
        // The user's text is saved only after it has been handed to the transport.
        chatStorage?.let { persistChatMessage(it, sessionId, text, "user") }
        return true
    }

    fun handleMcpStatusCompleted() {
        emit("mcpStatusCompleted")
    }

    /**
     * Each envelope gets a new random UUID as its id.
     */
    private fun rtvi(type: String, data: JSONObject): String = JSONObject()
        .put("label", "rtvi-ai")
        .put("type", type)
        .put("id", UUID.randomUUID().toString())
        .put("data", data)
        .toString()

    private fun handleAgentMessage(json: String) {
        val message = runCatching { JSONObject(json) }.getOrNull() ?: return
        // Unparseable JSON or a missing type drops the message without any event.
        val type = message.optString("type").ifEmpty { return }
        // RTVI 把内容放在 data 中，Coze 放在顶层
        val data = message.optJSONObject("data") ?: message
        // The event fields are the payload's keys minus type and label.
        val fields = jsonToMap(data) - "type" - "label"
        when (type) {
            // Coze 的最终回复文本以 bot-llm-stopped(final) 到达
            "user-transcription", "bot-transcription", "bot-llm-stopped" -> {
                val text = data.optString("text")
                val sid = sessionId
                // Only final, non-blank text with a known session id is saved; user-transcription
                // is stored as "user", and everything else as "bot".
                if (data.optBoolean("final") && text.isNotBlank() && sid != null) {
                    chatStorage?.let { persistChatMessage(it, sid, text, if (type == "user-transcription") "user" else "bot") }
                }
            }
            "llm-function-call" -> {
                val name = data.optString("function_name")
                val toolCallId = data.optString("tool_call_id")
                // A call lacking its name or its id is not run, but it is still emitted below.
                if (name.isNotEmpty() && toolCallId.isNotEmpty()) {
                    val args = data.optJSONObject("args")?.let { jsonToMap(it) } ?: emptyMap()
                    scope.launch { handleFunctionCall(name, args, toolCallId) }
                }
            }
        }
        // Every typed message is emitted, including those saved or run above.
        emit(type, fields)
    }

    internal fun jsonToMap(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { jsonValue(obj.opt(it)) }

    private fun jsonValue(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { jsonValue(value.opt(it)) }
        else -> value
    }

    /**
     * Bound to one transport; onConnected and the posted stop check that it is still the current
     * one.
     */
    private class TransportListener(private val owner: AgentTransport) : AgentTransport.Listener {
        override fun onConnected() {
            synchronized(AgentService) {
                if (transport !== owner) return
                state = SessionState.ACTIVE
            }
            emitState()
            // Communication mode is switched on before the greeting plays.
            configureCommunicationMode(true)
            playGreetingTone()
        }

        override fun onDisconnected(reason: String?) {
            emit("disconnected", mapOf("reason" to reason))
            // The stop is posted to the main thread with initiator "server", and the reason
            // defaults to "disconnected".
            mainHandler.post { if (transport === owner) stopSession("server", reason ?: "disconnected") }
        }

        override fun onMessage(json: String) {
            handleAgentMessage(json)
        }

        override fun onMetrics(payload: Map<String, Any?>) {
            emit("metrics", payload)
        }

        override fun onFftData(type: String, packet: FftDataPacket) {
            // FFT packets go only to the callback, never to the listeners.
            fftCallback?.invoke(type, packet)
        }

        override fun onError(message: String, cause: Throwable?) {
            // Listeners get only the message; the cause is not forwarded.
            emit("error", mapOf("message" to message))
        }
    }
}
