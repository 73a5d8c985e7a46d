/*
 * Reacts to companion-device association events. When an associated device comes into range, it
 * picks a target service class by name and builds an explicit intent carrying the association id,
 * the display name and, when it can be read, the upper-cased MAC address. It then starts that
 * service in the foreground. Creation and disappearance are only logged.
 */
package com.peltelin.ble_service

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.content.Intent
import android.util.Log

class BleCompanionService : CompanionDeviceService() {
    private val TAG = "BleCompanionService"

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BleCompanionService已创建")
    }

    override fun onDeviceAppeared(info: AssociationInfo) {
        super.onDeviceAppeared(info)
        Log.i(TAG, "检测到配对设备出现: ${info.displayName}, ID: ${info.id}")
        
        try {
            // 创建Intent用于启动BleMediaService（如果不存在则使用BleService）
            val serviceClass = try {
                // Class.forName only checks that the agent service class can be loaded, and only
                // its name is kept; a ClassNotFoundException switches the target to BleService.
                Class.forName("com.peltelin.agent_service.BleMediaService").name
            } catch (e: ClassNotFoundException) {
                // 如果BleMediaService不存在，使用BleService作为替代
                BleService::class.java.name
            }
            
            val intent = Intent().apply {
                setClassName(this@BleCompanionService, serviceClass)
                action = "android.intent.action.DEVICE_APPEARED"
                putExtra("assocId", info.id)
                putExtra("displayName", info.displayName)
                // 通过反射获取设备MAC地址
                try {
                    // getDeviceMacAddress is called by reflection. A missing method or a failed
                    // invoke is caught here, so the intent is still sent without the "mac" extra.
                    // A null result or a non-MacAddress result also leaves the extra out.
                    val macAddress = (info.javaClass.getMethod("getDeviceMacAddress")
                        .invoke(info) as? android.net.MacAddress)?.toString()?.uppercase()
                    macAddress?.let { putExtra("mac", it) }
                } catch (e: Exception) {
                    Log.e(TAG, "获取设备MAC地址失败: ${e.message}", e)
                }
            }
            
            // 启动前台服务
            startForegroundService(intent)
            Log.i(TAG, "已启动服务")
        } catch (e: Exception) {
            Log.e(TAG, "启动服务失败: ${e.message}", e)
        }
    }

    override fun onDeviceDisappeared(info: AssociationInfo) {
        super.onDeviceDisappeared(info)
        Log.i(TAG, "配对设备消失: ${info.displayName}, ID: ${info.id}")
    }
}
