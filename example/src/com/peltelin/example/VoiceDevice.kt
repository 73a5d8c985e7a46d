package com.peltelin.example

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import com.peltelin.stubs.CozeServer
import com.peltelin.stubs.WsAgentServer
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's side of the voice transports: the agent stand-ins on loopback (their addresses go
 * into the host's vars), a microphone that plays a WAV file paced in real time, and a speaker that
 * writes what the AudioTracks play to WAV files, one per sample rate.
 */
object VoiceDevice {

    /** Starts all of it; `mic.wav` in [dir] is generated when missing. Closing stops it. */
    fun start(vars: MutableMap<String, String>, dir: File = File("target/example")): Closeable {
        dir.mkdirs()
        val ws = WsAgentServer().start()
        val coze = CozeServer().start()
        vars["WS_AGENT_URL"] = ws.wsUrl
        vars["WS_CONNECT_URL"] = ws.connectUrl
        vars["COZE_URL"] = coze.baseUrl
        val mic = File(dir, "mic.wav")
        // Generated only when missing, so a mic.wav already placed there is used as is.
        if (!mic.exists()) writeWav(mic, 16_000, tone(16_000))
        useMicrophone(mic)
        val speaker = Speaker(dir)
        ShadowAudioTrack.addAudioDataListener(speaker)
        return Closeable {
            // The speaker stops receiving audio before its files close.
            ShadowAudioTrack.removeAudioDataListener(speaker)
            ShadowAudioRecord.clearSource()
            speaker.close()
            ws.close()
            coze.close()
        }
    }

    /** Every AudioRecord from now on reads [wav] (PCM16, first channel) at its own rate, then silence. */
    fun useMicrophone(wav: File) {
        val (rate, samples) = readWav(wav)
        // Robolectric asks the provider on every read, so each recorder keeps its one source
        val sources = WeakHashMap<AudioRecord, PacedSource>()
        // Locked, so two reads can't create two sources for one recorder.
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources.getOrPut(record) { PacedSource(record, samples, rate) } }
        }
    }

    /** Returns the sample rate and the first channel's samples of a PCM16 WAV file. */
    fun readWav(file: File): Pair<Int, ShortArray> {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var rate = 0
        var channels = 1
        var pos = 12
        while (pos + 8 <= bytes.limit()) {
            val id = String(ByteArray(4) { bytes.get(pos + it) })
            // Clamped to the bytes left, so a truncated file yields the data present.
            val size = minOf(bytes.getInt(pos + 4), bytes.limit() - pos - 8)
            if (id == "fmt ") {
                // The fmt body starts at pos + 8: channels at +2, rate at +4.
                channels = bytes.getShort(pos + 10).toInt()
                rate = bytes.getInt(pos + 12)
            } else if (id == "data") {
                // Only the first channel is kept; stereo steps 4 bytes per frame.
                return rate to ShortArray(size / 2 / channels) { bytes.getShort(pos + 8 + it * 2 * channels) }
            }
            // Odd-sized chunks carry a pad byte.
            pos += 8 + size + (size and 1)
        }
        error("no data chunk in $file")
    }

    private fun writeWav(file: File, rate: Int, samples: ShortArray) {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { data.putShort(it) }
        file.writeBytes(wavHeader(rate, 1, data.capacity()) + data.array())
    }

    /** 0.8 s of a 440 Hz tone, then 0.4 s of silence. */
    private fun tone(rate: Int) = ShortArray(rate * 6 / 5) { i ->
        if (i < rate * 4 / 5) (8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort() else 0
    }

    private fun wavHeader(rate: Int, channels: Int, dataBytes: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(rate); putInt(rate * channels * 2); putShort((channels * 2).toShort()); putShort(16)
            put("data".toByteArray()); putInt(dataBytes)
        }.array()

    /** Gives the file's samples (nearest sample at the recorder's rate), each read taking as long as its audio lasts. */
    private class PacedSource(record: AudioRecord, private val samples: ShortArray, private val fileRate: Int) :
        ShadowAudioRecord.AudioRecordSource {
        private val rate = record.sampleRate
        private var startNanos = 0L
        private var position = 0L

        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            val count = size / 2
            for (i in 0 until count) {
                val s = sampleAt(position + i).toInt()
                // Little-endian: low byte first.
                buffer[offset + 2 * i] = s.toByte()
                buffer[offset + 2 * i + 1] = (s shr 8).toByte()
            }
            pace(count)
            // An odd size leaves its last byte unfilled.
            return count * 2
        }

        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            for (i in 0 until size) buffer[offset + i] = sampleAt(position + i)
            pace(size)
            return size
        }

        // The index scales by fileRate/rate: a 16 kHz file read at 48 kHz repeats each sample
        // three times. Past the end the sample is 0.
        private fun sampleAt(index: Long): Short = samples.getOrElse((index * fileRate / rate).toInt()) { 0 }

        private fun pace(count: Int) {
            // The clock starts at the first read.
            if (startNanos == 0L) startNanos = System.nanoTime()
            position += count
            // Sleeps until the audio read so far is due: at 16 kHz, 1600 samples in total are due
            // 100 ms after the start.
            val waitMs = (startNanos + position * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000
            if (waitMs > 0) Thread.sleep(waitMs)
        }
    }

    /** Appends what each AudioTrack plays to `speaker-<rate>hz.wav`, keeping the header's sizes current. */
    private class Speaker(private val dir: File) : ShadowAudioTrack.OnAudioDataWrittenListener, Closeable {
        private val files = mutableMapOf<Int, RandomAccessFile>()

        /**
         * Synchronized, so the seek and write pairs of two tracks don't interleave.
         */
        @Synchronized
        override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
            val rate = format.sampleRate
            val channels = format.channelCount
            val file = files.getOrPut(rate) {
                // Truncated on first use, so a file from an earlier run is replaced.
                RandomAccessFile(File(dir, "speaker-${rate}hz.wav"), "rw").apply { setLength(0); write(wavHeader(rate, channels, 0)) }
            }
            file.seek(file.length())
            file.write(data)
            file.seek(0)
            // The header is rewritten after each write, with data size = length − 44.
            file.write(wavHeader(rate, channels, (file.length() - 44).toInt()))
        }

        @Synchronized
        override fun close() {
            files.values.forEach { it.close() }
            files.clear()
        }
    }
}
