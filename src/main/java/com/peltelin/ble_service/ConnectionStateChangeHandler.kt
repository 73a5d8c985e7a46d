/*
 * Applies a state from the SDK callback, but first checks the live SDK connection so that a stale
 * disconnect or error cannot downgrade a working link.
 */
package com.peltelin.ble_service

import android.util.Log

/**
 * 连接状态变化处理任务
 */
internal class ConnectionStateChangeHandler(private val state: Int, private val address: String) {
    fun run() {
        // 反查防抖：若 SDK 仍认为已连接，但收到断开/错误回调，则忽略降级并修正为 CONNECTED
        if (BleService.isSdkActuallyConnectedSafely()) {
            Log.w("BleService", "SDK回调断开/错误(state=$state)但反查仍已连接，忽略降级并修正为 CONNECTED")
            BleService.setConnectionStateAndNotify(BleConstReexport.STATE_CONNECTED)
        } else {
            BleService.setConnectionStateAndNotify(state)
            // The remembered address is cleared only on DISCONNECTED for the same device; an event
            // for another address leaves it in place.
            if (state == BleConstReexport.STATE_DISCONNECTED && address == BleService.currentConnectedAddress) {
                BleService.currentConnectedAddress = null
            }
        }
    }
}
