/*
 * Starts a BLE-device audio session for the roleId in connectOptions and logs whether it started.
 */
package com.peltelin.agent_service

import android.util.Log

internal fun AgentService.handleBleWakeupSession() {
    val roleId = connectOptions["roleId"] as? String
    val started = startSession(AudioSource.BLE_DEVICE, roleId = roleId)
    Log.i("AgentService", "唤醒会话启动结果 started=$started, roleId=$roleId")
}
