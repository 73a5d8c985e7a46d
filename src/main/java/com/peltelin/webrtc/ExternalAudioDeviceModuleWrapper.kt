package com.peltelin.webrtc

import org.webrtc.audio.AudioDeviceModule
import java.util.concurrent.ConcurrentHashMap

/**
 * 外部音频注入模块包装
 *
 * 兼容 WebRTC AudioDeviceModule 接口（getNative + release）。
 */
class ExternalAudioDeviceModuleWrapper(
    private var nativeHandle: Long,
    val config: ExternalAudioConfig,
    private val onPlayoutFrame: ((ByteArray, Int, Int) -> Unit)? = null
) : AudioDeviceModule {

    companion object {
        // Native handle -> wrapper, used to route playout callbacks from native code
        private val instances = ConcurrentHashMap<Long, ExternalAudioDeviceModuleWrapper>()

        fun create(
            config: ExternalAudioConfig,
            onPlayoutFrame: ((ByteArray, Int, Int) -> Unit)? = null
        ): ExternalAudioDeviceModuleWrapper {
            return ExternalAudioDeviceModuleWrapper(0L, config, onPlayoutFrame)
        }

        internal fun dispatchPlayout(handle: Long, data: ByteArray, sampleRate: Int, channels: Int) {
            instances[handle]?.handlePlayoutData(data, sampleRate, channels)
        }

        internal fun register(handle: Long, module: ExternalAudioDeviceModuleWrapper) {
            instances[handle] = module
        }

        internal fun unregister(handle: Long) {
            instances.remove(handle)
        }
    }

    private val speaker = SharedAudioOutput.speaker
    private val lock = Any()
    private var currentEnvRef = 0L
    @Volatile private var released = false

    /**
     * Lazily builds the native module and rebuilds it when WebRTC passes a different environment;
     * throws once released.
     */
    override fun getNative(webrtcEnvRef: Long): Long = synchronized(lock) {
        if (released) throw IllegalStateException("ExternalAudioDeviceModule has been released")
        // Re-create native module if env changed
        if (nativeHandle != 0L && currentEnvRef != webrtcEnvRef) {
            NativeBridge.release(nativeHandle)
            // The old handle is unregistered together with its release so late callbacks for it
            // are dropped.
            unregister(nativeHandle)
            nativeHandle = 0L
        }
        if (nativeHandle == 0L) {
            val handle = NativeBridge.create(
                envRef = webrtcEnvRef,
                sampleRate = config.sampleRate,
                channels = config.channels,
                maxQueueFrames = config.maxQueueFrames
            )
            if (handle == 0L) {
                throw IllegalArgumentException("Failed to allocate native ExternalAudioDeviceModule")
            }
            nativeHandle = handle
            currentEnvRef = webrtcEnvRef
            released = false
            // Registered only after a non-zero handle is obtained, so dispatchPlayout never routes
            // to handle 0.
            register(handle, this)
        }
        nativeHandle
    }

    override fun release() {
        synchronized(lock) {
            // Idempotent; a second release does nothing, and getNative fails after it.
            if (released) return
            if (nativeHandle != 0L) {
                NativeBridge.release(nativeHandle)
                unregister(nativeHandle)
                nativeHandle = 0L
            }
            released = true
            currentEnvRef = 0L
            speaker.interrupt()
        }
    }

    /**
     * 推送外部音频帧数据
     * @param data 16-bit PCM little-endian 音频数据
     * @param timestampUs 时间戳（微秒）
     * @param playoutDelayMs 播放延迟（毫秒）
     * @param recordDelayMs 录音延迟（毫秒）
     */
    fun pushCaptureAudio(
        data: ByteArray,
        timestampUs: Long,
        playoutDelayMs: Int = 0,
        recordDelayMs: Int = 0
    ) {
        // Frames pushed before getNative or after release are silently dropped. The lock keeps
        // release and getNative from freeing the handle while it is in use here.
        synchronized(lock) {
            if (released) return
            val handle = nativeHandle
            if (handle == 0L) return
            NativeBridge.pushAudio(handle, data, timestampUs, playoutDelayMs, recordDelayMs)
        }
    }

    fun shutdown() {
        synchronized(lock) {
            // Unlike release, shutdown keeps the handle and registration, so the module can still
            // be used or released afterwards.
            if (released) return
            if (nativeHandle != 0L) {
                NativeBridge.shutdown(nativeHandle)
            }
            speaker.interrupt()
        }
    }

    /**
     * Plays a frame rendered by the native module and forwards a copy to the listener.
     */
    internal fun handlePlayoutData(data: ByteArray, sampleRate: Int, channels: Int) {
        if (released) return
        // Playback happens first; the listener then receives a copy independent of the buffer used
        // for playback.
        speaker.play(data, sampleRate, channels)
        onPlayoutFrame?.invoke(data.copyOf(), sampleRate, channels)
    }

    fun interruptPlayback() {
        speaker.interrupt()
    }

    // Unused stubs for interface compliance
    @Suppress("UNUSED_PARAMETER")
    override fun setMicrophoneMute(mute: Boolean) {}
    override fun setNoiseSuppressorEnabled(enabled: Boolean) = false
    override fun setSpeakerMute(mute: Boolean) {}
    override fun setPreferredMicrophoneFieldDimension(fieldDimension: Float) = false
}
