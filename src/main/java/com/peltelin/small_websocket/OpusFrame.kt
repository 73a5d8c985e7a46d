/*
 * Immutable record of one encoded Opus frame and the PCM size it stands for; e.g. 16000 Hz, 20 ms
 * and mono give 320 samples and 640 bytes.
 */
package com.peltelin.small_websocket

import kotlin.ranges.coerceAtLeast

data class OpusFrame(
    val payload: ByteArray,
    val sampleRate: Int,
    val channels: Int,
    val frameDurationMs: Int,
    val silence: Boolean = false
) {
    /**
     * Never below 1, even for a zero duration.
     */
    val frameSamples: Int = (sampleRate * frameDurationMs / 1_000).coerceAtLeast(1)
    val expectedPcmBytes: Int = frameSamples * channels * BYTES_PER_SAMPLE

    fun isSilence(): Boolean = silence || payload.isEmpty()

    companion object {
        const val BYTES_PER_SAMPLE = 2
    }
}
