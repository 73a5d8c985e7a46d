/*
 * Runs the coze transport and its websocket client against a local voice server started by
 * VoiceDevice. That server publishes its URL into vars as COZE_URL, and is given the temporary
 * folder from which played() reads back the audio. setUp registers the coze factory with
 * TransportRegistry, creates the transport by name and attaches a RecordingListener that collects
 * events, connects, disconnects and errors. tearDown releases the transport before closing the
 * server. The tests cover a full text-and-microphone session, a client reconnect racing its old
 * socket's close, and both ways an error reaches onError.
 */
package com.peltelin.coze_voice_service

import com.peltelin.agent_transport.AgentTransport
import com.peltelin.agent_transport.RecordingListener
import com.peltelin.agent_transport.TransportRegistry
import com.peltelin.agent_transport.await
import com.peltelin.agent_transport.loud
import com.peltelin.agent_transport.played
import com.peltelin.agent_transport.settle
import com.peltelin.example.VoiceDevice
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CozeTransportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val vars = mutableMapOf<String, String>()
    private val listener = RecordingListener()
    private lateinit var device: Closeable
    private lateinit var transport: AgentTransport

    @Before
    fun setUp() {
        device = VoiceDevice.start(vars, tmp.root)
        CozeTransportBootstrap.ensureRegistered(RuntimeEnvironment.getApplication())
        transport = TransportRegistry.create(RuntimeEnvironment.getApplication(), "coze")
        transport.setListener(listener)
    }

    @After
    fun tearDown() {
        transport.release()
        device.close()
    }

    @Test
    fun sessionEchoesTextAndTheMicAudioOnceTheServerHearsSilence() {
        // connect returning true does not mean the session is up yet, so the test waits for the
        // listener's connected count to reach 1.
        transport.initialize(mapOf("botId" to "b1", "accessToken" to "tok", "baseUrl" to vars["COZE_URL"]))
        assertTrue(transport.connect(emptyMap()))
        await { listener.connected.get() == 1 }

        transport.sendMessage("""{"type":"text","text":"hello"}""")
        // bot-llm-stopped may also arrive without a text field, so both the wait and the check
        // pick the one that has it.
        await { listener.all("bot-llm-stopped").any { it.has("text") } }
        assertEquals("hello", listener.all("bot-llm-text").single().getString("text"))
        assertEquals("hello", listener.all("bot-llm-stopped").single { it.has("text") }.getString("text"))

        // The microphone's tone (0.8 s, then silence) ends the user's turn by the server's VAD and comes back
        await { listener.all("user-stopped-speaking").isNotEmpty() && played(tmp.root, 24_000).loud() }
        assertEquals(1, listener.all("user-started-speaking").size)
        assertEquals(1, listener.all("bot-llm-started").size)
        // Playback is reported complete once after the echo, not again while the player idles
        settle(1000)
        // Counts log lines tagged CozeTransport with exactly this message. A second one would mean
        // completion was reported again while the player was idle.
        assertEquals(1, ShadowLog.getLogsForTag("CozeTransport").count { it.msg == "Playback complete" })

        transport.disconnect()
        await { listener.disconnects.isNotEmpty() }
        // Gives any late second disconnect callback time to land before the count is checked.
        settle(300)
        assertEquals(1, listener.disconnects.size)
        assertEquals(emptyList<String>(), listener.errors)
    }

    @Test
    fun clientConnectedAgainIgnoresItsOldSocketsClose() {
        // These are updated from the client's callbacks while the test thread reads them, hence
        // the atomic and copy-on-write types.
        val connects = AtomicInteger()
        val reconnecting = AtomicBoolean()
        val disconnects = CopyOnWriteArrayList<String?>()
        // Built directly rather than through the registry, so the test can see getState() and the
        // raw Listener callbacks.
        val client = CozeWebSocketClient("b1", "tok", baseUrl = vars["COZE_URL"])
        client.listener = object : CozeWebSocketClient.Listener {
            override fun onConnected(sessionId: String?) { connects.incrementAndGet() }
            override fun onDisconnected(reason: String?) { if (reconnecting.get()) disconnects.add(reason) }
            override fun onError(code: Int, message: String) {}
            override fun onAudioData(pcmData: ByteArray) {}
            override fun onTranscript(text: String, isFinal: Boolean, isUser: Boolean) {}
            override fun onBotTextDelta(text: String, isFinal: Boolean) {}
            override fun onUserSpeechStarted() {}
            override fun onUserSpeechStopped() {}
            override fun onBotSpeechStarted() {}
            override fun onBotSpeechStopped() {}
            override fun onEvent(eventType: String, eventId: String, data: JSONObject?) {}
        }
        assertTrue(client.connect())
        await { connects.get() == 1 }
        client.disconnect()
        // Set only after the first disconnect() has returned. From here on, any recorded
        // onDisconnected is either the old socket closing late or the new connection failing.
        reconnecting.set(true)
        assertTrue(client.connect())
        await { connects.get() == 2 }
        settle(300)
        // The first socket's close, coming after connect() was called again, neither reaches the
        // listener nor resets the new connection
        assertEquals(0, disconnects.size)
        assertEquals(CozeWebSocketClient.State.CONNECTED, client.getState())
        client.release()
    }

    @Test
    fun missingTokenAndTheServersErrorEventReachOnError() {
        // No accessToken is given, so connect fails at once with false and exactly one error
        // message.
        transport.initialize(mapOf("botId" to "b1", "baseUrl" to vars["COZE_URL"]))
        assertFalse(transport.connect(emptyMap()))
        assertEquals(listOf("Missing botId or accessToken"), listener.errors)

        // updateAuth supplies the token, with null as its second argument. connect then succeeds
        // with the botId kept from initialize.
        transport.updateAuth("tok", null)
        assertTrue(transport.connect(emptyMap()))
        await { listener.connected.get() == 1 }
        // The stand-in answers an event it does not serve (here input_text.generate_audio) with an error
        transport.sendMessage("""{"type":"tts","text":"hi"}""")
        // The server's error event produces a second onError plus an error event whose code is
        // 4000 and whose message is the same text passed to onError.
        await { listener.errors.size == 2 }
        val error = listener.all("error").single()
        assertEquals(4000, error.getInt("code"))
        assertEquals(error.getString("message"), listener.errors[1])
    }
}
