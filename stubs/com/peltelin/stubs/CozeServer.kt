// Stand-in for the Coze realtime chat server (the v1/chat websocket of ws.coze.cn / ws.coze.com)
// behind the "coze" transport, on loopback. Events are JSON envelopes {id, event_type, data}: the
// user's audio comes back as the bot's audio once the input is completed, the user's text as the
// bot's message. The input is completed explicitly, or, when chat.update asked for server_vad turn
// detection, once silence_duration_ms of silence (by a plain energy threshold) has followed speech.
package com.peltelin.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class CozeServer : Closeable {
    private val server = MockWebServer()

    /** The websocket base address, in place of wss://ws.coze.cn. */
    val baseUrl: String get() = "ws://127.0.0.1:${server.port}"

    fun start(): CozeServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                return when {
                    url.encodedPath != "/v1/chat" || url.queryParameter("bot_id").isNullOrBlank() ->
                        MockResponse().setResponseCode(404)
                    // Any token after "Bearer " is accepted; the real service rejects tokens it
                    // did not issue.
                    request.getHeader("Authorization")?.startsWith("Bearer ") != true ->
                        MockResponse().setResponseCode(401)
                    else -> MockResponse().withWebSocketUpgrade(Session())
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        server.shutdown()
    }

    private class Session : WebSocketListener() {
        private val audio = ByteArrayOutputStream()
        private var turnDetection: JSONObject? = null
        private var speaking = false
        private var silenceMs = 0L

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JSONObject(text)
            val data = event.optJSONObject("data") ?: JSONObject()
            when (val type = event.optString("event_type")) {
                "chat.update" -> {
                    turnDetection = data.optJSONObject("turn_detection")
                    send(webSocket, "chat.created", JSONObject().put("id", UUID.randomUUID().toString()))
                }
                "input_audio_buffer.append" -> append(webSocket, Base64.getDecoder().decode(data.optString("delta")))
                "input_audio_buffer.complete" -> answer(webSocket)
                "conversation.message.create" -> {
                    val message = JSONObject().put("role", "assistant").put("content_type", "text")
                        .put("content", data.optString("content"))
                    send(webSocket, "conversation.message.delta", message)
                    send(webSocket, "conversation.message.completed", message)
                }
                "conversation.chat.cancel" -> send(webSocket, "conversation.chat.canceled")
                else -> send(webSocket, "error",
                    JSONObject().put("code", UNSUPPORTED_EVENT).put("message", "unsupported event_type: $type"))
            }
        }

        /** Buffers the PCM; with server_vad only from speech onset on, ending the turn after enough silence. */
        private fun append(webSocket: WebSocket, pcm: ByteArray) {
            val vad = turnDetection?.takeIf { it.optString("type") == "server_vad" }
            if (vad == null) {
                audio.write(pcm)
                return
            }
            val samples = pcm.size / 2
            val loud = samples > 0 && (0 until samples).sumOf { i ->
                val s = (pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)
                s.toDouble() * s
            } / samples > SPEECH_ENERGY
            if (!speaking && !loud) return
            if (!speaking) {
                speaking = true
                send(webSocket, "audio.user.speech.started")
            }
            audio.write(pcm)
            silenceMs = if (loud) 0 else silenceMs + samples * 1000L / INPUT_SAMPLE_RATE
            if (silenceMs >= vad.optLong("silence_duration_ms", 500)) {
                speaking = false
                silenceMs = 0
                send(webSocket, "audio.user.speech.stopped")
                answer(webSocket)
            }
        }

        /** The buffered audio goes back as the bot's audio. */
        private fun answer(webSocket: WebSocket) {
            val pcm = audio.toByteArray()
            audio.reset()
            send(webSocket, "conversation.chat.created")
            for (offset in pcm.indices step AUDIO_CHUNK_BYTES) {
                val chunk = pcm.copyOfRange(offset, minOf(pcm.size, offset + AUDIO_CHUNK_BYTES))
                send(webSocket, "conversation.audio.delta",
                    JSONObject().put("content", Base64.getEncoder().encodeToString(chunk)))
            }
            send(webSocket, "conversation.chat.completed")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun send(webSocket: WebSocket, type: String, data: JSONObject? = null) {
            val event = JSONObject().put("id", UUID.randomUUID().toString()).put("event_type", type)
            data?.let { event.put("data", it) }
            webSocket.send(event.toString())
        }
    }

    companion object {
        /** 100 ms of 24 kHz mono PCM16. */
        private const val AUDIO_CHUNK_BYTES = 4800
        private const val UNSUPPORTED_EVENT = 4000
        /** The input is 24 kHz mono PCM16, Coze's default. */
        private const val INPUT_SAMPLE_RATE = 24000
        /** Mean square of the samples above which a chunk counts as speech (an RMS of about 300). */
        private const val SPEECH_ENERGY = 300.0 * 300.0
    }
}
