/*
 * Keeps one live WebSocket voice session with the chat service for a given bot. connect() opens
 * the socket with a bearer token, and once it opens the client sends a chat.update event built
 * from the settings stored by configure(). Those settings are read only at that moment, so
 * configure() has to run before the socket opens to shape this session. Outgoing methods wrap
 * audio chunks, text and control commands as JSON events, each with a fresh random id, and send
 * them only while the state is CONNECTED. Incoming frames pass through handleMessage, which maps
 * each event_type to a Listener callback, decodes base64 audio to raw bytes and records session
 * and conversation ids, while a connect counter drops callbacks from replaced sockets.
 */
package com.peltelin.coze_voice_service

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Coze 扣子 WebSocket 实时语音客户端
 */
class CozeWebSocketClient(
    private val botId: String,
    private val accessToken: String,
    private val region: Region = Region.CN,
    // Replaces the region's websocket address when set (e.g. a local stand-in server)
    private val baseUrl: String? = null
) {
    companion object {
        private const val TAG = "CozeWebSocketClient"
        /**
         * OkHttp sends a WebSocket ping on this interval and fails the socket if the pong does not
         * come back, which stands in for the disabled read timeout.
         */
        private const val PING_INTERVAL_MS = 30000L
    }

    /**
     * 服务区域
     */
    enum class Region(val wsUrl: String, val apiUrl: String) {
        /**
         * connect() takes wsUrl from the chosen region unless baseUrl is given.
         */
        CN("wss://ws.coze.cn", "https://api.coze.cn"),
        COM("wss://ws.coze.com", "https://api.coze.com")
    }

    /**
     * 连接状态
     */
    enum class State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * 回调接口
     */
    interface Listener {
        /**
         * Every callback is invoked from OkHttp's socket thread via the WebSocketListener, not
         * from the caller's thread, so receivers must hand UI work off themselves. The argument
         * may be a session id or a chat id, and may be an empty string.
         */
        fun onConnected(sessionId: String?)
        fun onDisconnected(reason: String?)
        fun onError(code: Int, message: String)
        fun onAudioData(pcmData: ByteArray)
        fun onTranscript(text: String, isFinal: Boolean, isUser: Boolean)
        fun onBotTextDelta(text: String, isFinal: Boolean)
        fun onUserSpeechStarted()
        fun onUserSpeechStopped()
        fun onBotSpeechStarted()
        fun onBotSpeechStopped()
        fun onEvent(eventType: String, eventId: String, data: JSONObject?)
    }

    /**
     * A read timeout of 0 means no timeout, so a socket that stays silent between turns is not
     * closed for lack of data.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .build()

    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var state: State = State.DISCONNECTED
    @Volatile private var sessionId: String? = null
    @Volatile private var conversationId: String? = null
    // Counts connect() calls; a socket's callbacks are ignored once a later connect() replaced it
    @Volatile private var connectCount = 0
    
    /**
     * These settings are only read inside sendChatUpdate, when a socket opens; changing them later
     * does not affect a session already configured.
     */
    private var voiceId: String? = null
    private var userId: String? = null
    private var inputFormat: String = "pcm"
    private var outputCodec: String = "pcm"
    private var outputSampleRate: Int = 24000
    private var vadEnabled: Boolean = true
    private var vadSilenceDurationMs: Int = 500

    var listener: Listener? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 获取当前状态
     */
    fun getState(): State = state

    /**
     * 配置客户端参数
     */
    fun configure(options: Map<String, Any?>) {
        // Each call replaces every setting: a missing key or a value of the wrong type falls back
        // to the default instead of keeping the previous value. For example, outputSampleRate
        // given as 16000L or 16000.0 becomes 16000 through Number.toInt, but the string "16000"
        // yields 24000.
        voiceId = options["voiceId"] as? String
        userId = options["userId"] as? String
        inputFormat = options["inputFormat"] as? String ?: "pcm"
        outputCodec = options["outputCodec"] as? String ?: "pcm"
        outputSampleRate = (options["outputSampleRate"] as? Number)?.toInt() ?: 24000
        vadEnabled = options["vadEnabled"] as? Boolean ?: true
        vadSilenceDurationMs = (options["vadSilenceDurationMs"] as? Number)?.toInt() ?: 500
    }

    /**
     * 建立 WebSocket 连接
     */
    fun connect(): Boolean {
        // Only DISCONNECTED may start a connection; onFailure and onClosed both reset to
        // DISCONNECTED, so connect() can be called again after the server drops the socket.
        if (state != State.DISCONNECTED) {
            Log.w(TAG, "Already connecting or connected")
            return false
        }

        state = State.CONNECTING
        // The listener below captures this value. For example, connect() gives attempt 1, then
        // disconnect() and connect() give attempt 2, so a late onClosed from the first socket
        // compares 1 with 2 and returns without touching state.
        val attempt = ++connectCount
        
        val base = baseUrl ?: region.wsUrl
        Log.i(TAG, "Connecting to Coze WebSocket: $base")
        
        // 构建请求 URL
        val wsUrl = "$base/v1/chat?bot_id=$botId"
        
        // The token travels only in the handshake header; no later event repeats it.
        val request = Request.Builder()
        .url(wsUrl)
        .addHeader("Authorization", "Bearer $accessToken")
        .build()

        // OkHttp delivers these callbacks on its own reader thread, so state, sessionId and
        // conversationId are written from that thread as well as from the caller's thread; the
        // fields are volatile but not otherwise synchronized.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (attempt != connectCount) return
                Log.i(TAG, "WebSocket connected")
                // onOpen may run before newWebSocket has returned, so the field is set from the
                // socket handed in here before chat.update is sent through it.
                this@CozeWebSocketClient.webSocket = webSocket
                // From this point the public send methods stop returning early.
                state = State.CONNECTED
                
                // 发送 chat.update 配置会话
                sendChatUpdate()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (attempt != connectCount) return
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (attempt != connectCount) return
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                // Code -1 marks a transport failure as opposed to the codes the server reports in
                // error or chat.failed events; onError is delivered before onDisconnected.
                state = State.DISCONNECTED
                listener?.onError(-1, t.message ?: "Connection failed")
                listener?.onDisconnected(t.message)
            }

            // Unlike the other callbacks this one has no attempt check, but it only logs.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closing: $code - $reason")
            }

            // The state is reset here as well as in disconnect(). When the client closes the
            // socket itself, onClosed can fire after disconnect() has already cleared everything,
            // so onDisconnected is delivered late, unless connect() has opened a new socket since.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (attempt != connectCount) return
                Log.i(TAG, "WebSocket closed: $code - $reason")
                state = State.DISCONNECTED
                listener?.onDisconnected(reason)
            }
        })

        return true
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        Log.i(TAG, "Disconnecting WebSocket")
        // 1000 is the normal-closure code; close() starts the closing handshake and returns at
        // once, so onClosed arrives later on the socket thread.
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        state = State.DISCONNECTED
        // Clearing conversationId here means the next connect() sends chat.update without a
        // conversation_id, whereas after onFailure or onClosed the id is kept and sent again.
        sessionId = null
        conversationId = null
    }

    /**
     * 释放资源
     */
    fun release() {
        // The scope is cancelled before the socket is closed; once cancelled it cannot launch new
        // coroutines, so the client is not meant to be reused after release().
        scope.cancel()
        disconnect()
    }

    /**
     * 发送音频数据到 Coze
     * 
     * @param pcmData PCM 音频数据
     */
    fun sendAudioBuffer(pcmData: ByteArray) {
        // Audio passed in while not connected is dropped, not buffered.
        if (state != State.CONNECTED) return

        // NO_WRAP keeps the base64 on one line inside the JSON string; every 3 bytes become 4
        // characters, so a 640-byte chunk becomes 856 characters.
        val base64Audio = Base64.encodeToString(pcmData, Base64.NO_WRAP)
        
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "input_audio_buffer.append")
            put("data", JSONObject().apply {
                put("delta", base64Audio)
            })
        }
        
        // OkHttp queues the frame and writes it on its own thread, so this returns before the data
        // is sent.
        webSocket?.send(event.toString())
    }

    /**
     * 完成音频输入
     */
    fun completeAudioInput() {
        // The event carries no data field, only its id and type.
        if (state != State.CONNECTED) return
        
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "input_audio_buffer.complete")
        }
        
        webSocket?.send(event.toString())
        Log.d(TAG, "Audio input completed")
    }

    /**
     * 发送文本消息
     * 
     * @param text 用户输入的文本
     */
    fun sendTextMessage(text: String) {
        if (state != State.CONNECTED) return

        // The message is sent as a user-role text message on the same socket, alongside any audio
        // input.
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "conversation.message.create")
            put("data", JSONObject().apply {
                put("role", "user")
                put("content", text)
                put("content_type", "text")
            })
        }
        
        webSocket?.send(event.toString())
        Log.d(TAG, "Text message sent: $text")
    }

    /**
     * 取消当前对话
     */
    fun cancelCurrentChat() {
        if (state != State.CONNECTED) return

        // Like the other send methods this is a no-op unless CONNECTED; what the server stops is
        // decided on its side, and the outcome arrives as a conversation.chat.canceled event.
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "conversation.chat.cancel")
        }
        
        webSocket?.send(event.toString())
        Log.d(TAG, "Chat cancelled")
    }

    /**
     * 基于文本生成语音
     * 
     * @param text 要合成语音的文本
     */
    fun generateAudioFromText(text: String) {
        if (state != State.CONNECTED) return

        // The text is sent as-is; the resulting audio comes back through the same
        // conversation.audio.delta path as spoken replies.
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "input_text.generate_audio")
            put("data", JSONObject().apply {
                put("text", text)
            })
        }
        
        webSocket?.send(event.toString())
        Log.d(TAG, "TTS request sent: $text")
    }

    /**
     * 发送 chat.update 事件配置会话
     */
    private fun sendChatUpdate() {
        // No state check is made here because the only caller is onOpen, which has just set
        // CONNECTED and stored the socket.
        val event = JSONObject().apply {
            put("id", java.util.UUID.randomUUID().toString())
            put("event_type", "chat.update")
            put("data", JSONObject().apply {
                // conversation_id is present only when a conversation.created event was received
                // on an earlier socket of this instance and disconnect() has not cleared it since.
                conversationId?.let { put("conversation_id", it) }
                userId?.let { put("user_id", it) }
                
                put("input_audio", JSONObject().apply {
                    put("format", inputFormat)
                    put("codec", inputFormat)
                })
                
                put("output_audio", JSONObject().apply {
                    put("codec", outputCodec)
                    voiceId?.let { put("voice_id", it) }
                    // pcm_config is sent only when the codec is exactly "pcm"; with any other
                    // codec, for example "opus", outputSampleRate is not sent at all.
                    if (outputCodec == "pcm") {
                        put("pcm_config", JSONObject().apply {
                            put("sample_rate", outputSampleRate)
                        })
                    }
                })
                
                // With VAD disabled the whole turn_detection object is omitted rather than sent
                // with another type.
                if (vadEnabled) {
                    put("turn_detection", JSONObject().apply {
                        put("type", "server_vad")
                        put("silence_duration_ms", vadSilenceDurationMs)
                    })
                }
                
                // Recognition language and punctuation options are fixed here and not taken from
                // configure().
                put("asr_config", JSONObject().apply {
                    put("language", "zh")
                    put("enable_punctuation", true)
                    put("enable_semantic_smooth", true)
                })
                
                put("need_play_prologue", false)
            })
        }
        
        webSocket?.send(event.toString())
        Log.d(TAG, "Chat update sent")
    }

    /**
     * 处理收到的消息
     */
    private fun handleMessage(text: String) {
        // Malformed JSON and any exception thrown from a listener callback are both caught and
        // logged here, so one bad frame or failing callback does not close the socket.
        try {
            val event = JSONObject(text)
            // A frame without event_type yields an empty string, which matches no case and is
            // forwarded through the else branch.
            val eventType = event.optString("event_type", "")
            val eventId = event.optString("id", "")
            val data = event.optJSONObject("data")

            Log.d(TAG, "Received event: $eventType")

            when (eventType) {
                // 会话已创建
                "session.created" -> {
                    // optString returns "" for a missing session_id, so sessionId is null only
                    // when the data object itself is absent.
                    sessionId = data?.optString("session_id")
                    Log.i(TAG, "Session created: $sessionId")
                    listener?.onConnected(sessionId)
                }

                // 会话已更新
                "session.updated" -> {
                    Log.d(TAG, "Session updated")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 用户开始说话 (服务端 VAD 检测)
                "audio.user.speech.started" -> {
                    Log.d(TAG, "User speech started")
                    listener?.onUserSpeechStarted()
                }

                // 用户停止说话 (服务端 VAD 检测)
                "audio.user.speech.stopped" -> {
                    Log.d(TAG, "User speech stopped")
                    listener?.onUserSpeechStopped()
                }

                // chat.created：取 id（或 chat_id）作为连接标识
                "chat.created" -> {
                    // optString returns "" rather than null when "id" is absent, so an empty id
                    // falls back to "chat_id". Both this event and session.created call
                    // onConnected, so a listener may see it more than once per connection.
                    val chatId = data?.optString("id")?.ifEmpty { null } ?: data?.optString("chat_id")
                    Log.i(TAG, "Chat created: $chatId")
                    listener?.onConnected(chatId)
                }

                // Chat 已创建
                "conversation.chat.created" -> {
                    Log.d(TAG, "Chat created")
                    listener?.onEvent(eventType, eventId, data)
                }

                // Chat 进行中
                "conversation.chat.in_progress" -> {
                    Log.d(TAG, "Chat in progress")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 智能体开始说话
                "audio.agent.speech.started" -> {
                    Log.d(TAG, "Bot speech started")
                    listener?.onBotSpeechStarted()
                }

                // 音频数据增量
                "conversation.audio.delta" -> {
                    // A decode failure is logged and the chunk skipped; an empty or missing
                    // content field produces no callback at all.
                    val audioData = data?.optString("content")
                    if (!audioData.isNullOrEmpty()) {
                        try {
                            val pcmData = Base64.decode(audioData, Base64.NO_WRAP)
                            listener?.onAudioData(pcmData)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to decode audio data", e)
                        }
                    }
                }

                // 语音合成完成
                "conversation.audio.completed" -> {
                    Log.d(TAG, "Audio completed")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 智能体停止说话
                "audio.agent.speech.stopped" -> {
                    Log.d(TAG, "Bot speech stopped")
                    listener?.onBotSpeechStopped()
                }

                // 音频转录增量（用户语音识别结果）
                "conversation.audio.transcript.delta" -> {
                    // Transcripts from this event are always reported as the user's, and isFinal
                    // defaults to false when the flag is missing.
                    val transcript = data?.optString("transcript", "") ?: ""
                    val isFinal = data?.optBoolean("is_final", false) ?: false
                    if (!transcript.isNullOrEmpty()) {
                        listener?.onTranscript(transcript, isFinal, true)
                    }
                }

                // 助手消息增量
                "conversation.message.delta" -> {
                    val content = data?.optString("content", "") ?: ""
                    // A missing role counts as assistant; deltas with any other role or empty
                    // content are dropped, and each forwarded delta carries isFinal false.
                    val role = data?.optString("role", "assistant") ?: "assistant"
                    if (role == "assistant" && !content.isNullOrEmpty()) {
                        listener?.onBotTextDelta(content, false)
                    }
                }

                // 助手消息完成
                "conversation.message.completed" -> {
                    // The listener sees this event twice: once as text with isFinal true, when the
                    // content is non-empty, and once as the raw event through onEvent.
                    val content = data?.optString("content", "") ?: ""
                    val role = data?.optString("role", "assistant") ?: "assistant"
                    if (role == "assistant" && !content.isNullOrEmpty()) {
                        listener?.onBotTextDelta(content, true)
                    }
                    listener?.onEvent(eventType, eventId, data)
                }

                // 对话创建
                "conversation.created" -> {
                    // The stored id is put into the next chat.update, so a reconnect after a
                    // server-side close rejoins this conversation.
                    conversationId = data?.optString("conversation_id")
                    Log.i(TAG, "Conversation created: $conversationId")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 对话完成
                "conversation.chat.completed" -> {
                    Log.d(TAG, "Chat completed")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 对话失败
                "conversation.chat.failed" -> {
                    // A missing error_code is reported as 0, so listeners cannot tell it apart
                    // from a real code of 0.
                    val errorCode = data?.optInt("error_code", 0) ?: 0
                    val errorMessage = data?.optString("error_message", "Unknown error") ?: "Unknown error"
                    Log.e(TAG, "Chat failed: $errorCode - $errorMessage")
                    listener?.onError(errorCode, errorMessage)
                }

                // 对话取消
                "conversation.chat.canceled" -> {
                    Log.d(TAG, "Chat canceled: ${data?.optString("reason")}")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 需要用户操作（如函数工具调用）
                "conversation.chat.requires_action" -> {
                    Log.d(TAG, "Chat requires action (function call)")
                    listener?.onEvent(eventType, eventId, data)
                }

                // 错误事件
                "error" -> {
                    val code = data?.optInt("code", 0) ?: 0
                    val message = data?.optString("message", "Unknown error") ?: "Unknown error"
                    // logid is only written to the log and is not passed to the listener.
                    val logid = data?.optString("logid")
                    Log.e(TAG, "Error event: $code - $message (logid: $logid)")
                    listener?.onError(code, message)
                }

                else -> {
                    // Every event type not matched above is still passed to onEvent with its raw
                    // data, so new server events reach the listener without changes here.
                    Log.d(TAG, "Unhandled event: $eventType")
                    listener?.onEvent(eventType, eventId, data)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse message: $text", e)
        }
    }
}
