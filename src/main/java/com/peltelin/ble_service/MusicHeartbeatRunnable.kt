/*
 * A heartbeat that reschedules itself on the main handler. While the link is connected and music
 * is playing, each run sends command 0x05 with value 1 and then reposts itself 10 s later. In any
 * other case it calls stopMusicHeartbeat and does not repost.
 */
package com.peltelin.ble_service

import android.util.Log

class MusicHeartbeatRunnable : Runnable {
    override fun run() {
        val state = BleService.connectionState.value
        // 未连接则停止心跳
        if (state == null || state != BleConstReexport.STATE_CONNECTED) {
            BleService.stopMusicHeartbeat()
            return
        }
        // 未播放音乐则停止心跳
        if (!BleService.isMusicPlaying) {
            BleService.stopMusicHeartbeat()
            return
        }
        // If the send fails, the error is logged and the heartbeat still reposts.
        try {
            // 发送音乐播放心跳指令（命令0x05，value=1）
            BleService.sendProtocolCommand(0x05, listOf(1))
        } catch (e: Exception) {
            Log.e("BleService", "音乐播放心跳指令发送失败: ${e.message}", e)
        }
        // 每10秒续期一次
        BleService.mainHandler.postDelayed(this, 10000L)
    }
}
