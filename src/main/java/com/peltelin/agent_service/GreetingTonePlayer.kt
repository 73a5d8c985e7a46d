/*
 * Plays the preloaded greeting PCM for the current role over the transport, skipping when
 * transport, roleId or audio is missing.
 */
package com.peltelin.agent_service

import android.util.Log

/** 播放欢迎词（PCM/WebRTC） */
internal fun AgentService.playGreetingTone() {
    try {
        val localTransport = transport ?: return
        // A missing or non-String roleId becomes empty, so playback stops at the next check.
        val roleId = (connectOptions["roleId"] as? String)?.trim().orEmpty()
        if (roleId.isBlank()) return

        val pcm = getGreetingPcm(roleId)?.takeIf { it.isNotEmpty() }
        if (pcm == null) {
            Log.i("AgentService", "角色 $roleId 无自定义开场白音频（或解码失败），跳过播放")
            return
        }
        localTransport.playPcm(pcm, 48000, 1)
        Log.d("AgentService", "播放欢迎词 (PCM/WebRTC) roleId=$roleId bytes=${pcm.size}")
    } catch (e: Exception) {
        Log.e("AgentService", "播放欢迎语音失败", e)
    }
}
