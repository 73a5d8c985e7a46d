// Stand-in for the android-opus-codec library's Opus class (JNI over libopus, Android-only): it hands
// on to Concentus, a real Opus codec in Java. PCM is 16-bit little-endian; inits return 0 on success.
package com.theeasiestway.opus

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

class Opus {
    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null
    private var decoderChannels = 1

    fun encoderInit(sampleRate: Constants.SampleRate, channels: Constants.Channels, application: Constants.Application): Int =
        runCatching {
            // The application argument is ignored and the encoder is always VOIP, whereas the
            // library passes it on to libopus.
            encoder = OpusEncoder(sampleRate.v, channels.v, OpusApplication.OPUS_APPLICATION_VOIP)
        }.fold({ 0 }, { -1 })

    fun encoderSetBitrate(bitrate: Constants.Bitrate): Int = encoder?.let { it.setBitrate(bitrate.v); 0 } ?: -1

    fun encoderSetComplexity(complexity: Constants.Complexity): Int = encoder?.let { it.setComplexity(complexity.v); 0 } ?: -1

    fun encode(pcm: ByteArray, frameSize: Constants.FrameSize): ByteArray? {
        val enc = encoder ?: return null
        return runCatching {
            val out = ByteArray(4000)
            val len = enc.encode(pcm, 0, frameSize.v, out, 0, out.size)
            out.copyOf(len)
        }.getOrNull()
    }

    fun encoderRelease() {
        encoder = null
    }

    fun decoderInit(sampleRate: Constants.SampleRate, channels: Constants.Channels): Int =
        runCatching {
            decoder = OpusDecoder(sampleRate.v, channels.v)
            decoderChannels = channels.v
        }.fold({ 0 }, { -1 })

    /** [frameSize] is the most samples per channel the packet may hold; [fec] 1 asks for in-band FEC. */
    fun decode(data: ByteArray, frameSize: Constants.FrameSize, fec: Int): ByteArray? {
        val dec = decoder ?: return null
        return runCatching {
            val out = ByteArray(frameSize.v * decoderChannels * 2)
            val samples = dec.decode(data, 0, data.size, out, 0, frameSize.v, fec == 1)
            out.copyOf(samples * decoderChannels * 2)
        }.getOrNull()
    }

    fun decoderRelease() {
        decoder = null
    }
}
