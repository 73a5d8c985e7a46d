/*
 * Decodes Opus packets to PCM bytes through one native decoder that is set up on first use and
 * rebuilt whenever the requested sample rate or channel count changes. decode holds lock across
 * the setup check and the decode call, and close takes the same lock, so a release cannot land in
 * the middle of a decode. Unsupported rates fall back to 48000 and any channel count other than 2
 * becomes mono. Empty input, a failed init, a null result or a thrown exception all give an empty
 * array instead of an error.
 */
package com.peltelin.webrtc

import android.util.Log
import com.theeasiestway.opus.Constants
import com.theeasiestway.opus.Opus

/**
 * Thin wrapper around the native Opus decoder used to translate BLE packets into PCM frames.
 */
class BleOpusDecoder {
    private val opus = Opus()
    private val lock = Any()

    @Volatile
    private var initialized = false

    @Volatile
    private var currentSampleRate = DEFAULT_SAMPLE_RATE

    @Volatile
    private var currentChannels = DEFAULT_CHANNELS

    fun decode(opusData: ByteArray, frameSamples: Int, sampleRate: Int, channels: Int): ByteArray {
        if (opusData.isEmpty()) return ByteArray(0)

        synchronized(lock) {
            if (!ensureDecoder(sampleRate, channels)) return ByteArray(0)

            val frameSize = frameSizeForSamples(frameSamples)
            return try {
                opus.decode(opusData, frameSize, 0) ?: ByteArray(0)
            } catch (t: Exception) {
                Log.e(TAG, "Opus decode failed: ${t.message}", t)
                ByteArray(0)
            }
        }
    }

    fun close() {
        synchronized(lock) {
            runCatching { opus.decoderRelease() }
            initialized = false
        }
    }

    /**
     * Compares normalised values, so asking for 44100 Hz after 48000 Hz reuses the decoder, since
     * both map to 48000. The old decoder is released before each re-init. The new values are
     * stored even when init fails, but initialized stays false, so the next call tries again.
     */
    private fun ensureDecoder(sampleRate: Int, channels: Int): Boolean {
        val sr = sampleRateConstantValue(sampleRate)
        val ch = if (channels == 2) 2 else 1

        if (initialized && sr == currentSampleRate && ch == currentChannels) {
            return true
        }

        runCatching { opus.decoderRelease() }
        val ret = opus.decoderInit(sampleRateConstant(sr), channelConstant(ch))
        initialized = ret == 0
        currentSampleRate = sr
        currentChannels = ch
        if (!initialized) {
            Log.e(TAG, "Failed to initialise Opus decoder (code=$ret, sampleRate=$sr, channels=$ch)")
        }
        return initialized
    }

    private fun sampleRateConstant(sampleRate: Int): Constants.SampleRate = when (sampleRate) {
        8000 -> Constants.SampleRate._8000()
        12000 -> Constants.SampleRate._12000()
        16000 -> Constants.SampleRate._16000()
        24000 -> Constants.SampleRate._24000()
        48000 -> Constants.SampleRate._48000()
        else -> Constants.SampleRate._48000()
    }

    private fun channelConstant(channels: Int): Constants.Channels = when (channels) {
        2 -> Constants.Channels.stereo()
        else -> Constants.Channels.mono()
    }

    /**
     * Uses the library constant when fromValue accepts this sample count, and falls back to a
     * custom size when it throws.
     */
    private fun frameSizeForSamples(samples: Int): Constants.FrameSize = try {
        Constants.FrameSize.fromValue(samples)
    } catch (_: Exception) {
        Constants.FrameSize._custom(samples)
    }

    private fun sampleRateConstantValue(sampleRate: Int): Int = when (sampleRate) {
        8000, 12000, 16000, 24000, 48000 -> sampleRate
        else -> DEFAULT_SAMPLE_RATE
    }

    companion object {
        private const val TAG = "BleOpusDecoder"
        private const val DEFAULT_SAMPLE_RATE = 48000
        private const val DEFAULT_CHANNELS = 1
    }
}
