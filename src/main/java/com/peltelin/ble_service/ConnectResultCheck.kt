/*
 * Settles a connect callback that reported failure by asking the SDK directly. If the SDK says it
 * is connected, that wins and CONNECTED is published; otherwise STATE_ERROR is published.
 */
package com.peltelin.ble_service

import android.util.Log

/**
 * 连接结果检查任务
 */
internal class ConnectResultCheck {
    fun run() {
        // 若 SDK 已连上但回调为失败，则纠正为已连接
        if (BleService.isSdkActuallyConnectedSafely()) {
            Log.w("BleService", "connect 回调失败但反查已连接，忽略失败并修正为 CONNECTED")
            BleService.setConnectionStateAndNotify(BleConstReexport.STATE_CONNECTED)
        } else {
            // SDK 也未连接，按失败状态通知
            BleService.setConnectionStateAndNotify(BleConstReexport.STATE_ERROR)
        }
    }
}
