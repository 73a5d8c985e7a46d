/*
 * Plays 16-bit PCM chunks through one lazily built streaming AudioTrack, with every track access
 * held under a ReentrantLock so play, stop and interrupt never overlap. play rebuilds the track
 * through recreateTrack when none exists, when it is not initialized, or when the rate or channel
 * mask changes, and then does a blocking write. stop releases the track and zeroes the remembered
 * format, so the next play builds a new one.
 */
package com.peltelin.webrtc

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Plays 16-bit PCM through [android.media.AudioTrack] using
 * [android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION].
 *
 * Recreates the underlying [AudioTrack] when sample rate or channel mask changes
 * between playout callbacks.
 */
class SpeakerPcmPlayer {

    private val lock = ReentrantLock()

    @Volatile
    private var track: AudioTrack? = null

    @Volatile
    private var lastSampleRate: Int = 0

    @Volatile
    private var lastChannelConfig: Int = 0

    fun play(pcm: ByteArray, sampleRate: Int, channels: Int) {
        if (pcm.isEmpty()) return
        lock.withLock {
            val channelConfig = channelConfigFor(channels)
            // For example, 16000 Hz mono followed by 48000 Hz stereo gives a mismatch on both rate
            // and mask and forces a rebuild. Matching chunks reuse the track.
            val needRecreate = track == null ||
                sampleRate != lastSampleRate ||
                channelConfig != lastChannelConfig ||
                track?.state != AudioTrack.STATE_INITIALIZED
            if (needRecreate) {
                recreateTrack(sampleRate, channelConfig)
            }
            val t = track ?: return
            val written = t.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
            // A negative result is an error code. Queued data is flushed and the track is kept.
            if (written < 0) {
                t.flush()
            } else if (t.playState != AudioTrack.PLAYSTATE_PLAYING) {
                t.play()
            }
        }
    }

    fun stop() {
        lock.withLock {
            track?.run {
                try {
                    stop()
                } catch (e: IllegalStateException) {
                }
                flush()
                release()
            }
            track = null
            lastSampleRate = 0
            lastChannelConfig = 0
        }
    }

    /**
     * Drops audio that is queued but not yet played, while keeping the track and its format, so
     * the next play reuses it without a rebuild.
     */
    fun interrupt() {
        lock.withLock {
            track?.flush()
        }
    }

    private fun recreateTrack(sampleRate: Int, channelConfig: Int) {
        track?.run {
            try {
                stop()
            } catch (e: IllegalStateException) {
            }
            flush()
            release()
        }
        // getMinBufferSize can return a negative error code, and coerceAtLeast then gives a floor
        // of sampleRate / 50 bytes. At 48000 Hz that is 960 bytes, which is 10 ms of mono 16-bit
        // audio, and it is doubled to 1920 below.
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(sampleRate / 50)

        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(channelConfig)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBuf * 2)
            .build()
        lastSampleRate = sampleRate
        lastChannelConfig = channelConfig
        track?.play()
    }

    /**
     * Only 0 or 1 maps to mono. Any count of 2 or more, for example 6, maps to stereo.
     */
    private fun channelConfigFor(channels: Int): Int =
        if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
}
