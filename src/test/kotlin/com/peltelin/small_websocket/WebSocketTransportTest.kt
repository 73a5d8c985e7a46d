/*
 * Runs the websocket transport against VoiceDevice's local servers and unit-tests its RTVI frame
 * serializer and Opus egress scheduler. The servers are reached either through a connect endpoint
 * (WS_CONNECT_URL) or a direct agent socket (WS_AGENT_URL). setUp registers the websocket factory
 * and builds the transport by name with a RecordingListener; tearDown releases the transport
 * before stopping the servers. Audio goes up from the system microphone, or with audioSource ble
 * only from frames passed to submitExternalAudio. Returned audio is read back from the temporary
 * folder with played(), and tone() supplies the PCM for every audio test.
 */
package com.peltelin.small_websocket

import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.AudioFrameFormat
import com.peltelin.agent_transport.RecordingListener
import com.peltelin.agent_transport.TransportRegistry
import com.peltelin.agent_transport.await
import com.peltelin.agent_transport.loud
import com.peltelin.agent_transport.played
import com.peltelin.agent_transport.settle
import com.peltelin.example.VoiceDevice
import java.io.Closeable
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebSocketTransportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val vars = mutableMapOf<String, String>()
    private val listener = RecordingListener()
    private lateinit var device: Closeable
    private lateinit var transport: AgentTransport

    @Before
    fun setUp() {
        device = VoiceDevice.start(vars, tmp.root)
        TransportBootstrap.ensureRegistered()
        transport = TransportRegistry.create(RuntimeEnvironment.getApplication(), "websocket")
        transport.setListener(listener)
    }

    @After
    fun tearDown() {
        transport.release()
        device.close()
    }

    @Test
    fun sessionThroughTheConnectEndpointEchoesTextAndMicAudio() {
        // roleId and targetLanguage come from initialize, the token and user id from updateAuth,
        // and only the endpoint URL from connect. The session counts as up once onConnected has
        // fired and a bot-ready event has arrived.
        transport.initialize(mapOf("roleId" to "r1", "targetLanguage" to "en"))
        transport.updateAuth("tok", "u1")
        assertTrue(transport.connect(mapOf("apiUrl" to vars["WS_CONNECT_URL"])))
        await { listener.connected.get() == 1 && listener.all("bot-ready").isNotEmpty() }

        // An RTVI send-text message. The server echoes its content both as a bot transcription and
        // as LLM text, each read from the event's data.text.
        transport.sendMessage(JSONObject().put("label", "rtvi-ai").put("type", "send-text")
            .put("data", JSONObject().put("content", "hello")).toString())
        await { listener.all("bot-llm-text").isNotEmpty() }
        assertEquals("hello", listener.all("bot-transcription").single().getJSONObject("data").getString("text"))
        assertEquals("hello", listener.all("bot-llm-text").single().getJSONObject("data").getString("text"))

        // The microphone's tone goes up as Opus, comes back and is played
        await { played(tmp.root, 16_000).loud() && listener.fft.containsAll(listOf("input", "output")) }

        transport.disconnect()
        await { listener.disconnects.isNotEmpty() }
        settle(300)
        assertEquals(listOf("client-disconnect"), listener.disconnects)
        assertTrue(listener.errors.isEmpty())
    }

    @Test
    fun externalPcmAndBleOpusGoUpAsOneFrameEachCountedOnce() {
        transport.updateAuth("tok", null)
        assertTrue(transport.connect(mapOf("wsUrl" to vars["WS_AGENT_URL"], "audioSource" to "ble")))
        await { listener.connected.get() == 1 }

        // The PCM frame holds 3 × 960 samples, which is 180 ms at 16 kHz, or three 60 ms frames.
        // Adding one 60 ms Opus frame makes four, so 4 × 960 samples must come back and the
        // metrics must total 4 encoded and 4 decoded.
        transport.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.PCM_LINEAR16, tone(3 * 960), 16_000, 1, 180))
        // Encoded here from 960 tone samples so the BLE frame carries a valid Opus packet.
        val opus = OpusCodec().encode(tone(960), 960, 16_000, 1)
        transport.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.OPUS_BLE, opus, 16_000, 1, 60))
        // Four 60 ms frames come back and are played, and nothing from the (unused) system mic
        await { played(tmp.root, 16_000).size == 4 * 960 }

        transport.disconnect()
        await { listener.all("metrics").isNotEmpty() }
        // Metrics may be split over several events, so the counts are summed.
        val metrics = listener.all("metrics").map { it.getJSONObject("data") }
        assertEquals(4, metrics.sumOf { it.getInt("encoded") })
        assertEquals(4, metrics.sumOf { it.getInt("decoded") })
    }

    @Test
    fun botAudioAfterAPlayerThatCouldNotStartIsPlayedByANewOne() {
        transport.updateAuth("tok", null)
        assertTrue(transport.connect(mapOf("wsUrl" to vars["WS_AGENT_URL"], "audioSource" to "ble")))
        await { listener.connected.get() == 1 }

        // The first track refuses to play, so the first player's worker ends
        ShadowAudioTrack.enableIllegalStateOnPlay(true)
        transport.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.PCM_LINEAR16, tone(960), 16_000, 1, 60))
        // Waits for the AudioOut log entry carrying the IllegalStateException before the shadow is
        // allowed to play again, so the first worker has already failed.
        await { ShadowLog.getLogsForTag("AudioOut").any { it.throwable is IllegalStateException } }
        ShadowAudioTrack.enableIllegalStateOnPlay(false)

        // The next bot audio starts a new worker, which plays both frames
        transport.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.PCM_LINEAR16, tone(960), 16_000, 1, 60))
        await { played(tmp.root, 16_000).size == 2 * 960 }
    }

    @Test
    fun connectWithoutUrlOrTokenFailsWithOnError() {
        // connect returns true even without a URL; the failure arrives later as one disconnect and
        // one onError.
        assertTrue(transport.connect(emptyMap()))
        await { listener.disconnects.size == 1 }
        assertEquals(listOf("Unable to resolve websocket url"), listener.errors)

        assertTrue(transport.connect(mapOf("apiUrl" to vars["WS_CONNECT_URL"])))
        await { listener.disconnects.size == 2 }
        assertEquals("Missing authentication token", listener.errors[1])

        // The agent server itself turns away a websocket without a token
        assertTrue(transport.connect(mapOf("wsUrl" to vars["WS_AGENT_URL"])))
        await { listener.disconnects.size == 3 }
        // The first two failures report client-error, and the server's refusal reports
        // websocket-failure. Each produces its own error, and no attempt ever connects.
        assertEquals(listOf("client-error", "client-error", "websocket-failure"), listener.disconnects)
        assertEquals(3, listener.errors.size)
        assertEquals(0, listener.connected.get())
    }

    @Test
    fun serializerRoundTripsFramesAndDefaultsUnsetAudioFields() {
        val serializer = RtviFrameSerializer()
        fun read(bytes: ByteArray) = serializer.deserialize(bytes)

        // The name given when serializing audio survives the round trip, along with the payload,
        // sample rate and channel count.
        val audio = read(serializer.serializeAudioFrame(OpusFrame(byteArrayOf(1, 2, 3), 24_000, 2, 60), name = "ble"))
            as RtviFrameSerializer.IncomingFrame.Audio
        assertArrayEquals(byteArrayOf(1, 2, 3), audio.frame.payload)
        assertEquals(listOf(24_000, 2), listOf(audio.frame.sampleRate, audio.frame.channels))
        assertEquals("ble", audio.name)

        // A sender that leaves sample_rate and num_channels unset gets 16 kHz mono
        val unset = read(serializer.serializeAudioFrame(OpusFrame(byteArrayOf(1), 0, 0, 60)))
            as RtviFrameSerializer.IncomingFrame.Audio
        assertEquals(listOf(16_000, 1), listOf(unset.frame.sampleRate, unset.frame.channels))

        // Text keeps its id. The third field comes back null when serializeText is given none.
        assertEquals(RtviFrameSerializer.IncomingFrame.Text("hi", 7L, null), read(serializer.serializeText("hi", id = 7L)))
        assertEquals(
            RtviFrameSerializer.IncomingFrame.Transcription("hi", "bot", "t1", null, "x"),
            read(serializer.serializeTranscription("hi", "bot", "t1", name = "x")),
        )
        assertEquals(RtviFrameSerializer.IncomingFrame.Message("{\"a\":1}"), read(serializer.serializeMessage("{\"a\":1}")))
    }

    @Test
    fun schedulerCutsPcmIntoSixtyMillisecondOpusFrames() {
        val codec = OpusCodec()
        // 16 kHz mono with 60 ms frames means 960 samples, or 1920 bytes, per frame. The metrics
        // callback is ignored here.
        val scheduler = OpusEgressScheduler(16_000, 1, 60, codec, OpusMetricsCollector { })
        val pcm = tone(2 * 960 + 250)

        // 1000 bytes are 500 samples, short of one frame, so nothing is emitted and the bytes are
        // held.
        assertTrue(scheduler.enqueue(pcm.copyOfRange(0, 1000)).isEmpty())
        // The remaining 3340 bytes bring the buffer to 4340, enough for two 1920-byte frames with
        // 500 bytes left over.
        val frames = scheduler.enqueue(pcm.copyOfRange(1000, pcm.size))
        assertEquals(2, frames.size)
        frames.forEach {
            assertEquals(listOf(16_000, 1, 60), listOf(it.sampleRate, it.channels, it.frameDurationMs))
            assertFalse(it.isSilence())
            // Each payload decodes back to exactly 960 samples, 1920 bytes.
            assertEquals(1920, codec.decode(it.payload, 960, 16_000, 1).size)
        }

        // reset discards the 500 leftover bytes, so 1920 zero bytes form exactly one frame, and
        // that frame is flagged as silence.
        scheduler.reset()
        assertTrue(scheduler.enqueue(ByteArray(1920)).single().isSilence())
    }

    /** [samples] of a 440 Hz tone at 16 kHz, PCM16LE. */
    private fun tone(samples: Int) = ByteArray(samples * 2).also { bytes ->
        for (i in 0 until samples) {
            // Peak 8000 keeps every sample well inside the 16-bit range. The low byte is stored
            // first, then the high byte.
            val s = (8000 * sin(2 * PI * 440 * i / 16_000)).toInt()
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
        }
    }
}
