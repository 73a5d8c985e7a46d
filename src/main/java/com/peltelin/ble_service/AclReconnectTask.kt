/*
 * Runs one BleService.connect attempt and logs any exception it throws, so the exception never
 * reaches the caller.
 */
package com.peltelin.ble_service

import android.util.Log

/**
 * ACL 恢复后重连任务
 */
internal class AclReconnectTask {
    fun run() {
        try {
            BleService.connect()
        } catch (e: Exception) {
            Log.e("BleService", "蓝牙开启后自动连接失败: ${e.message}", e)
        }
    }
}
