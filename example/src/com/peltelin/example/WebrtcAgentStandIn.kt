package com.peltelin.example

import com.peltelin.stubs.WebRtcAgentServer

/** Starts the WebRTC agent stand-in on loopback; calls files reach it as `${WEBRTC_AGENT_URL}`. */
fun startWebrtcAgent(vars: MutableMap<String, String>): WebRtcAgentServer =
    WebRtcAgentServer().also { vars["WEBRTC_AGENT_URL"] = it.url }
