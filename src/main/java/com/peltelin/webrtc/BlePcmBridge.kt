/*
 * Turns each incoming audio packet into 16-bit PCM and pushes it to the module in 10 ms slices
 * with evenly spaced timestamps. onBleFrame fills missing format values from the module config and
 * puts in silence when muted. It decodes with BleOpusDecoder unless the payload size already
 * matches raw PCM, then hands the result to feedPcmToModule. Bytes that do not fill a whole slice
 * stay in residual and are put in front of the next packet. Only muted is atomic; residual, the
 * timestamp and the last format are plain fields with no locking.
 */
package com.peltelin.webrtc

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * Converts BLE audio packets into PCM frames and pushes them into the external audio module.
 */
class BlePcmBridge(
    private val moduleProvider: () -> ExternalAudioDeviceModuleWrapper?,
    private val onPcmFrame: ((ByteArray, Int, Int) -> Unit)? = null
) {
    private val decoder = BleOpusDecoder()
    private var residual: ByteArray = ByteArray(0)
    private var nextTimestampUs = 0L
    private var lastSampleRate = 0
    private var lastChannels = 0
    private val muted = AtomicBoolean(false)

    fun onBleFrame(payload: ByteArray, sampleRate: Int, channels: Int, frameDurationMs: Int) {
        val module = moduleProvider() ?: return

        val sampleRateResolved = if (sampleRate > 0) sampleRate else module.config.sampleRate
        val channelsResolved = if (channels > 0) channels else module.config.channels
        val frameDuration = if (frameDurationMs > 0) frameDurationMs else DEFAULT_FRAME_DURATION_MS

        // A format change drops leftover bytes and restarts the timestamp clock, because bytes in
        // the old layout would misalign the new slices.
        if (sampleRateResolved != lastSampleRate || channelsResolved != lastChannels) {
            residual = ByteArray(0)
            nextTimestampUs = 0L
            lastSampleRate = sampleRateResolved
            lastChannels = channelsResolved
        }

        // E.g. 48000 Hz, 20 ms, mono gives 960 samples and 960*1*2 = 1920 bytes.
        val frameSamples = sampleRateResolved * frameDuration / 1000
        val targetFrameBytes = frameSamples * channelsResolved * BYTES_PER_SAMPLE

        var pcm = payload
        if (muted.get()) {
            residual = ByteArray(0)
            pcm = ByteArray(targetFrameBytes) // zero-filled frame
        } else if (!looksLikePcm(pcm, sampleRateResolved, channelsResolved, frameDuration)) {
            pcm = decoder.decode(pcm, frameSamples, sampleRateResolved, channelsResolved)
            // A failed decode is replaced by a silent frame of the expected size, so the 10 ms
            // cadence continues.
            if (pcm.isEmpty()) {
                pcm = ByteArray(targetFrameBytes)
            }
        }

        if (pcm.isEmpty()) return

        feedPcmToModule(module, pcm, sampleRateResolved, channelsResolved)
    }

    fun reset() {
        residual = ByteArray(0)
        decoder.close()
        nextTimestampUs = 0L
        muted.set(false)
    }

    fun setMuted(value: Boolean) {
        muted.set(value)
        if (value) {
            residual = ByteArray(0)
        }
    }

    private fun feedPcmToModule(
        module: ExternalAudioDeviceModuleWrapper,
        pcm: ByteArray,
        sampleRate: Int,
        channels: Int
    ) {
        val bytesPer10ms = (sampleRate / 100) * channels * BYTES_PER_SAMPLE
        if (bytesPer10ms <= 0) return

        val data = if (residual.isEmpty()) pcm else residual + pcm
        var offset = 0
        val total = data.size

        // The clock is seeded from elapsedRealtime only on the first slice after reset or a format
        // change. After that it advances by exactly 10 ms per slice, whatever the arrival time.
        if (nextTimestampUs == 0L) {
            nextTimestampUs = SystemClock.elapsedRealtimeNanos() / 1000
        }

        while (offset + bytesPer10ms <= total) {
            val frame = data.copyOfRange(offset, offset + bytesPer10ms)
            module.pushCaptureAudio(frame, nextTimestampUs)
            onPcmFrame?.invoke(frame.copyOf(), sampleRate, channels)
            nextTimestampUs += FRAME_INTERVAL_US
            offset += bytesPer10ms
        }

        residual = if (offset < total) data.copyOfRange(offset, total) else ByteArray(0)
    }

    /**
     * Accepts the payload as raw PCM when its size is within 10% of the expected size, or within
     * one sample if that is larger; e.g. expected 1920 bytes accepts 1728 to 2112.
     */
    private fun looksLikePcm(payload: ByteArray, sampleRate: Int, channels: Int, frameDurationMs: Int): Boolean {
        val expectedBytes = sampleRate * frameDurationMs / 1000 * channels * BYTES_PER_SAMPLE
        if (expectedBytes == 0) return false
        val diff = abs(payload.size - expectedBytes)
        return diff <= max(BYTES_PER_SAMPLE, expectedBytes / 10)
    }

    companion object {
        private const val DEFAULT_FRAME_DURATION_MS = 20
        private const val BYTES_PER_SAMPLE = 2
        private const val FRAME_INTERVAL_US = 10_000L // 10 ms
    }
}
