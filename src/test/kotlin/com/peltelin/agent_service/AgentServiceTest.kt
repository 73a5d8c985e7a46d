/*
 * Drives AgentService end to end through an ExampleHost, calling its method channel and reading
 * what it posts on its events and fft channels. Each test starts sessions over the webrtc,
 * websocket or coze transports, then runs the host in 20 ms steps until states, stored transcripts
 * or events appear. A Robolectric AudioTrack listener counts loud bytes written to the speaker,
 * which is how the greeting, the hang-up tone and the device audio are detected. setUp adds the
 * listener before attaching the host; tearDown stops the session and takes down the BLE state that
 * outlives a test before detaching.
 */
package com.peltelin.agent_service

import android.Manifest
import android.app.NotificationManager
import com.peltelin.ble_service.BleConstReexport
import com.peltelin.example.ExampleHost
import com.peltelin.example.VoiceDevice
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    private val host = ExampleHost(out = {})
    /**
     * Only grows; tests compare it before and after a step rather than resetting it.
     */
    private val loudBytes = AtomicInteger()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Counts the 16-bit little-endian samples whose magnitude is above 1000 and adds two bytes
        // for each; a write holding the samples 2000, -5 and -1500 adds 4.
        loudBytes.addAndGet(2 * (0 until pcm.limit()).count { abs(pcm[it].toInt()) > 1000 })
    }

    @Before
    fun setUp() {
        ShadowAudioTrack.addAudioDataListener(speaker)
        host.attachAll()
    }

    @After
    fun tearDown() {
        // Stops any session the test left running before the shared state below is taken down.
        call("stopSession")
        // AgentService outlives the test: BLE audio attached by a BLE session would otherwise start
        // wake-word sessions, and their microphone capture, in later test classes
        AgentService.detachBleAudio()
        // BleService and PbManager outlive the test: the device link is taken down
        host.call("com.peltelin.ble_service", "disconnect")
        host.runFor(50)
        host.detachAll()
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call(CHANNEL, method, args)

    private fun await(condition: () -> Boolean) {
        // Each wait gets 15 seconds; on failure the message carries every event the host recorded,
        // which shows how far the session got.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met; events: ${host.events}" }
            host.runFor(20)
        }
    }

    /**
     * Copies the event list under its lock before filtering; each payload is a JSON string whose
     * "data" field is itself a JSON string, so it is parsed twice.
     */
    private fun events(name: String): List<JSONObject> = synchronized(host.events) { host.events.toList() }
        .filter { it.first == "$CHANNEL/events" }
        .map { JSONObject(it.second as String) }
        .filter { it.getString("event") == name }
        .map { JSONObject(it.getString("data")) }

    /**
     * Keeps only the "type" of each fft payload, so a check sees which spectra arrived, not their
     * values.
     */
    private fun fftTypes() = synchronized(host.events) { host.events.filter { it.first == "$CHANNEL/fft" }.map { (it.second as Map<*, *>)["type"] } }

    private fun state() = (call("getCurrentSessionStatus").value as Map<*, *>)["state"]

    /**
     * Reads one session's messages from chat_storage and renders each one as "sender: message",
     * the form that checks such as "bot: hello websocket" look for.
     */
    private fun stored(sessionId: String): List<String> {
        val messages = JSONObject(host.call("chat_storage", "getMessages", mapOf("sessionId" to sessionId)).value as String)
            .getJSONArray("messages")
        return (0 until messages.length()).map { messages.getJSONObject(it).let { m -> "${m.getString("sender")}: ${m.getString("message")}" } }
    }

    private fun start(type: String, sessionId: String, extra: Map<String, Any?> = emptyMap()): Any? {
        // Webrtc and websocket take their connect URL as apiUrl; any other type is set up as coze,
        // with a base URL and a bot id.
        val config = when (type) {
            "webrtc" -> mapOf("apiUrl" to host.vars["WEBRTC_AGENT_URL"])
            "websocket" -> mapOf("apiUrl" to host.vars["WS_CONNECT_URL"])
            else -> mapOf("baseUrl" to host.vars["COZE_URL"], "botId" to "bot-1")
        }
        // extra is added last, so its keys replace the defaults; every session uses role-1 and
        // token-1.
        return call("startSession", mapOf("transportType" to type, "sessionId" to sessionId, "roleId" to "role-1",
            "authToken" to "token-1", "connectionConfig" to config) + extra).value
    }

    private fun say(text: String, sessionId: String = "chat") =
        call("processTextInput", mapOf("text" to text, "sessionId" to sessionId)).value

    @Test
    fun sessionOverEachTransportEchoesTextAndKeepsTranscripts() {
        // The three transports run one after another in the same test, so each must be back at
        // IDLE before the next one starts.
        for (type in listOf("webrtc", "websocket", "coze")) {
            val sid = "chat-$type"
            assertEquals(true, start(type, sid))
            await { state() == "ACTIVE" }
            assertEquals(true, say("hello $type", sid))
            await { "bot: hello $type" in stored(sid) }
            // Spectra of the microphone and of the bot's audio come on /fft
            if (type == "webrtc") await { fftTypes().containsAll(listOf("input", "output")) }
            assertTrue("user: hello $type" in stored(sid))
            call("stopSession")
            assertEquals("IDLE", state())
        }
        host.runFor(200)
        // Three rounds of CONNECTING, ACTIVE, IDLE make nine state events, in this order, with
        // none repeated or skipped.
        assertEquals(listOf("CONNECTING", "ACTIVE", "IDLE").let { it + it + it }, events("sessionState").map { it.getString("state") })
        // Only webrtc and websocket report bot-transcription; coze's reply is checked through
        // bot-llm-stopped.
        assertEquals(listOf("hello webrtc", "hello websocket"), events("bot-transcription").map { it.getString("text") })
        // Coze's final reply text comes as bot-llm-stopped, at the top level of its message
        assertEquals("hello coze", events("bot-llm-stopped").single { it.has("text") }.getString("text"))
    }

    @Test
    fun greetingPlaysOnConnectAndHangUpToneOnStop() {
        // A silent microphone, so what is played loud is the tones, not the agent's echo
        val silence = File.createTempFile("silence", ".wav").apply {
            // Builds a 16 kHz mono 16-bit WAV: a 44-byte header, a RIFF size of 3236 (36 + 3200),
            // a byte rate of 32000 and a block align of 2, followed by 3200 zero bytes, which is
            // 1600 silent samples or 0.1 s.
            writeBytes(ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(3236)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(3200).array())
        }
        VoiceDevice.useMicrophone(silence)
        assertEquals(true, call("setGreetingAudioPath", mapOf("roleId" to "role-1", "audioPath" to host.vars["GREETING_WAV"])).value)
        start("webrtc", "chat")
        // The greeting set for role-1 is the first loud audio; the extra 600 ms lets it finish, so
        // the count holds still before the session is stopped.
        await { loudBytes.get() > 0 }
        host.runFor(600)
        val greeting = loudBytes.get()
        call("stopSession")
        // Only a rise after stopSession passes here, and that rise is the hang-up tone.
        await { loudBytes.get() > greeting }
        // A null path clears the role's greeting
        assertEquals(true, call("setGreetingAudioPath", mapOf("roleId" to "role-1", "audioPath" to null)).value)
    }

    @Test
    fun startAgentServiceRunsBleMediaServiceWhichConnectsTheDevice() {
        host.call("com.peltelin.ble_service", "savePairedMacAddress", mapOf("macAddress" to host.vars["DEVICE_MAC"]))
        // The apiUrl points at an unreachable port; the test checks the service start, the
        // notification, the role and the BLE connect, not a session.
        assertEquals(true, call("startAgentService", mapOf("config" to mapOf("roleId" to "role-x", "apiUrl" to "http://127.0.0.1:9"))).value)
        assertEquals(BleMediaService::class.java.name, shadowOf(host.app).peekNextStartedService().component?.className)
        host.replay("services")
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        assertEquals(BleConstReexport.CHANNEL_ID, notifications.getNotification(BleConstReexport.FOREGROUND_ID).channelId)
        assertEquals("role-x", (call("getCurrentSessionStatus").value as Map<*, *>)["roleId"])
        // The MAC saved above is the one the started service connects to.
        await { host.call("com.peltelin.ble_service", "isConnected").value == true }
    }

    @Test
    fun bleSourceForwardsDeviceAudio() {
        host.call("com.peltelin.ble_service", "savePairedMacAddress", mapOf("macAddress" to host.vars["DEVICE_MAC"]))
        host.call("com.peltelin.ble_service", "connect")
        await { host.call("com.peltelin.ble_service", "isConnected").value == true }
        start("webrtc", "chat", mapOf("audioSource" to "ble"))
        await { state() == "ACTIVE" }
        // The phone's microphone is off; what is played is the device's audio sent back by the agent
        host.runFor(500)
        assertEquals(0, loudBytes.get())
        host.replay("device audio ${host.vars["GREETING_WAV"]}")
        await { loudBytes.get() > 0 }
        call("stopSession")
        // The device's wake word starts a session that listens to the device as well
        host.replay("device wake")
        // The first session produced three state events, so index 3 is the first event of the
        // wake-word session.
        await { events("sessionState").size > 3 }
        assertEquals("ble_device", events("sessionState")[3].getString("audioSource"))
    }

    @Test
    fun clientToolsAreAnsweredAndDartResultsReachTheAgent() {
        start("websocket", "chat")
        await { state() == "ACTIVE" }
        // A tool name in the text makes the agent call that client tool, and its result comes back
        // as bot-llm-text.
        say("what is get_client_time")
        await { events("bot-llm-text").isNotEmpty() }
        val time = JSONObject(events("bot-llm-text").single().getString("text"))
        // The reported time must be within a minute of the test's own clock.
        assertTrue(abs(time.getLong("epochMs") - System.currentTimeMillis()) < 60_000)
        say("where am I, get_client_location")
        await { events("bot-llm-text").size == 2 }
        assertEquals(31.2304, JSONObject(events("bot-llm-text")[1].getString("text")).getDouble("latitude"), 1e-6)

        // A result sent from Dart is relayed to the agent, which echoes it back as the third
        // bot-llm-text.
        assertEquals(true, call("sendFunctionCallResult", mapOf("functionName" to "weather", "toolCallId" to "dart-1",
            "arguments" to mapOf("city" to "Paris"), "result" to mapOf("weather" to "sunny"))).value)
        await { events("bot-llm-text").size == 3 }
        assertEquals("""{"weather":"sunny"}""", events("bot-llm-text")[2].getString("text"))

        say("goodbye, hangup_call")
        await { events("sessionEnded").isNotEmpty() }
        // The hangup_call tool ends the session from the server side with that reason, and the end
        // is reported once.
        assertEquals(listOf("server", "hangup_call"), events("sessionEnded").single().let { listOf(it.getString("initiator"), it.getString("reason")) })
    }

    @Test
    fun locationWithoutPermissionIsAnErrorResult() {
        // With both location permissions denied, the location tool answers with an error object
        // and the session stays up.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        start("websocket", "chat")
        await { state() == "ACTIVE" }
        say("get_client_location")
        await { events("bot-llm-text").isNotEmpty() }
        val result = JSONObject(events("bot-llm-text").single().getString("text"))
        assertEquals("missing_permission", result.getJSONObject("error").getString("code"))
    }

    @Test
    fun wrongArgumentsUnknownTransportAndASecondSession() {
        // Each of these calls lacks or blanks an argument it requires, so all of them must fail
        // with INVALID_ARGUMENTS.
        val invalid = listOf(
            "setActiveSessionId" to mapOf("sessionId" to " "),
            "updateConnectOptions" to mapOf("options" to emptyMap<String, Any>()),
            "setGreetingAudioPath" to mapOf("audioPath" to "/x.wav"),
            "updateRoleId" to emptyMap(),
            "sendFunctionCallResult" to mapOf("toolCallId" to "c1"),
            "processTextInput" to mapOf("text" to "hi"),
            "startAgentService" to emptyMap(),
        )
        // The method name is the assertion message, so a failure names the call.
        invalid.forEach { (method, args) -> assertEquals(method, "INVALID_ARGUMENTS", call(method, args).code) }
        // Blank text is refused with false rather than with an error code.
        assertEquals(false, call("processTextInput", mapOf("text" to " ", "sessionId" to "chat")).value)
        assertEquals(false, call("startSession", mapOf("transportType" to "carrier-pigeon")).value)
        // No session is running yet, so the text input returns false.
        assertEquals(false, say("nobody listens"))

        assertEquals(true, start("websocket", "chat"))
        // A start of another transport before the first session is ACTIVE is refused.
        assertEquals(false, start("coze", "chat"))
        await { state() == "ACTIVE" }
        // Once the session is ACTIVE, a start with the same type and session id is refused too.
        assertEquals(false, start("websocket", "chat"))
    }

    private companion object {
        const val CHANNEL = "com.peltelin.agent_service"
    }
}
