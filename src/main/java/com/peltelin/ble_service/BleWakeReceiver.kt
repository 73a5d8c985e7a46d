/*
 * Starts a foreground service when the custom BLE scan broadcast arrives. The service class is
 * looked up by name at runtime, so this module has no compile-time link to it. The start happens
 * only when RECORD_AUDIO is granted. A missing class, a missing permission or any failure while
 * starting is logged, and the broadcast is then dropped.
 */
package com.peltelin.ble_service

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * BLE扫描广播接收器
 * 收到BLE扫描广播后启动前台服务
 */
class BleWakeReceiver : BroadcastReceiver() {
    private val TAG = "BleWakeReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "收到BLE扫描广播: ${intent.action}")
        
        // Any other action only produces the log line above.
        if (intent.action == "com.peltelin.ble_service.ACTION_BLE_SCAN") {
            startBleService(context)
        }
    }

    private fun startBleService(context: Context) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // 动态加载服务类，不存在时跳过
                val serviceClass = try {
                    Class.forName("com.peltelin.agent_service.BleMediaService")
                } catch (e: ClassNotFoundException) {
                    Log.e(TAG, "BleMediaService不存在")
                    // This return leaves startBleService entirely, so nothing is started.
                    return
                }
                
                val startIntent = Intent().apply {
                    setClassName(context, serviceClass.name)
                    // The scan action is passed on to the started service unchanged.
                    action = "com.peltelin.ble_service.ACTION_BLE_SCAN"
                }
                
                // Android expects a service started this way to call startForeground soon after it
                // starts; any exception thrown here lands in the outer catch.
                context.startForegroundService(startIntent)
                Log.i(TAG, "已启动前台服务: ${serviceClass.name}")
            } else {
                Log.i(TAG, "RECORD_AUDIO 权限未授予，跳过启动服务（等待用户授权）")
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动BLE服务失败: ${e.message}", e)
        }
    }
}
