/*
 * Declares what a local agent channel must provide: setup, connecting, auth updates, sending
 * messages, speaker and mic control, playback, and external audio input. Events come back through
 * a single Listener.
 */
package com.peltelin.agent_transport

import org.json.JSONException

/**
 * AgentTransport 定义了本地 Agent 通道需要实现的核心能力。
 */
interface AgentTransport {
    @Throws(InterruptedException::class)
    fun initialize(options: Map<String, Any?>)

    @Throws(InterruptedException::class)
    fun connect(params: Map<String, Any?>): Boolean

    fun disconnect()

    fun release()

    fun updateAuth(token: String?, userId: String? = null)

    fun sendMessage(raw: String)

    fun setSpeakerPhone(enabled: Boolean)

    @Throws(InterruptedException::class)
    fun setMicMuted(muted: Boolean)

    /**
     * The default body does nothing, so an implementation may leave PCM playback out.
     */
    fun playPcm(data: ByteArray, sampleRate: Int, channels: Int) {}

    @Throws(JSONException::class)
    fun interruptPlayback()

    fun submitExternalAudio(frame: AgentAudioFrame)

    /**
     * The parameter is nullable, so callers may pass null.
     */
    fun setListener(listener: Listener?)

    /**
     * The optional features this transport declares it supports.
     */
    val capabilities: Set<TransportCapability>

    val type: String

    interface Listener {
        fun onConnected()

        /**
         * The reason is null when no cause is given.
         */
        fun onDisconnected(reason: String? = null)

        fun onMessage(json: String)

        fun onMetrics(payload: Map<String, Any?>)

        fun onFftData(type: String, packet: FftDataPacket)

        fun onError(message: String, cause: Throwable? = null)
    }
}
