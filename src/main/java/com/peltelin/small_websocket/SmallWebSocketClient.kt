/*
 * Runs a real-time voice session over a WebSocket. It first resolves the socket URL, either
 * directly or through an HTTP POST, and connects with OkHttp. Everything after that runs on one
 * background thread that takes ClientEvents from a blocking queue. OkHttp callbacks, the public
 * send methods, the mic setter and microphone chunks all enqueue events, and the loop handles them
 * in order. It encodes outgoing PCM to Opus through OpusEgressScheduler, decodes incoming Opus
 * into AudioOut and forwards server messages to the Listener. In direct mode, external PCM skips
 * the queue and is encoded on the caller's thread once the scheduler exists.
 */
package com.peltelin.small_websocket

import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

private const val TAG = "SmallWebSocketClient"

/**
 * The constructor is private, so connect is the only way to build an instance, and it always
 * starts the loop thread.
 */
class SmallWebSocketClient private constructor(
    private val config: Config,
    private val listener: Listener,
    private val httpClient: OkHttpClient,
    private val performanceMonitor: PerformanceMonitor = PerformanceMonitor("SmallWebSocket"),
    private val frameHooks: FrameProcessorHooks = DefaultFrameProcessorHooks(),
) {

    /**
     * directWsUrl takes priority over connectEndpoint. sampleRate drives mic capture and encoding,
     * and playerSampleRate is only the rate of the first player, which incoming frames may change.
     */
    data class Config(
        val connectEndpoint: String?,
        val directWsUrl: String?,
        val token: String?,
        val role: String,
        val targetLanguage: String,
        val sampleRate: Int,
        val playerSampleRate: Int,
        val enableMic: Boolean,
        val enableDirectMode: Boolean = true, // 默认启用直接模式
        val enablePerformanceMonitoring: Boolean = false, // 默认禁用性能监控
    )

    /**
     * onConnected, onSessionEnded, onBotTalking and the server-message calls of onTransportMessage
     * run on the loop thread. onBotAudioLevel is handed to AudioOut, and the metrics reporter also
     * calls onTransportMessage.
     */
    interface Listener {
        fun onConnected()
        fun onSessionEnded(reason: String, throwable: Throwable?)
        fun onTransportMessage(json: String)
        fun onBotTalking(isTalking: Boolean)
        fun onBotAudioLevel(level: Float)
    }

    companion object {
        private const val MIC_STREAM_NAME = "system_mic"
        private const val BLE_STREAM_NAME = "ble"
        private const val REMOTE_AUDIO_THRESHOLD = 0.01f
        private const val FRAME_DURATION_MS = 60
        /**
         * Mic chunks and encoder frames both use the same 60 ms duration.
         */
        private const val INPUT_AUDIO_CHUNK_MS = FRAME_DURATION_MS

        /**
         * Switches to Dispatchers.IO and returns as soon as the loop thread is started. Success is
         * signalled later through onConnected, and failure through onSessionEnded.
         */
        suspend fun connect(
            config: Config,
            listener: Listener,
            performanceMonitor: PerformanceMonitor? = null,
            frameHooks: FrameProcessorHooks? = null,
        ): SmallWebSocketClient = withContext(Dispatchers.IO) {
            // Null arguments are replaced with fresh defaults, so a monitor is always present even
            // when monitoring is disabled.
            val monitor = performanceMonitor ?: PerformanceMonitor("SmallWebSocket")
            val hooks = frameHooks ?: DefaultFrameProcessorHooks()
            SmallWebSocketClient(config, listener, HttpClientHolder.client, monitor, hooks).also { it.start() }
        }
    }

    /**
     * Every piece of work for the loop thread is one of these events, so socket, scheduler and
     * player state is changed only on that thread.
     */
    private sealed interface ClientEvent {
        class WebsocketConnected(val webSocket: WebSocket) : ClientEvent
        class WebsocketFailed(val throwable: Throwable) : ClientEvent
        class WebsocketText(val text: String) : ClientEvent
        class WebsocketBinary(val data: ByteArray) : ClientEvent
        object WebsocketClosed : ClientEvent
        class SendAudio(val pcm: ByteArray, val isVoice: Boolean) : ClientEvent
        class SendBleOpus(
            val opus: ByteArray,
            val sampleRate: Int,
            val channels: Int,
            val frameDurationMs: Int,
            val isVoice: Boolean,
        ) : ClientEvent
        class SendUserMessage(val role: String, val content: String) : ClientEvent
        class SendRawMessage(val json: String) : ClientEvent
        class SetMicMuted(val muted: Boolean) : ClientEvent
        /**
         * Stop ends the loop without calling onSessionEnded.
         */
        object Stop : ClientEvent
    }

    /**
     * The queue is unbounded, so put never blocks producers such as OkHttp threads, AudioIn and
     * API callers.
     */
    private val events = LinkedBlockingQueue<ClientEvent>()
    /**
     * close clears this flag, and so does a socket failure or closure. The public enqueue methods
     * and the loop check it, but the setters and send methods do not.
     */
    private var running = AtomicBoolean(true)

    /**
     * Assigned on the loop thread by newWebSocket. Until then, every send goes through ?. and is
     * dropped.
     */
    private var webSocket: WebSocket? = null
    /**
     * Created in handleConnected and cleared in close. While it is null, queued PCM is dropped and
     * direct mode falls back to the queue.
     */
    private var egressScheduler: OpusEgressScheduler? = null
    private val frameSerializer = RtviFrameSerializer()
    private val opusCodec = OpusCodec()
    /**
     * Metric reports reach the listener as ordinary transport messages.
     */
    private val metricsCollector = OpusMetricsCollector(
        reporter = { json -> listener.onTransportMessage(json) }
    )

    private var audioIn: AudioIn? = null

    private var audioOut: AudioOut? = null

    /**
     * Remembers the rate the current AudioOut was built with, so ensureAudioOut can rebuild the
     * player when incoming frames change rate.
     */
    private var currentPlayerSampleRate: Int = config.playerSampleRate
    private var inputFftCallback: ((FftDataPacket) -> Unit)? = null
    private var outputFftCallback: ((FftDataPacket) -> Unit)? = null

    /**
     * Starts muted when the mic is disabled. The setter only enqueues a request, so the getter
     * keeps returning the old value until the loop handles SetMicMuted.
     */
    private val micMutedFlag = AtomicBoolean(!config.enableMic)
    /**
     * Set when the first open event is handled and never reset afterwards.
     */
    internal val hasConnected = AtomicBoolean(false) // 标记是否已连接

    var micMuted: Boolean
        get() = micMutedFlag.get()
        /**
         * 动态设置麦克风静音状态
         */
        set(value) {
            // Routed through the queue so that AudioIn is started and stopped only on the loop
            // thread.
            events.put(ClientEvent.SetMicMuted(value))
        }

    /**
     * 发送用户消息到服务器
     */
    fun sendUserMessage(role: String, content: String) {
        events.put(ClientEvent.SendUserMessage(role, content))
    }

    /**
     * 发送任意 JSON 字符串消息到服务器
     */
    fun sendRawJson(json: String) {
        events.put(ClientEvent.SendRawMessage(json))
    }

    /**
     * Input is ignored once the client is stopped, and so is an empty buffer.
     */
    fun enqueueExternalAudio(pcm: ByteArray, isVoice: Boolean = true) {
        if (!running.get()) return
        if (pcm.isEmpty()) return

        // 如果启用直接模式，直接处理PCM数据
        if (config.enableDirectMode && egressScheduler != null) {
            processAudioDirect(pcm, isVoice)
            return
        }

        // 否则走事件队列
        events.put(ClientEvent.SendAudio(pcm, isVoice))
    }

    /**
     * BLE audio arrives already Opus-encoded, so it skips the scheduler and is sent frame by frame
     * from the loop.
     */
    fun enqueueBleAudio(
        opus: ByteArray,
        sampleRate: Int,
        channels: Int,
        frameDurationMs: Int,
        isVoice: Boolean,
    ) {
        if (!running.get()) return
        if (opus.isEmpty()) return
        events.put(ClientEvent.SendBleOpus(opus, sampleRate, channels, frameDurationMs, isVoice))
    }


    /**
     * 立即停止当前客户端的音频输出（打断远端bot说话）
     */
    fun interruptPlayback() {
        audioOut?.interrupt()
    }

    /**
     * The input callback is read on every FFT packet, so it can be swapped at any time. The output
     * callback goes to the current player now and to later players through buildAudioOut.
     */
    fun setFftCallbacks(
        input: ((FftDataPacket) -> Unit)?,
        output: ((FftDataPacket) -> Unit)?,
    ) {
        inputFftCallback = input
        outputFftCallback = output
        // 设置输出 FFT 回调到 AudioOut
        audioOut?.setFFTCallback(output)
    }

    /**
     * 直接处理PCM数据，不经过事件队列
     */
    private fun processAudioDirect(pcm: ByteArray, isVoice: Boolean) {
        // Set to 0 when monitoring is off, because it is only read inside the monitoring branches.
        val startTime = if (config.enablePerformanceMonitoring) SystemClock.elapsedRealtime() else 0L

        // Exceptions from hooks, encoding or sending are caught here, so they never reach the
        // caller. If close has just cleared the scheduler, the method returns without sending
        // anything or calling the after-hooks.
        try {
            // 调用前置钩子
            frameHooks.onBeforeProcessFrame(pcm, isVoice)

            // 直接使用调度器进行编码
            val frames = egressScheduler?.enqueue(pcm) ?: return

            // 处理编码后的帧
            frames.forEach { frame ->
                frameHooks.onBeforePushFrame(frame, MIC_STREAM_NAME)

                // 直接发送
                val pushed = transmitOpusFrameDirect(frame, MIC_STREAM_NAME)

                // pushed is false when the frame payload was empty or when serializing or sending
                // threw.
                frameHooks.onAfterPushFrame(frame, pushed)
            }

            if (config.enablePerformanceMonitoring) {
                val endTime = SystemClock.elapsedRealtime()
                val processingTime = endTime - startTime

                // Sums the Opus payload sizes of every frame produced from this PCM buffer. A
                // buffer shorter than one frame may yield no frames and an output of 0.
                val totalOutput = frames.sumOf { it.payload.size }
                val result = ProcessResult(
                    success = true,
                    processingTimeMs = processingTime,
                    inputSize = pcm.size,
                    outputSize = totalOutput
                )
                frameHooks.onAfterProcessFrame(pcm, result)

                // This time is also passed to the after-process hook, so a
                // PerformanceMonitoringHooks on the same monitor records it a second time under
                // "audio_processing".
                performanceMonitor.recordOperation("direct_audio_processing", processingTime)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Direct mode audio processing failed", e)

            // The whole PCM buffer is reported as dropped, even if some of its frames were already
            // sent.
            frameHooks.onFrameDropped("processing_error", pcm)

            if (config.enablePerformanceMonitoring) {
                val endTime = SystemClock.elapsedRealtime()
                val processingTime = endTime - startTime
                val result = ProcessResult(
                    success = false,
                    processingTimeMs = processingTime,
                    inputSize = pcm.size,
                    outputSize = 0,
                    error = e
                )
                frameHooks.onAfterProcessFrame(pcm, result)
            }
        }
    }

    /**
     * 直接发送Opus帧，绕过队列
     */
    private fun transmitOpusFrameDirect(frame: OpusFrame, streamName: String): Boolean {
        return try {
            // Returns true once serialization and the send call complete without throwing. The
            // boolean returned by send is not consulted.
            if (frame.payload.isEmpty()) return false

            val data = frameSerializer.serializeAudioFrame(frame, name = streamName)
            webSocket?.send(data.toByteString())
            metricsCollector.onFrameEncoded(frame.isSilence())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to transmit frame in direct mode", e)
            false
        }
    }

    /**
     * First prints the report and flushes metrics, then releases the codec and scheduler and
     * clears running so the enqueue methods stop accepting audio. It then stops audio, closes the
     * socket with the normal code 1000, and empties the queue before posting Stop so that Stop is
     * the next event the loop takes.
     */
    fun close() {
        // 关闭前输出性能报告
        if (config.enablePerformanceMonitoring) {
            performanceMonitor.logReport()
        }
        metricsCollector.forceReport()
        opusCodec.close()
        egressScheduler?.cleanup()
        egressScheduler = null
        running.set(false)
        audioIn?.stop()
        audioOut?.stop()
        webSocket?.close(1000, "client closing")
        events.clear()
        events.offer(ClientEvent.Stop)
    }

    internal fun start() {
        // One dedicated thread owns the loop. URL resolution, including its blocking HTTP call,
        // also runs here.
        thread(name = "SmallWebSocketClient") {
            try {
                runEventLoop()
            } catch (throwable: Throwable) {
                // Any throwable, such as an unresolvable URL or an error while sending, ends the
                // session with the reason "client-error".
                Log.e(TAG, "Client loop crashed", throwable)
                listener.onSessionEnded("client-error", throwable)
            } finally {
                // This cleanup runs on every exit path. cancel drops the socket at once without a
                // close handshake.
                audioIn?.stop()
                audioOut?.stop()
                webSocket?.cancel()
                metricsCollector.forceReport()
            }
        }
    }

    private fun runEventLoop() {
        // resolveWebsocketUrl returns null only when neither directWsUrl nor connectEndpoint is
        // configured.
        val targetUrl = resolveWebsocketUrl() ?: throw IOException("Unable to resolve websocket url")
        // 查询参数中含有 token，日志中不输出
        Log.i(TAG, "Connecting to ${targetUrl.substringBefore('?')}")
        val request = Request.Builder().url(targetUrl).apply {
            // The token is sent both as a Bearer header and, through appendDefaultParams, as a
            // query parameter.
            config.token?.let { addHeader("Authorization", "Bearer $it") }
        }.build()
        // The OkHttp callbacks run on OkHttp's threads. They only offer events, so the loop thread
        // handles them in arrival order.
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                events.offer(ClientEvent.WebsocketConnected(webSocket))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                events.offer(ClientEvent.WebsocketText(text))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                events.offer(ClientEvent.WebsocketBinary(bytes.toByteArray()))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                events.offer(ClientEvent.WebsocketClosed)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                events.offer(ClientEvent.WebsocketFailed(t))
            }
        })

        while (running.get()) {
            // take blocks until an event arrives. The running check is made only between events,
            // which is why close posts Stop to wake the loop.
            when (val event = events.take()) {
                is ClientEvent.WebsocketConnected -> {
                    Log.i(TAG, "🚀 开始处理 WebSocket 连接成功事件")
                    hasConnected.set(true) // 标记为已连接
                    handleConnected(event.webSocket)
                    Log.i(TAG, "🚀 WebSocket 连接处理完成，音频系统已初始化")
                }

                is ClientEvent.SendAudio -> handleSendAudio(event)
                is ClientEvent.SendBleOpus -> handleSendBleOpus(event)
                is ClientEvent.SendUserMessage -> handleSendUserMessage(event.role, event.content)
                is ClientEvent.SendRawMessage -> handleSendRawMessage(event.json)
                is ClientEvent.WebsocketText -> handleTextMessage(event.text)
                is ClientEvent.WebsocketBinary -> handleBinaryMessage(event.data)
                is ClientEvent.WebsocketFailed -> {
                    Log.e(TAG, "💥 WebSocket 失败事件处理，准备结束会话")
                    // A failure or a closure ends the loop and notifies the listener once. The
                    // finally block in start then stops audio and cancels the socket.
                    running.set(false)
                    metricsCollector.forceReport()
                    listener.onSessionEnded("websocket-failure", event.throwable)
                    break
                }

                ClientEvent.WebsocketClosed -> {
                    Log.w(TAG, "📴 WebSocket 关闭事件处理，准备结束会话")
                    running.set(false)
                    metricsCollector.forceReport()
                    listener.onSessionEnded("websocket-closed", null)
                    break
                }

                is ClientEvent.SetMicMuted -> {
                    // getAndSet turns a repeated request into a no-op. For example, muting twice
                    // stops AudioIn only once.
                    val previous = micMutedFlag.getAndSet(event.muted)
                    if (previous != event.muted) {
                        Log.i(TAG, "Mic muted state changed to ${event.muted}")
                        if (event.muted) {
                            stopAudioIn()
                        } else {
                            startAudioIn()
                        }
                    }
                }

                // Stop is posted by close, so the loop exits without a session-ended callback.
                ClientEvent.Stop -> break
            }
        }
    }

    /**
     * The steps run in this order: notify the listener, send client-ready before any audio, create
     * the scheduler so queued PCM can be encoded, build the player, and finally start the mic.
     */
    private fun handleConnected(socket: WebSocket) {
        listener.onConnected()
        sendClientReady(socket)

        egressScheduler = OpusEgressScheduler(
            sampleRate = config.sampleRate,
            channels = 1,
            frameDurationMs = INPUT_AUDIO_CHUNK_MS,
            codec = opusCodec,
            metrics = metricsCollector,
        ).also { it.reset() }

        audioOut = buildAudioOut(config.playerSampleRate)

        // The mute state is reset from config here, which replaces any SetMicMuted handled before
        // the socket opened.
        micMutedFlag.set(!config.enableMic)
        if (!micMutedFlag.get()) {
            val audioInInstance = AudioIn(sampleRate = config.sampleRate, chunkMillis = INPUT_AUDIO_CHUNK_MS)
            runCatching {
                audioInInstance.start(
                    { chunk -> handleInputChunk(chunk) },
                    { fftData -> inputFftCallback?.invoke(fftData) }
                )
            }.onSuccess {
                audioIn = audioInInstance
                Log.i(TAG, "AudioIn started (system mic mode)")
            }.onFailure { throwable ->
                Log.e(TAG, "AudioIn start failed", throwable)
                audioInInstance.stop()
                // A mic start failure ends the session through the same path as a socket failure.
                events.offer(ClientEvent.WebsocketFailed(throwable))
            }
        } else {
            Log.i(TAG, "AudioIn skipped (mic muted, BLE mode)")
        }
    }

    private fun startAudioIn() {
        // Prevents a second capture instance when unmute is requested while one is already
        // running.
        if (audioIn != null) {
            Log.d(TAG, "AudioIn already running, skip start")
            return
        }
        val audioInInstance = AudioIn(sampleRate = config.sampleRate, chunkMillis = INPUT_AUDIO_CHUNK_MS)
        runCatching {
            audioInInstance.start(
                { chunk -> handleInputChunk(chunk) },
                { fftData -> inputFftCallback?.invoke(fftData) }
            )
        }.onSuccess {
            audioIn = audioInInstance
            Log.i(TAG, "AudioIn started dynamically")
        }.onFailure { throwable ->
            Log.e(TAG, "Failed to start AudioIn dynamically", throwable)
            // A failed dynamic start is only logged, and the session continues without capture.
            // The flag stays unmuted, so another unmute request does nothing until the mic is
            // muted again.
            audioInInstance.stop()
        }
    }

    private fun stopAudioIn() {
        audioIn?.stop()
        audioIn = null
        Log.i(TAG, "AudioIn stopped")
    }

    private fun buildAudioOut(sampleRate: Int): AudioOut {
        currentPlayerSampleRate = sampleRate
        val player = AudioOut(
            sampleRate = sampleRate,
            onAudioLevel = { level -> listener.onBotAudioLevel(level) },
        )
        player.setFFTCallback(outputFftCallback)
        return player
    }

    private fun ensureAudioOut(targetSampleRate: Int) {
        // Non-positive rates keep the current player unchanged.
        if (targetSampleRate <= 0) return
        val current = audioOut
        // Example: a player at 24000 Hz receives a 48000 Hz frame, so the old player is stopped
        // and a new one is built at 48000 Hz.
        if (current == null || targetSampleRate != currentPlayerSampleRate) {
            current?.stop()
            audioOut = buildAudioOut(targetSampleRate)
        }
    }

    /**
     * Called from AudioIn with each chunk, and passes it to the loop as a queued event.
     */
    private fun handleInputChunk(chunk: ByteArray) {
        if (chunk.isEmpty()) return
        // The flag is read at enqueue time, so chunks already queued before a mute are still sent.
        if (micMutedFlag.get()) return
        events.put(ClientEvent.SendAudio(chunk, isVoice = true))
    }

    private fun handleSendAudio(event: ClientEvent.SendAudio) {
        // PCM that arrives before the connection is established is discarded.
        val scheduler = egressScheduler ?: return
        val frames = scheduler.enqueue(event.pcm)
        frames.forEach { frame ->
            transmitOpusFrame(frame, MIC_STREAM_NAME)
        }
    }

    private fun handleSendBleOpus(event: ClientEvent.SendBleOpus) {
        val payload = event.opus
        if (payload.isEmpty()) return
        // Normalizes the BLE parameters. For example, sampleRate 0, channels 0 and duration 0
        // become 8000 Hz, mono, 60 ms.
        val sampleRate = max(8000, event.sampleRate)
        val channels = max(1, event.channels)
        val frameDuration = if (event.frameDurationMs > 0) event.frameDurationMs else FRAME_DURATION_MS
        val hasVoice = event.isVoice && payload.isNotEmpty()
        // The silence flag is the inverse of isVoice, because the payload is already known to be
        // non-empty.
        val frame = OpusFrame(payload, sampleRate, channels, frameDuration, !hasVoice)
        transmitOpusFrame(frame, BLE_STREAM_NAME)
    }

    /**
     * Queue-path version of transmitOpusFrameDirect with no try/catch. An exception here
     * propagates out of the loop and ends the session as "client-error".
     */
    private fun transmitOpusFrame(frame: OpusFrame, streamName: String) {
        if (frame.payload.isEmpty()) return
        val data = frameSerializer.serializeAudioFrame(frame, name = streamName)
        webSocket?.send(data.toByteString())
        metricsCollector.onFrameEncoded(frame.isSilence())
    }

    /**
     * The JSON string is wrapped by the serializer into binary data and sent as a binary WebSocket
     * message.
     */
    private fun handleSendRawMessage(json: String) {
        val data = frameSerializer.serializeMessage(json)
        webSocket?.send(data.toByteString())
    }

    private fun handleSendUserMessage(role: String, content: String) {
        // Blank content is dropped without sending anything.
        if (content.isBlank()) return

        // 构造 append-to-context 消息
        val message = JSONObject().apply {
            put("label", "rtvi-ai")
            put("type", "append-to-context")
            // Each message gets a fresh random id and the current wall-clock time.
            put("id", UUID.randomUUID().toString())
            put("timestamp", System.currentTimeMillis())
            put("data", JSONObject().apply {
                put("role", role)
                put("content", content)
                put("run_immediately", true)  // 立即执行
            })
        }

        val json = message.toString()
        val data = frameSerializer.serializeMessage(json)
        webSocket?.send(data.toByteString())
    }

    /**
     * Non-JSON text is still forwarded. A parse failure only skips the detection of talking-state
     * changes.
     */
    private fun handleTextMessage(text: String) {
        try {
            val payload = JSONObject(text)
            val type = payload.optString("type")
            if (type == "bot-started-speaking") {
                listener.onBotTalking(true)
            } else if (type == "bot-stopped-speaking") {
                listener.onBotTalking(false)
            }
            listener.onTransportMessage(text)
        } catch (_: Exception) {
            listener.onTransportMessage(text)
        }
    }

    private fun handleBinaryMessage(bytes: ByteArray) {
        when (val incoming = frameSerializer.deserialize(bytes)) {
            is RtviFrameSerializer.IncomingFrame.Audio -> processIncomingAudio(incoming.frame)
            is RtviFrameSerializer.IncomingFrame.Text -> {
                // The frame name, when present, becomes both the type and the label. Otherwise the
                // type falls back to "bot-llm-text" and the label to "rtvi-ai".
                val type = incoming.name ?: "bot-llm-text"

                // 直接构造 data 对象
                val dataJson = JSONObject().apply {
                    put("text", incoming.text)
                }

                val payload = JSONObject().apply {
                    put("label", incoming.name ?: "rtvi-ai")
                    put("type", type)
                    incoming.id?.let { put("id", it.toString()) }
                    put("data", dataJson)
                }

                val frameJson = payload.toString()
                listener.onTransportMessage(frameJson)
            }
            is RtviFrameSerializer.IncomingFrame.Transcription -> {
                // Example: with no name, a userId of "Assistant" yields "bot-transcription". A
                // null or other userId yields "user-transcription".
                val type = incoming.name ?: if (incoming.userId?.lowercase() in listOf("bot", "assistant")) "bot-transcription" else "user-transcription"

                val dataJson = JSONObject().apply {
                    put("text", incoming.text)
                    incoming.userId?.let { put("user_id", it) }
                    incoming.timestamp?.let { put("timestamp", it) }
                    // Every forwarded transcription is marked final.
                    put("final", true)
                }

                val payload = JSONObject().apply {
                    put("label", incoming.name ?: "rtvi-ai")
                    put("type", type)
                    incoming.id?.let { put("id", it.toString()) }
                    put("data", dataJson)
                }

                listener.onTransportMessage(payload.toString())
            }
            is RtviFrameSerializer.IncomingFrame.Message -> {
                try {
                    val json = JSONObject(incoming.json)
                    val type = json.optString("type")
                    if (type == "bot-started-speaking") {
                        listener.onBotTalking(true)
                    } else if (type == "bot-stopped-speaking") {
                        listener.onBotTalking(false)
                    }
                } catch (_: Exception) {}
                listener.onTransportMessage(incoming.json)
            }
            // Unrecognized or undeserializable binary frames are ignored.
            RtviFrameSerializer.IncomingFrame.Unknown, null -> Unit
        }
    }

    private fun processIncomingAudio(frame: OpusFrame) {
        val startTime = if (config.enablePerformanceMonitoring) SystemClock.elapsedRealtime() else 0L

        // The player is matched to the frame's rate before decoding, so the PCM is written at the
        // rate it was encoded with.
        ensureAudioOut(frame.sampleRate)

        // Decode time is always recorded under "audio_decode", even when
        // enablePerformanceMonitoring is false.
        val decodedPcm = performanceMonitor.measure("audio_decode") {
            decodeFrame(frame)
        }

        if (decodedPcm.isNotEmpty()) {
            audioOut?.write(decodedPcm)
        }

        // Counted on every received frame, even when the decoded PCM is empty.
        metricsCollector.onFrameDecoded(frame.isSilence())

        // 调用接收帧钩子
        frameHooks.onIncomingFrame(frame, decodedPcm)

        if (config.enablePerformanceMonitoring) {
            val endTime = SystemClock.elapsedRealtime()
            performanceMonitor.recordOperation("process_incoming_audio", endTime - startTime)
        }
    }

    /**
     * Silent frames and failed decodes return zeroed PCM of the expected length, so playback keeps
     * its timing.
     */
    private fun decodeFrame(frame: OpusFrame): ByteArray {
        if (frame.isSilence()) {
            return ByteArray(frame.expectedPcmBytes)
        }
        val decoded = opusCodec.decode(frame.payload, frame.frameSamples, frame.sampleRate, frame.channels)
        if (decoded.isEmpty()) {
            return ByteArray(frame.expectedPcmBytes)
        }
        return decoded
    }

    /**
     * Sent on the freshly opened socket before any audio. The mode is "voice" when the mic is
     * enabled and "text" otherwise.
     */
    private fun sendClientReady(socket: WebSocket) {
        val ready = JSONObject().apply {
            put("label", "rtvi-ai")
            put("type", "client-ready")
            put("id", "ready-${UUID.randomUUID()}")
            put("timestamp", System.currentTimeMillis())
            put("data", JSONObject().apply {
                put("version", "1.0.0")
                put("mode", if (config.enableMic) "voice" else "text")
                put("role", config.role)
                put("targetLanguage", config.targetLanguage)
                put("enableMic", config.enableMic)

                // 添加about信息
                put("about", JSONObject().apply {
                    put("library", "android-websocket-transport")
                    put("library_version", "1.0.0")
                    put("platform", "android")
                    // Each device field falls back to "unknown" if it is null.
                    put("platform_version", android.os.Build.VERSION.RELEASE ?: "unknown")
                    put("manufacturer", android.os.Build.MANUFACTURER ?: "unknown")
                    put("model", android.os.Build.MODEL ?: "unknown")
                })
            })
        }
        val data = frameSerializer.serializeMessage(ready.toString())
        socket.send(data.toByteString())
    }

    /**
     * Tries directWsUrl first. Otherwise it POSTs to connectEndpoint, which requires a token, and
     * a missing token throws.
     */
    private fun resolveWebsocketUrl(): String? {
        config.directWsUrl?.let { return appendDefaultParams(it) }
        val endpoint = config.connectEndpoint ?: return null
        val token = config.token ?: throw IOException("Missing authentication token")

        Log.i(TAG, "Attempting to connect to endpoint: $endpoint")

        val body = JSONObject().apply {
            put("role", config.role)
            put("targetLanguage", config.targetLanguage)
            put("token", token)
        }
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .apply {
                if (token.isNotBlank()) {
                    addHeader("Authorization", "Bearer $token")
                }
            }
            .build()

        return try {
            // use closes the response once the body has been read or an exception is thrown.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "Failed to get WebSocket URL: HTTP ${response.code}")
                    throw IOException("HTTP ${response.code}")
                }
                val payload = response.body?.string() ?: throw IOException("Empty body")
                val json = JSONObject(payload)
                // The keys ws_url, wsUrl and url are accepted, checked in that order.
                val wsUrl = if (json.has("ws_url")) {
                    json.getString("ws_url")
                } else if (json.has("wsUrl")) {
                    json.getString("wsUrl")
                } else if (json.has("url")) {
                    json.getString("url")
                } else {
                    throw IOException("Missing ws url in response")
                }
                Log.i(TAG, "Successfully resolved WebSocket URL")
                appendDefaultParams(wsUrl)
            }
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Connection timeout to $endpoint: ${e.message}")
            // Timeouts are rethrown as IOExceptions that name the endpoint. Other IOExceptions are
            // rethrown as they are, and JSON parse errors are not caught here and reach the loop's
            // crash handler.
            throw IOException("Connection timeout to server at $endpoint", e)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to connect to $endpoint: ${e.message}")
            throw e
        }
    }

    /**
     * Example: a URL with no '?', token "t", role "r" and a blank language ends up ending in
     * "?token=t&role_id=r".
     */
    private fun appendDefaultParams(wsUrl: String): String {
        var result = wsUrl
        config.token?.takeIf { it.isNotBlank() }?.let { result = appendParam(result, "token", it) }
        result = appendParam(result, "role_id", config.role)
        if (config.targetLanguage.isNotBlank()) {
            result = appendParam(result, "language", config.targetLanguage)
        }
        return result
    }

    private fun hasParam(url: String, key: String): Boolean {
        // Plain substring check: key= anywhere in the URL counts as present, and that parameter is
        // then skipped.
        return url.contains("$key=")
    }

    private fun appendParam(url: String, key: String, value: String): String {
        if (hasParam(url, key)) return url
        val separator = if (url.contains("?")) "&" else "?"
        // The first parameter uses '?' and later ones use '&'. Values are appended as they are,
        // without URL encoding.
        return "$url${separator}$key=$value"
    }
}
