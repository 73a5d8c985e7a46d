// Stand-in for the voice agent's WebRTC server (Pipecat-style "SmallWebRTC" signalling and the media peer
// behind it), on loopback only. HTTP, each call behind "Authorization: Bearer <token>":
// GET /api/webrtc/ice-servers (one loopback entry), POST /api/offer ({sdp, type, request_data} ->
// {sdp, type: "answer", pc_id}) and PATCH /api/offer (the trickled candidates of a pc_id). Its answer names
// one TCP host candidate on 127.0.0.1, where the org.webrtc stand-in connects and sends the ICE username,
// then data-channel text and 10 ms PCM frames. Text goes to AgentEcho (the "ping:N" keep-alives are
// ignored) and its replies come back on the data channel; the user's audio comes back as the bot's.
package com.peltelin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** [acceptedToken] null accepts any bearer token. */
class WebRtcAgentServer(private val acceptedToken: String? = null) : AutoCloseable {
    class Session(val pcId: String, val offer: JSONObject) {
        val candidates = CopyOnWriteArrayList<String>()
    }

    /** The sessions by pc_id. */
    val sessions = ConcurrentHashMap<String, Session>()
    private val byIceUsername = ConcurrentHashMap<String, Session>()
    private val peers = CopyOnWriteArrayList<Socket>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val media = ServerSocket(0, 16, loopback)
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 16)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        // The stand-in engine gathers without asking a STUN server, so the entry is never contacted.
        http.createContext("/api/webrtc/ice-servers") { serve(it) { _, _ ->
            JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", "stun:127.0.0.1:3478")))
        } }
        http.createContext("/api/offer") { serve(it, ::offer) }
        http.start()
        thread(isDaemon = true, name = "WebRtcAgentServer-media") {
            while (true) {
                val socket = runCatching { media.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "WebRtcAgentServer-peer") { servePeer(socket) }
            }
        }
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun serve(exchange: HttpExchange, answer: (method: String, body: String) -> JSONObject) = exchange.use {
        val authorization = it.requestHeaders.getFirst("Authorization").orEmpty()
        val token = authorization.removePrefix("Bearer ").trim()
        val (code, reply) = try {
            if (!authorization.startsWith("Bearer ") || token.isEmpty() || (acceptedToken != null && token != acceptedToken)) {
                throw HttpError(401, "Unauthorized")
            }
            200 to answer(it.requestMethod, it.requestBody.readBytes().decodeToString())
        } catch (e: HttpError) {
            e.code to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", e.message)
        }
        val bytes = reply.toString().toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(code, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    private fun offer(method: String, body: String): JSONObject {
        val request = JSONObject(body)
        return when (method) {
            "POST" -> {
                require(request.getString("type") == "offer") { "type must be offer" }
                val sdp = request.getString("sdp")
                val session = Session(UUID.randomUUID().toString(), request)
                val ufrag = UUID.randomUUID().toString().take(8)
                sessions[session.pcId] = session
                byIceUsername["$ufrag:${attribute(sdp, "a=ice-ufrag:")}"] = session
                JSONObject().put("sdp", answer(sdp, ufrag)).put("type", "answer").put("pc_id", session.pcId)
            }
            "PATCH" -> {
                val session = sessions[request.optString("pc_id")] ?: throw HttpError(404, "Peer connection not found")
                val candidates = request.getJSONArray("candidates")
                for (i in 0 until candidates.length()) session.candidates.add(candidates.getJSONObject(i).getString("candidate"))
                JSONObject().put("status", "success")
            }
            else -> throw HttpError(405, "Method not allowed")
        }
    }

    /** Answers each offered m-line in turn (Opus audio, the data channel) on the one bundled transport. */
    private fun answer(offer: String, ufrag: String): String {
        // The fingerprint is 32 random bytes that hash no certificate, and no DTLS handshake
        // follows; in WebRTC it must match the certificate the answerer presents.
        val transport = "c=IN IP4 127.0.0.1\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:${UUID.randomUUID()}\r\n" +
            "a=fingerprint:sha-256 ${(1..32).joinToString(":") { "%02X".format((0..255).random()) }}\r\na=setup:active\r\n"
        val sections = offer.split(Regex("\r?\n(?=m=)")).drop(1)
        val sdp = StringBuilder("v=0\r\no=- ${System.currentTimeMillis()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sdp.append("a=group:BUNDLE ${sections.joinToString(" ") { attribute(it, "a=mid:") }}\r\n")
        sections.forEachIndexed { i, section ->
            if (section.startsWith("m=audio")) {
                val pt = Regex("a=rtpmap:(\\d+) opus/48000/2").find(section)?.groupValues?.get(1) ?: "111"
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF $pt\r\n$transport")
                sdp.append("a=mid:${attribute(section, "a=mid:")}\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:$pt opus/48000/2\r\n")
            } else {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n$transport")
                sdp.append("a=mid:${attribute(section, "a=mid:")}\r\na=sctp-port:5000\r\n")
            }
            if (i == 0) sdp.append("a=candidate:1 1 tcp 2105524479 127.0.0.1 ${media.localPort} typ host tcptype passive\r\n")
        }
        return sdp.toString()
    }

    private fun attribute(sdp: String, prefix: String): String =
        sdp.lineSequence().firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim().orEmpty()

    private fun servePeer(socket: Socket) = socket.use {
        peers.add(it)
        val input = DataInputStream(BufferedInputStream(it.getInputStream()))
        val output = DataOutputStream(BufferedOutputStream(it.getOutputStream()))
        fun read(): Pair<Int, ByteArray> {
            val kind = input.readUnsignedByte()
            return kind to ByteArray(input.readInt()).also(input::readFully)
        }
        fun send(kind: Int, payload: ByteArray) {
            output.writeByte(kind)
            output.writeInt(payload.size)
            output.write(payload)
            output.flush()
        }
        runCatching {
            // The peer first names itself by the ICE username "<answer ufrag>:<offer ufrag>" of a session.
            val (kind, hello) = read()
            // Only the username is matched; the ice-pwd is never checked, whereas ICE connectivity
            // checks carry an integrity code keyed with it.
            if (kind != WIRE_HELLO || byIceUsername[hello.decodeToString()] == null) return@use
            while (true) {
                val (type, payload) = read()
                when (type) {
                    WIRE_TEXT -> payload.decodeToString().takeUnless { text -> text.startsWith("ping") }
                        ?.let(AgentEcho::answer)?.forEach { reply -> send(WIRE_TEXT, reply.toByteArray()) }
                    // Audio comes back byte for byte as raw PCM frames, where WebRTC would carry
                    // Opus in SRTP packets.
                    WIRE_AUDIO -> send(WIRE_AUDIO, payload)
                }
            }
        }
        peers.remove(it)
    }

    override fun close() {
        http.stop(0)
        media.close()
        peers.forEach { runCatching { it.close() } }
    }

    private companion object {
        // Frame kinds on the media link, the same in org.webrtc.PeerConnection.
        const val WIRE_HELLO = 0
        const val WIRE_TEXT = 1
        const val WIRE_AUDIO = 2
    }
}
