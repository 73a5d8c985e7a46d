/*
 * Runs one unfiltered, low-latency LE scan at a time and hands the results to the given
 * ScanCallback. A posted finish runnable ends the scan after the timeout and then calls
 * onScanFinished.
 */
package com.peltelin.lumi_device.jl.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.util.Log

/** An unfiltered LE scan that stops itself after the timeout and then calls onScanFinished. */
class BleScanner(
    private val adapter: BluetoothAdapter,
    private val scanCallback: ScanCallback,
    private val onScanFinished: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var scanning = false
    private val finish = Runnable {
        stopScan()
        onScanFinished()
    }

    fun startScan(timeoutSeconds: Int) {
        // Restarting cancels the earlier scan and its pending finish first.
        stopScan()
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            Log.e(TAG, "蓝牙未开启，无法扫描")
            // With Bluetooth off there is no scanner; finish is still posted, so onScanFinished
            // runs after this call returns.
            handler.post(finish)
            return
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(null, settings, scanCallback)
        scanning = true
        // For example, a 10-second timeout posts finish for 10 000 ms later.
        handler.postDelayed(finish, timeoutSeconds * 1000L)
    }

    fun stopScan() {
        // Removing finish means a manual stop does not call onScanFinished.
        handler.removeCallbacks(finish)
        if (!scanning) return
        scanning = false
        try {
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "停止扫描异常: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BleScanner"
    }
}
