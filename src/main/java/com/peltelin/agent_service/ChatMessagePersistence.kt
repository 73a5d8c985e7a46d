/*
 * Saves one chat message through the given helper, logging any failure instead of letting it reach
 * the caller.
 */
package com.peltelin.agent_service

import android.util.Log
import com.peltelin.chat_storage.ChatStorageHelper

internal fun AgentService.persistChatMessage(
    helper: ChatStorageHelper,
    normalizedSessionId: String,
    text: String,
    sender: String
) {
    runCatching {
        helper.saveMessage(normalizedSessionId, text, sender)
    }.onFailure { error ->
        Log.w("AgentService", "写入聊天记录失败 sender=$sender", error)
    }
}
