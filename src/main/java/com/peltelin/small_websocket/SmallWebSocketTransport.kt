package com.peltelin.small_websocket

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/**
 * Runs one [SmallWebSocketClient] session at a time for [WebSocketNativeTransport]: builds its
 * Config from the initialize options and connect params (the keys the webrtc transport reads, plus
 * `wsUrl` for a direct websocket address) and reports the session's end exactly once.
 */
class SmallWebSocketTransport(context: Context) {

    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String)
        fun onError(message: String)
        fun onMessage(json: String)
    }

    private var listener: Listener? = null
    private var inputFft: ((FftDataPacket) -> Unit)? = null
    private var outputFft: ((FftDataPacket) -> Unit)? = null
    private var options: Map<String, Any?> = emptyMap()
    private var token: String? = null
    @Volatile private var micMuted = false
    @Volatile private var systemMic = true
    @Volatile private var client: SmallWebSocketClient? = null
    @Volatile private var session: Session? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setFftCallbacks(input: ((FftDataPacket) -> Unit)?, output: ((FftDataPacket) -> Unit)?) {
        inputFft = input
        outputFft = output
        client?.setFftCallbacks(input, output)
    }

    fun initialize(options: Map<String, Any?>) {
        this.options = options
    }

    fun updateAuth(token: String?) {
        this.token = token
    }

    /**
     * Returns false, and changes nothing, while the last session has not ended; with no session
     * yet, or an ended one, a new one starts.
     */
    fun connect(params: Map<String, Any?>): Boolean {
        if (session?.ended?.get() == false) {
            Log.w(TAG, "connect ignored: a session is already running")
            return false
        }
        // On a key present in both maps, the connect params win over the initialize options.
        val all = options + params
        val source = (all["audioSource"] as? String)?.lowercase()
        // BLE audio arrives through sendBleOpus, so the system mic stays off
        systemMic = source != "ble" && source != "ble_device"
        // An authToken given in the options or params takes precedence over the one set through
        // updateAuth.
        val config = SmallWebSocketClient.Config(
            connectEndpoint = all["apiUrl"] as? String,
            directWsUrl = all["wsUrl"] as? String,
            token = all["authToken"] as? String ?: token,
            role = all["roleId"] as? String ?: "",
            targetLanguage = all["targetLanguage"] as? String ?: "",
            sampleRate = (all["sampleRate"] as? Number)?.toInt() ?: DEFAULT_SAMPLE_RATE,
            playerSampleRate = (all["playerSampleRate"] as? Number)?.toInt() ?: DEFAULT_SAMPLE_RATE,
            enableMic = systemMic && !micMuted,
        )
        // A client whose session the server ended still holds its codec and buffers
        client?.close()
        // The session is stored before the client is built, so a failed build still ends this
        // session and allows the next connect.
        val newSession = Session()
        session = newSession
        return try {
            // Only builds and starts the client; the network work runs on the client's own thread
            client = runBlocking { SmallWebSocketClient.connect(config, newSession) }
                .also { it.setFftCallbacks(inputFft, outputFft) }
            true
        } catch (e: Exception) {
            Log.e(TAG, "connect failed", e)
            // Reports the exception through onError, then a single onDisconnected with
            // "client-error".
            newSession.onSessionEnded("client-error", e)
            false
        }
    }

    fun disconnect() {
        // With no client this does nothing, and the current session is not ended.
        val current = client ?: return
        client = null
        current.close()
        // The client reports no end for a close it was asked to make
        session?.end("client-disconnect")
    }

    fun release() {
        disconnect()
    }

    fun sendMessage(raw: String) {
        client?.sendRawJson(raw)
    }

    fun sendAudio(pcm: ByteArray, isVoice: Boolean) {
        client?.enqueueExternalAudio(pcm, isVoice)
    }

    fun sendBleOpus(opus: ByteArray, sampleRate: Int, channels: Int, frameDurationMs: Int, isVoice: Boolean) {
        client?.enqueueBleAudio(opus, sampleRate, channels, frameDurationMs, isVoice)
    }

    fun setMicMuted(muted: Boolean) {
        micMuted = muted
        // A BLE source keeps the client's mic muted whatever is asked; micMuted is still stored
        // for the next connect.
        client?.micMuted = muted || !systemMic
    }

    fun interruptPlayback() {
        client?.interruptPlayback()
    }

    /**
     * Forwards one client's events to the listener; end() lets only the first end reach
     * onDisconnected, whichever thread calls it.
     */
    private inner class Session : SmallWebSocketClient.Listener {
        val ended = AtomicBoolean(false)

        fun end(reason: String) {
            if (ended.compareAndSet(false, true)) listener?.onDisconnected(reason)
        }

        override fun onConnected() {
            listener?.onConnected()
        }

        override fun onSessionEnded(reason: String, throwable: Throwable?) {
            // An end with a cause sends onError before onDisconnected; the cause's message is
            // used, or the reason if the message is null.
            throwable?.let { listener?.onError(it.message ?: reason) }
            end(reason)
        }

        override fun onTransportMessage(json: String) {
            listener?.onMessage(json)
        }

        /**
         * Bot talking state and audio level are not forwarded to the listener.
         */
        override fun onBotTalking(isTalking: Boolean) {}

        override fun onBotAudioLevel(level: Float) {}
    }

    companion object {
        private const val TAG = "SmallWebSocketTransport"
        private const val DEFAULT_SAMPLE_RATE = 16_000
    }
}
