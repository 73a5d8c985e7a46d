/*
 * Runs the webrtc transport end to end against a local WebRtcAgentServer that accepts only
 * token-1. Robolectric's AudioRecord shadow feeds a 440 Hz tone as the microphone, and an
 * AudioTrack listener collects everything played into played. setUp wires these up, attaches the
 * host's plugins and creates the transport by name. It records connects, disconnects, messages and
 * errors as strings in events, and FFT directions in fftTypes; tearDown undoes each step. The
 * tests cover a full session, candidate retry through a refusing proxy, the microphone wake lock,
 * BLE Opus input, argument and auth failures, and the SDP and candidate filters called directly on
 * WebRTCTransportAndroid.
 */
package com.peltelin.webrtc

import android.media.AudioRecord
import com.peltelin.agent_transport.AgentAudioFrame
import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.AudioFrameFormat
import com.peltelin.agent_transport.FftDataPacket
import com.peltelin.agent_transport.TransportRegistry
import com.peltelin.example.ExampleHost
import com.peltelin.stubs.WebRtcAgentServer
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.IceCandidate
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class WebRtcTransportTest {
    private val host = ExampleHost(out = {})
    private val server = WebRtcAgentServer(acceptedToken = "token-1")
    private val events = CopyOnWriteArrayList<String>()
    private val fftTypes = CopyOnWriteArrayList<String>()
    /**
     * Filled from the audio side by speaker and read by playedPeak and the checks, so every access
     * locks on it.
     */
    private val played = ByteArrayOutputStream()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }
    private lateinit var transport: AgentTransport

    @Before
    fun setUp() {
        // The microphone hears a 440 Hz tone, delivered at the pace a real one would.
        var sample = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Paces reads like a 48 kHz mono 16-bit microphone: 96 bytes per millisecond, so a
                // 1920-byte read sleeps 20 ms.
                Thread.sleep(sizeInBytes / 96L)
                val out = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
                // sample keeps counting across reads so the tone stays continuous. An odd byte
                // count is rounded down to whole samples in the returned length.
                repeat(sizeInBytes / 2) { out.putShort(tone(sample++)) }
                return sizeInBytes / 2 * 2
            }
        } }
        ShadowAudioTrack.addAudioDataListener(speaker)
        host.attachAll()
        transport = TransportRegistry.create(host.app, "webrtc")
        transport.setListener(object : AgentTransport.Listener {
            override fun onConnected() { events += "connected" }
            override fun onDisconnected(reason: String?) { events += "disconnected" }
            override fun onMessage(json: String) { events += json }
            override fun onMetrics(payload: Map<String, Any?>) {}
            override fun onFftData(type: String, packet: FftDataPacket) { fftTypes += type }
            override fun onError(message: String, cause: Throwable?) { events += "error: $message" }
        })
        // roleId comes from initialize. connect can pass its own roleId, which replaces this one,
        // as the empty one in connectNeedsApiUrlRoleAndToken shows.
        transport.initialize(mapOf("roleId" to "role-1"))
    }

    @After
    fun tearDown() {
        transport.release()
        host.detachAll()
        server.close()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        ShadowAudioRecord.clearSource()
    }

    private fun tone(n: Int) = (sin(2 * PI * 440 * n / 48000) * 8000).toInt().toShort()

    /**
     * Returns the largest absolute 16-bit sample played so far, or 0 before any audio. The tone
     * peaks at 8000, so a value above 7000 means it came back nearly intact.
     */
    private fun playedPeak(): Int {
        val pcm = ByteBuffer.wrap(synchronized(played) { played.toByteArray() }).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return (0 until pcm.limit()).maxOfOrNull { abs(pcm[it].toInt()) } ?: 0
    }

    /**
     * Runs the host in 20 ms steps instead of sleeping, so posted work executes. It fails after 15
     * s with the events seen in its message.
     */
    private fun await(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < deadline) host.runFor(20)
        assertTrue("events: $events", check())
    }

    @Test
    fun sessionCarriesTextAndAudioBothWays() {
        assertTrue(transport.connect(mapOf("apiUrl" to "${server.url}/", "authToken" to "token-1", "userId" to "u-1")))
        await { "connected" in events && events.any { "bot-ready" in it } }

        transport.sendMessage("""{"label":"rtvi-ai","type":"send-text","data":{"content":"hello there"}}""")
        await { events.any { "bot-llm-text" in it && "hello there" in it } }
        assertTrue(events.any { "bot-transcription" in it && "hello there" in it })

        // The tone went up, came back as the bot's audio and was played; spectra of both directions.
        await { synchronized(played) { played.size() } >= 48_000 && "input" in fftTypes && "output" in fftTypes }
        assertTrue(playedPeak() > 7000)

        val session = server.sessions.values.single()
        val requestData = session.offer.getJSONObject("request_data")
        // The offer's request_data carries the role from initialize and the user id from connect.
        assertEquals(listOf("role-1", "u-1"), listOf(requestData.getString("role_id"), requestData.getString("user_id")))
        // Only the public candidate is trickled; the loopback host candidate stays private.
        await { session.candidates.isNotEmpty() }
        assertEquals(listOf("203.0.113.7"), session.candidates.map { it.split(" ")[4] })

        transport.disconnect()
        host.runFor(300)
        // Exactly one disconnected event, even after 300 ms of further running.
        assertEquals(1, events.count { it == "disconnected" })
    }

    @Test
    fun candidatesRefusedOnceAreSentAgain() {
        // A proxy in front of the agent refuses the first candidate PATCH, as a briefly overloaded server would.
        val refused = AtomicBoolean(false)
        val client = OkHttpClient()
        MockWebServer().use { proxy ->
            proxy.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // compareAndSet lets only the first PATCH be refused with 503. Every later
                    // request, including a repeated PATCH, is forwarded.
                    if (request.method == "PATCH" && refused.compareAndSet(false, true)) return MockResponse().setResponseCode(503)
                    // GET is forwarded without a body because OkHttp rejects a request body on
                    // GET.
                    val body = if (request.method == "GET") null else request.body.readByteArray().toRequestBody("application/json".toMediaType())
                    val forward = Request.Builder().url("${server.url}${request.path}").method(request.method!!, body)
                        .header("Authorization", request.getHeader("Authorization").orEmpty()).build()
                    // The agent's status and body are relayed unchanged, so the only failure the
                    // transport sees is the one 503.
                    return client.newCall(forward).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
                }
            }
            assertTrue(transport.connect(mapOf("apiUrl" to proxy.url("/").toString(), "authToken" to "token-1")))
            // Passes only when the refusal happened and a candidate still reached the session
            // afterwards.
            await { refused.get() && server.sessions.values.singleOrNull()?.candidates?.isNotEmpty() == true }
        }
    }

    @Test
    fun micAndItsWakeLockRunOnlyInASession() {
        // Treated as capture running: the latest wake lock exists and is held.
        fun micAwake() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
        // Outside a session a mute toggle starts no capture.
        transport.setMicMuted(false)
        host.runFor(100)
        assertFalse(micAwake())

        // The microphone fails by itself during the session; disconnect still releases the wake lock.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                AudioRecord.ERROR_INVALID_OPERATION
        } }
        // Every microphone read now returns ERROR_INVALID_OPERATION, yet the wake lock is held
        // from connect until disconnect.
        assertTrue(transport.connect(mapOf("apiUrl" to server.url, "authToken" to "token-1")))
        await { "connected" in events }
        assertTrue(micAwake())
        host.runFor(100)
        transport.disconnect()
        assertFalse(micAwake())

        // Nor after it, once initialized again.
        transport.initialize(mapOf("roleId" to "role-1"))
        // Toggling mute after a fresh initialize, with no connect, takes no wake lock.
        transport.setMicMuted(true)
        host.runFor(100)
        assertFalse(micAwake())
    }

    @Test
    fun bleOpusFramesGoUpAndComeBack() {
        assertTrue(transport.connect(mapOf("apiUrl" to server.url, "authToken" to "token-1", "audioSource" to "ble")))
        await { events.any { "bot-ready" in it } }
        // Encodes 25 frames of 960 samples, each 20 ms at 48 kHz and 500 ms in all, continuing the
        // tone from frame to frame.
        val encoder = OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        repeat(25) { frame ->
            val pcm = ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(960) { putShort(tone(frame * 960 + it)) } }
            // encode fills a 1000-byte buffer and returns the packet length, to which the copy is
            // trimmed.
            val packet = ByteArray(1000).let { it.copyOf(encoder.encode(pcm.array(), 0, 960, it, 0, it.size)) }
            transport.submitExternalAudio(AgentAudioFrame(AudioFrameFormat.OPUS_BLE, packet, 48000, 1, 20))
            // Spaces the frames at their 20 ms duration.
            host.runFor(20)
        }
        // The returned audio must peak above 4000, half the tone's 8000.
        await { playedPeak() > 4000 }
    }

    @Test
    fun connectNeedsApiUrlRoleAndToken() {
        // Each call fails at once with false and one error, in the order of the checks: missing
        // apiUrl, empty roleId, missing authToken. No request reaches the server.
        assertFalse(transport.connect(mapOf("authToken" to "token-1")))
        assertFalse(transport.connect(mapOf("apiUrl" to server.url, "roleId" to "", "authToken" to "token-1")))
        assertFalse(transport.connect(mapOf("apiUrl" to server.url)))
        host.runFor(50)
        assertEquals(listOf("error: apiUrl is required", "error: roleId is required", "error: authToken is required"), events)
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun refusedOfferGivesOnError() {
        // "expired" is not the server's accepted token, yet connect still returns true. The
        // refused offer surfaces later as the only event, an error carrying status 401.
        assertTrue(transport.connect(mapOf("apiUrl" to server.url, "authToken" to "expired")))
        await { events.any { it.startsWith("error:") } }
        assertTrue(events.single().startsWith("error: WebRTC connect failed: Offer failed: 401"))
    }

    @Test
    fun offerSdpRewriteForOpusAndTrickle() {
        val rtc = WebRTCTransportAndroid(host.app)
        // Calls the two private rewrites by reflection: modifySdpForOpus first, then
        // ensureTrickleIce on its output.
        fun rewrite(sdp: String) = listOf("modifySdpForOpus", "ensureTrickleIce").fold(sdp) { text, name ->
            WebRTCTransportAndroid::class.java.getDeclaredMethod(name, String::class.java)
                .apply { isAccessible = true }.invoke(rtc, text) as String
        }
        val opus = "a=fmtp:109 minptime=10;useinbandfec=1;maxaveragebitrate=16000;stereo=0;sprop-stereo=0;cbr=1"
        // The fmtp line for payload 109 is replaced by the fixed Opus parameters, and a trickle
        // option is inserted right after the t= line.
        assertEquals("v=0\r\nt=0 0\r\na=ice-options:trickle\r\nm=audio 9 RTP 109\r\na=rtpmap:109 opus/48000/2\r\n$opus\r\n",
            rewrite("v=0\r\nt=0 0\r\nm=audio 9 RTP 109\r\na=rtpmap:109 opus/48000/2\r\na=fmtp:109 minptime=20\r\n"))
        // Without an fmtp line one is added after the rtpmap; an existing trickle option stays single.
        assertEquals("t=0 0\r\na=ice-options:trickle\r\na=rtpmap:109 opus/48000/2\r\n$opus\r\n",
            rewrite("t=0 0\r\na=ice-options:trickle\r\na=rtpmap:109 opus/48000/2\r\n"))
    }

    @Test
    fun privateAddressCandidatesAreNotTrickled() {
        val rtc = WebRTCTransportAndroid(host.app)
        val private = listOf("127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.9.9", "192.168.1.20", "169.254.3.4", "::1", "fe80::1", "fd00::7")
        val public = listOf("203.0.113.7", "172.32.0.1", "198.51.100.2", "2001:db8::5")
        (private + public).forEach { rtc.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 $it 50000 typ host")) }
        // Only the public addresses are queued in pendingCandidates, in the order they arrived.
        assertEquals(public, rtc.pendingCandidates.map { it.sdp.split(" ")[4] })
    }
}
