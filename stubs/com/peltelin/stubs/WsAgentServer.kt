// Stand-in for the websocket agent server behind the "websocket" transport (small_websocket), on
// loopback: the optional connect endpoint (POST, answers the ws_url) and the websocket that carries
// binary protobuf RTVI frames, read and written with the project's own RtviFrameSerializer. The
// agent is AgentEcho; the user's Opus audio comes back as the bot's audio.
package com.peltelin.stubs

import android.util.Log
import com.peltelin.small_websocket.RtviFrameSerializer
import java.io.Closeable
import java.net.InetAddress
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class WsAgentServer : Closeable {
    private val server = MockWebServer()
    private val serializer = RtviFrameSerializer()

    val connectUrl: String get() = "http://127.0.0.1:${server.port}$CONNECT_PATH"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}$WS_PATH"

    fun start(): WsAgentServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                    ?: url.queryParameter("token")
                // The token comes from the header first, then the token query parameter; any
                // non-blank value passes.
                if (token.isNullOrBlank()) return MockResponse().setResponseCode(401)
                return when {
                    url.encodedPath == CONNECT_PATH && request.method == "POST" ->
                        MockResponse().setBody(JSONObject().put("ws_url", wsUrl).toString())
                    url.encodedPath == WS_PATH -> {
                        Log.i(TAG, "session role_id=${url.queryParameter("role_id")} language=${url.queryParameter("language")}")
                        MockResponse().withWebSocketUpgrade(Session())
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() {
        server.shutdown()
    }

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            when (val frame = serializer.deserialize(bytes.toByteArray())) {
                is RtviFrameSerializer.IncomingFrame.Message -> AgentEcho.answer(frame.json).forEach {
                    webSocket.send(serializer.serializeMessage(it).toByteString())
                }
                // The frame keeps the uplink's sample rate and channel count
                is RtviFrameSerializer.IncomingFrame.Audio ->
                    webSocket.send(serializer.serializeAudioFrame(frame.frame).toByteString())
                else -> Unit
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    companion object {
        private const val TAG = "WsAgentServer"
        private const val CONNECT_PATH = "/connect"
        private const val WS_PATH = "/ws"
    }
}
