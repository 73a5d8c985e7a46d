/*
 * Plays the hangup PCM over the transport and turns communication mode off afterwards, on
 * mainHandler in every path.
 */
package com.peltelin.agent_service

import android.util.Log

/** 播放挂断提示音（与 [playGreetingTone] 相同的 Transport playPcm），之后关闭通信模式 */
internal fun AgentService.playHangupTone() {
    // 已安排延迟关闭通信模式时，finally 中不再立即关闭
    var restoreScheduled = false
    try {
        val localTransport = transport ?: return
        val pcm = getHangupPcm()?.takeIf { it.isNotEmpty() }
        if (pcm == null) {
            Log.w("AgentService", "挂断音效 PCM 解码失败，跳过播放")
            return
        }
        localTransport.playPcm(pcm, 48000, 1)
        Log.d("AgentService", "播放挂断音效 (PCM/WebRTC)")
        // Uses the same byte count and playPcm arguments, and the delay below adds 150 ms past
        // this estimate.
        val durationMs = estimatePcmDurationMs(pcm.size, 48000, 1)
        // Set only once audio has started, so early returns and exceptions above fall to finally,
        // which restores the mode at once.
        restoreScheduled = true
        mainHandler.postDelayed({
            configureCommunicationMode(enabled = false)
        }, durationMs + 150L)
    } catch (e: Exception) {
        Log.w("AgentService", "播放挂断音效失败", e)
    } finally {
        if (!restoreScheduled) {
            mainHandler.post {
                configureCommunicationMode(enabled = false)
            }
        }
    }
}
