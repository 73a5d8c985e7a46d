/*
 * After boot, for either the standard action or the quick-boot action, starts the same by-name
 * service as the scan receiver, but only when RECORD_AUDIO is granted. A missing class or a
 * missing permission is only logged.
 */
package com.peltelin.ble_service

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"
    override fun onReceive(ctx: Context, intent: Intent) {
        // QUICKBOOT_POWERON is handled the same way as the standard boot-completed action.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || intent.action == "android.intent.action.QUICKBOOT_POWERON") {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // 动态加载服务类，不存在时跳过
                val serviceClass = try {
                    Class.forName("com.peltelin.agent_service.BleMediaService")
                } catch (e: ClassNotFoundException) {
                    Log.i(TAG, "BleMediaService不存在")
                    return
                }
                
                Log.i(TAG, "权限已授予，启动前台服务")
                // Unlike the scan receiver, this intent carries no action and the call is not
                // wrapped in try/catch.
                ctx.startForegroundService(Intent(ctx, serviceClass))
            } else {
                Log.i(TAG, "RECORD_AUDIO 权限未授予，跳过启动服务（等待用户授权）")
            }
        }
    }
}
