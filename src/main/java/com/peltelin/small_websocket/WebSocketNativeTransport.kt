/*
 * Adapts SmallWebSocketTransport to the AgentTransport interface: control calls and external audio
 * frames are forwarded to the wrapped transport, and its connection, error, message and FFT
 * callbacks are relayed to whichever AgentTransport.Listener is currently held. Relayed callbacks
 * reach the listener on the main thread through post. The listener can be replaced or cleared at
 * any time because it is kept in an atomic reference. The wrapped transport is built from the
 * application context and wired to these relays in the constructor.
 */
package com.peltelin.small_websocket

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.AudioFrameFormat
import com.peltelin.agent_transport.TransportCapability
import java.util.concurrent.atomic.AtomicReference

class WebSocketNativeTransport(
    context: Context
) : AgentTransport {

    override val type: String = "websocket"

    override val capabilities: Set<TransportCapability> =
        setOf(
            TransportCapability.INTERNAL_CAPTURE,
            TransportCapability.EXTERNAL_PCM_INPUT,
            TransportCapability.PCM_UPLINK,
            TransportCapability.BLE_OPUS_UPLINK,
            TransportCapability.MIC_TOGGLE,
            TransportCapability.FFT_DOWNLINK_INPUT,
            TransportCapability.FFT_DOWNLINK_OUTPUT
        )

    /**
     * Read inside each posted action, so a listener that setListener or release changes before the
     * action runs is the one that receives or skips the event.
     */
    private val listenerRef = AtomicReference<AgentTransport.Listener?>(null)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val transport = SmallWebSocketTransport(context.applicationContext)

    init {
        transport.setListener(
            object : SmallWebSocketTransport.Listener {
                override fun onConnected() {
                    post { listenerRef.get()?.onConnected() }
                }

                override fun onDisconnected(reason: String) {
                    post { listenerRef.get()?.onDisconnected(reason) }
                }

                override fun onError(message: String) {
                    // The wrapped listener supplies only a message, so null is passed as the
                    // error's second argument.
                    post { listenerRef.get()?.onError(message, null) }
                }

                override fun onMessage(json: String) {
                    post { listenerRef.get()?.onMessage(json) }
                }
            }
        )

        // The first callback feeds the input channel and the second the output channel; both go
        // through emitFft.
        transport.setFftCallbacks(
            { packet -> emitFft("input", packet) },
            { packet -> emitFft("output", packet) }
        )
    }

    override fun setListener(listener: AgentTransport.Listener?) {
        listenerRef.set(listener)
    }

    override fun initialize(options: Map<String, Any?>) {
        transport.initialize(options)
    }

    override fun updateAuth(token: String?, userId: String?) {
        transport.updateAuth(token)
    }

    override fun connect(params: Map<String, Any?>): Boolean = transport.connect(params)

    override fun disconnect() {
        transport.disconnect()
    }

    /**
     * The wrapped transport is released first, then the listener is cleared, so relays still
     * queued on the main thread find no listener; FFT relays already posted keep theirs, see
     * emitFft.
     */
    override fun release() {
        transport.release()
        listenerRef.set(null)
    }

    override fun sendMessage(raw: String) {
        transport.sendMessage(raw)
    }

    override fun submitExternalAudio(frame: AgentAudioFrame) {
        // Empty payloads are dropped before reaching either send path.
        if (frame.payload.isEmpty()) return
        when (frame.format) {
            AudioFrameFormat.PCM_LINEAR16 -> transport.sendAudio(frame.payload, frame.isVoice)
            // Both Opus formats take the same path, which also needs the sample rate, channel
            // count and frame duration.
            AudioFrameFormat.OPUS_BLE,
            AudioFrameFormat.OPUS_GENERIC -> transport.sendBleOpus(
                frame.payload,
                frame.sampleRate,
                frame.channels,
                frame.frameDurationMs,
                frame.isVoice
            )
        }
    }

    override fun setMicMuted(muted: Boolean) {
        transport.setMicMuted(muted)
    }

    override fun interruptPlayback() {
        transport.interruptPlayback()
    }

    override fun setSpeakerPhone(enabled: Boolean) {
        // no-op
    }

    private fun emitFft(
        channel: String,
        packet: FftDataPacket
    ) {
        // Unlike the other relays, the listener is captured when the packet arrives, so a posted
        // FFT relay still reaches it even if release clears listenerRef before it runs; with no
        // listener the packet is not converted at all.
        val listener = listenerRef.get() ?: return
        // Copies data, sample rate and FFT size into the agent_transport packet type that the
        // listener takes.
        val agentPacket = com.peltelin.agent_transport.FftDataPacket(
            data = packet.data,
            sampleRate = packet.sampleRate,
            fftSize = packet.fftSize
        )
        post { listener.onFftData(channel, agentPacket) }
    }

    // Runs the action directly on the main thread, otherwise posts it there
    private fun post(action: () -> Unit) {
        if (Looper.myLooper() == mainHandler.looper) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
