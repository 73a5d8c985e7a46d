/*
 * Computes a smoothed dB spectrum from one little-endian int16 PCM frame and returns it as an
 * FftDataPacket. compute averages the channels into one signal and takes the largest power-of-two
 * sample count that fits. It applies a Hann window, runs a direct DFT over the first half of the
 * bins, then blends the result with previous. That field carries state between calls, so frames of
 * the same size are smoothed exponentially, while a size change restarts the average.
 */
package com.peltelin.webrtc

import com.peltelin.agent_transport.FftDataPacket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Very small FFT analyzer tailored for streaming int16 PCM frames.
 */
internal class FftAnalyzer(
    private val smoothing: Double = 0.85,
    private val minDb: Float = -90f,
    private val maxDb: Float = 0f
) {
    private var previous: FloatArray? = null

    fun compute(frame: ByteArray, sampleRate: Int, channels: Int): FftDataPacket? {
        if (frame.size < 4) return null
        // Interleaved channels are averaged into one signal, so the bins keep their frequencies.
        val step = channels.coerceAtLeast(1)
        val totalSamples = frame.size / 2 / step
        // E.g. 480 mono samples give 256. The 64 floor is capped back to the available count, so a
        // 40-sample frame uses all 40.
        val size = highestPowerOfTwo(totalSamples).coerceAtLeast(64).coerceAtMost(totalSamples)
        if (size <= 0) return null

        // Copy samples into a ShortArray
        val buffer = ByteBuffer.wrap(frame, 0, size * step * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val pcm = ShortArray(size) { i ->
            var sum = 0
            for (c in 0 until step) sum += buffer.get(i * step + c)
            (sum / step).toShort()
        }

        // Apply Hann window
        val window = DoubleArray(size) { index ->
            val angle = 2.0 * Math.PI * index / (size - 1).coerceAtLeast(1)
            0.5 * (1.0 - kotlin.math.cos(angle))
        }

        val magnitudes = FloatArray(size / 2)
        // Naive DFT implementation.
        for (k in magnitudes.indices) {
            var real = 0.0
            var imag = 0.0
            for (n in 0 until size) {
                val sampleValue = pcm[n].toDouble() * window[n]
                val angle = 2.0 * Math.PI * k * n / size.toDouble()
                real += kotlin.math.cos(angle) * sampleValue
                imag -= kotlin.math.sin(angle) * sampleValue
            }
            // Normalises by half the length and by int16 full scale, then converts to dB. The 1e-9
            // floor keeps log10 finite for silent bins before the result is clamped to
            // minDb..maxDb.
            val magnitude = sqrt((real * real) + (imag * imag)) / (size / 2.0) / 32768.0
            magnitudes[k] = (20.0 * log10(magnitude.coerceAtLeast(1e-9))).toFloat().coerceIn(minDb, maxDb)
        }

        val smoothed = if (previous != null && previous!!.size == magnitudes.size) {
            // Alpha is capped at 0.99 so new frames always count; with 0.85, each bin moves 15%
            // toward its new value.
            val alpha = smoothing.coerceIn(0.0, 0.99)
            FloatArray(magnitudes.size) { idx ->
                (previous!![idx] * alpha + magnitudes[idx] * (1.0 - alpha)).toFloat()
            }
        } else {
            magnitudes
        }
        previous = smoothed.copyOf()
        return FftDataPacket(smoothed, sampleRate, size)
    }

    private fun highestPowerOfTwo(value: Int): Int {
        var pow = 1
        while (pow * 2 <= value) pow *= 2
        return pow
    }
}
