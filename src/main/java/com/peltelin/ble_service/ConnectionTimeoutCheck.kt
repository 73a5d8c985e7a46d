/*
 * Timeout check for one connect attempt; it resolves the attempt to CONNECTED or ERROR based on
 * the SDK's live state.
 */
package com.peltelin.ble_service

import android.util.Log

/**
 * 连接超时检查任务
 */
internal class ConnectionTimeoutCheck(private val attemptId: Int) {
    fun run() {
        // The ids differ when a newer attempt has started, so this stale check does nothing; for
        // example, attempt 3's check running after attempt 4 began.
        if (attemptId != BleService.activeConnectAttemptId.get()) {
            return
        }

        if (BleService.isSdkActuallyConnectedSafely()) {
            Log.i("BleService", "连接超时但SDK确认已连接，更新状态为 CONNECTED")
            BleService.setConnectionStateAndNotify(BleConstReexport.STATE_CONNECTED)
        } else {
            BleService.setConnectionStateAndNotify(BleConstReexport.STATE_ERROR)
        }
    }
}
