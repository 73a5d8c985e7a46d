/*
 * Wraps one Opus encoder and decoder pair behind a single lock, so encode, decode and close calls
 * from different threads run one at a time. Before working, each encode or decode call runs
 * ensureCodec. It rebuilds both halves whenever they are not ready or the requested format differs
 * from the last one, so alternating formats cause a release and reinit on every switch.
 * Unsupported sample rates fall back to 16 kHz and unsupported channel counts fall back to mono.
 * Failures are logged and returned as an empty array rather than thrown. After close, the next
 * call reinitializes both halves.
 */
package com.peltelin.small_websocket

import android.util.Log
import com.theeasiestway.opus.Constants
import com.theeasiestway.opus.Opus

class OpusCodec {
    private val opus = Opus()
    private val lock = Any()
    /**
     * All reads and writes of these flags happen while holding lock, inside ensureCodec or close.
     */
    @Volatile private var encoderReady: Boolean = false
    @Volatile private var decoderReady: Boolean = false
    /**
     * Normalized format from the last init attempt; ensureCodec compares against it to decide
     * whether to rebuild.
     */
    @Volatile private var currentSampleRate: Int = DEFAULT_SAMPLE_RATE
    @Volatile private var currentChannels: Int = DEFAULT_CHANNELS

    fun encode(pcm: ByteArray, frameSamples: Int, sampleRate: Int, channels: Int): ByteArray {
        // Empty input returns before taking the lock, so it never triggers a codec init.
        if (pcm.isEmpty()) return ByteArray(0)
        return synchronized(lock) {
            if (!ensureCodec(sampleRate, channels)) {
                return@synchronized ByteArray(0)
            }
            // Callers pass samples as sampleRate * ms / 1000, e.g. 320 for 20 ms at 16 kHz.
            val frameSize = frameSizeForSamples(frameSamples)
            try {
                // A null result becomes an empty array, the same value used for an exception, so
                // callers cannot tell the two apart.
                opus.encode(pcm, frameSize) ?: ByteArray(0)
            } catch (t: Exception) {
                Log.e(TAG, "Opus encode failed: ${t.message}", t)
                ByteArray(0)
            }
        }
    }

    fun decode(opusData: ByteArray, frameSamples: Int, sampleRate: Int, channels: Int): ByteArray {
        if (opusData.isEmpty()) return ByteArray(0)
        return synchronized(lock) {
            if (!ensureCodec(sampleRate, channels)) {
                return@synchronized ByteArray(0)
            }
            val frameSize = frameSizeForSamples(frameSamples)
            try {
                // Follows the same empty-array convention as encode for both null and exceptions.
                opus.decode(opusData, frameSize, 0) ?: ByteArray(0)
            } catch (t: Exception) {
                Log.e(TAG, "Opus decode failed: ${t.message}", t)
                ByteArray(0)
            }
        }
    }

    fun close() {
        synchronized(lock) {
            runCatching { opus.encoderRelease() }
            runCatching { opus.decoderRelease() }
            encoderReady = false
            decoderReady = false
        }
    }

    private fun ensureCodec(sampleRate: Int, channels: Int): Boolean {
        val safeSampleRate = normalizeSampleRate(sampleRate)
        val safeChannels = normalizeChannels(channels)
        // Fast path. The comparison uses normalized values, so a request for 44100 after 16000
        // maps to 16000 and does not rebuild.
        if (encoderReady && decoderReady && safeSampleRate == currentSampleRate && safeChannels == currentChannels) {
            return true
        }
        // Both halves are released even when only the format changed; runCatching swallows any
        // release error.
        runCatching { opus.encoderRelease() }
        runCatching { opus.decoderRelease() }

        val sampleRateEnum = sampleRateConstant(safeSampleRate)
        val channelsEnum = channelConstant(safeChannels)

        val encoderInit = opus.encoderInit(
            sampleRateEnum,
            channelsEnum,
            Constants.Application.voip()
        )
        val bitrate = Constants.Bitrate.instance(DEFAULT_BITRATE)
        val bitrateCode = opus.encoderSetBitrate(bitrate)
        val complexity = Constants.Complexity.instance(DEFAULT_COMPLEXITY)
        val complexityCode = opus.encoderSetComplexity(complexity)
        val decoderInit = opus.decoderInit(sampleRateEnum, channelsEnum)

        // The encoder counts as ready only if init and both setters return 0.
        encoderReady = encoderInit == 0 && bitrateCode == 0 && complexityCode == 0
        decoderReady = decoderInit == 0
        // The format is recorded even on failure, but the ready flags stay false, so the next call
        // still retries the init.
        currentSampleRate = safeSampleRate
        currentChannels = safeChannels

        if (!encoderReady || !decoderReady) {
            Log.e(
                TAG,
                "Failed to init Opus codec encoderReady=$encoderReady decoderReady=$decoderReady " +
                    "(codes enc=$encoderInit bitrate=$bitrateCode complexity=$complexityCode dec=$decoderInit)"
            )
        }
        return encoderReady && decoderReady
    }

    private fun normalizeSampleRate(value: Int): Int {
        return when (value) {
            // Only these rates pass through; e.g. 44100 becomes 16000.
            8000, 12000, 16000, 24000, 48000 -> value
            else -> DEFAULT_SAMPLE_RATE
        }
    }

    private fun normalizeChannels(value: Int): Int {
        return when (value) {
            1 -> 1
            2 -> 2
            else -> DEFAULT_CHANNELS
        }
    }

    private fun sampleRateConstant(sampleRate: Int): Constants.SampleRate {
        // The input is already normalized, so the else branch covers 16000.
        return when (sampleRate) {
            8000 -> Constants.SampleRate._8000()
            12000 -> Constants.SampleRate._12000()
            24000 -> Constants.SampleRate._24000()
            48000 -> Constants.SampleRate._48000()
            else -> Constants.SampleRate._16000()
        }
    }

    private fun channelConstant(channels: Int): Constants.Channels {
        return if (channels == 2) {
            Constants.Channels.stereo()
        } else {
            Constants.Channels.mono()
        }
    }

    private fun frameSizeForSamples(samples: Int): Constants.FrameSize {
        return try {
            // Uses the named frame size when fromValue accepts the count and falls back to a
            // custom size when it throws.
            Constants.FrameSize.fromValue(samples)
        } catch (e: Exception) {
            Constants.FrameSize._custom(samples)
        }
    }

    companion object {
        private const val TAG = "OpusCodec"
        private const val DEFAULT_SAMPLE_RATE = 16_000
        private const val DEFAULT_CHANNELS = 1
        private const val DEFAULT_BITRATE = 24_000
        private const val DEFAULT_COMPLEXITY = 5
    }
}
