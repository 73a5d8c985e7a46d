/*
 * Starts a watch package install for one file path and only logs the result when it arrives
 * asynchronously.
 */
package com.peltelin.ble_service

import android.util.Log

/**
 * 表盘包安装任务
 */
internal class InstallWatchPackageTask(private val filePath: String) {
    fun run() {
        BleService.lumiDeviceManager.installWatchPackage(filePath) { result ->
            val code = (result["code"] as? Number)?.toInt() ?: 0
            val msg = result["message"] as? String ?: "Unknown"
            if (code == 1) Log.i("BleService", "表盘包安装成功: $msg")
            else Log.e("BleService", "表盘包安装失败: $msg")
        }
    }
}
