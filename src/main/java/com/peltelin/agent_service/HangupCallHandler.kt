/*
 * Handles hangup_call by posting stopSession to mainHandler and reporting success before the
 * session has actually stopped.
 */
package com.peltelin.agent_service

import android.util.Log

/** hangup_call：服务器请求断开时在主线程结束会话 */
internal fun AgentService.handleHangupCall(args: Map<String, Any?>): AgentFunctionResult {
    Log.i("AgentService", "执行 hangup_call: 服务器请求断开连接")
    mainHandler.post {
        stopSession("server", "hangup_call")
    }
    return AgentFunctionResult(mapOf("success" to true), null)
}
