// Stand-in for the LLM agent behind every voice transport (no agent server can be had here). It
// echoes: the user's text comes back as the bot's transcript and text, and a text that names a
// client tool makes it call that tool. The transport stand-ins carry its RTVI messages.
package com.peltelin.stubs

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object AgentEcho {
    val CLIENT_TOOLS = listOf("get_client_time", "get_client_location", "hangup_call")
    private val callIds = AtomicInteger()

    /** Answers one RTVI message from the client with the RTVI messages that the agent sends back. */
    fun answer(raw: String): List<String> {
        val message = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val data = message.optJSONObject("data") ?: JSONObject()
        return when (message.optString("type")) {
            "client-ready" -> listOf(rtvi("bot-ready", JSONObject().put("version", "1.0.0")))
            "send-text", "append-to-context" -> {
                val text = data.optString("content")
                val tool = CLIENT_TOOLS.firstOrNull { text.contains(it) }
                if (tool != null) {
                    listOf(rtvi("llm-function-call", JSONObject()
                        .put("function_name", tool)
                        .put("tool_call_id", "call-${callIds.incrementAndGet()}")
                        .put("args", JSONObject())))
                } else {
                    listOf(
                        rtvi("bot-transcription", JSONObject().put("text", text).put("final", true)),
                        rtvi("bot-llm-text", JSONObject().put("text", text)),
                    )
                }
            }
            "llm-function-call-result" ->
                listOf(rtvi("bot-llm-text", JSONObject().put("text", data.opt("result")?.toString() ?: "")))
            else -> emptyList()
        }
    }

    private fun rtvi(type: String, data: JSONObject): String =
        JSONObject().put("label", "rtvi-ai").put("type", type).put("data", data).toString()
}
