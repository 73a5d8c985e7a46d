/*
 * One spectrum frame: per-bin dB values, plus the sample rate and FFT size that give each bin's
 * frequency.
 */
package com.peltelin.small_websocket

data class FftDataPacket(
    val data: FloatArray,
    val sampleRate: Int,
    val fftSize: Int
)
