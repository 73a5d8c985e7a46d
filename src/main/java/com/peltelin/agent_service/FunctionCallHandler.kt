/*
 * Runs a client function through functionRegistry and sends its result and error back under the
 * same toolCallId.
 */
package com.peltelin.agent_service

import android.util.Log

/** 处理客户端函数调用 */
internal suspend fun AgentService.handleFunctionCall(
    functionName: String,
    argsMap: Map<String, Any?>,
    toolCallId: String
) {
    val result = functionRegistry.execute(functionName, argsMap)
    Log.i("AgentService", "client function 返回($functionName): result=${result.result}, error=${result.error}")
    val sent = sendFunctionCallResult(functionName, toolCallId, argsMap, result.result, result.error)
    // A failed send is only logged and never retried.
    if (!sent) {
        Log.e("AgentService", "发送函数结果失败: $functionName")
    }
}
