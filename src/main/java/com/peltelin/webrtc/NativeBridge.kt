/*
 * Wraps the JNI entry points of a native audio module addressed by a Long handle: create returns
 * the handle, the other calls pass it back, and native code calls onPlayoutData to route playout
 * PCM to ExternalAudioDeviceModuleWrapper. A failed library load at init is swallowed, so the
 * error only shows up when an external function is first called.
 */
package com.peltelin.webrtc

internal object NativeBridge {

    init {
        try {
            System.loadLibrary("jingle_peerconnection_so")
        } catch (e: UnsatisfiedLinkError) {
        }
    }

    external fun nativeCreate(envRef: Long, sampleRate: Int, channels: Int, maxQueueFrames: Int): Long
    external fun nativePushAudio(
        handle: Long,
        data: ByteArray,
        length: Int,
        timestampUs: Long,
        playoutDelayMs: Int,
        recDelayMs: Int,
    )
    external fun nativeRelease(handle: Long)
    external fun nativeShutdown(handle: Long)

    fun create(envRef: Long, sampleRate: Int, channels: Int, maxQueueFrames: Int): Long =
        nativeCreate(envRef, sampleRate, channels, maxQueueFrames)

    fun release(handle: Long) {
        nativeRelease(handle)
    }

    fun pushAudio(handle: Long, data: ByteArray, timestampUs: Long, playoutDelayMs: Int, recDelayMs: Int) {
        // The length passed to native code is always the full array size, so callers cannot send a
        // partial buffer.
        nativePushAudio(handle, data, data.size, timestampUs, playoutDelayMs, recDelayMs)
    }

    fun shutdown(handle: Long) {
        nativeShutdown(handle)
    }

    @JvmStatic
    fun onPlayoutData(handle: Long, data: ByteArray, sampleRate: Int, channels: Int) {
        ExternalAudioDeviceModuleWrapper.dispatchPlayout(handle, data, sampleRate, channels)
    }
}
