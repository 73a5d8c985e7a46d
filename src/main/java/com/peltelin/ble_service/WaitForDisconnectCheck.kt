/*
 * Polls connectionState every 100 ms on the main handler. It calls onComplete(true) once the state
 * is DISCONNECTED, or onComplete(false) once more than timeoutMs has passed since startTime.
 */
package com.peltelin.ble_service

import android.util.Log

class WaitForDisconnectCheck(
    private val onComplete: (Boolean) -> Unit,
    private val startTime: Long,
    private val timeoutMs: Long
) : Runnable {
    override fun run() {
        val state = BleService.connectionState.value
        if (state == BleConstReexport.STATE_DISCONNECTED) {
            Log.i("BleService", "waitForDisconnect: 已断开")
            onComplete(true)
        } else if (System.currentTimeMillis() - startTime > timeoutMs) {
            Log.w("BleService", "waitForDisconnect: 超时 ${timeoutMs}ms")
            onComplete(false)
        } else {
            BleService.mainHandler.postDelayed(this, 100L)
        }
    }
}
