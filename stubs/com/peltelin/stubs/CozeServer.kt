// Stand-in for the Coze realtime chat server (the v1/chat websocket of ws.coze.cn / ws.coze.com)
// behind the "coze" transport, on loopback. Events are JSON envelopes {id, event_type, data}: the
// user's audio comes back as the bot's audio once the input is completed, the user's text as the
// bot's message.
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

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JSONObject(text)
            val data = event.optJSONObject("data") ?: JSONObject()
            when (val type = event.optString("event_type")) {
                "chat.update" -> send(webSocket, "chat.created", JSONObject().put("id", UUID.randomUUID().toString()))
                "input_audio_buffer.append" -> audio.write(Base64.getDecoder().decode(data.optString("delta")))
                "input_audio_buffer.complete" -> {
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
    }
}
