/*
 * Runs as a foreground service that, when created, posts an ongoing low-importance notification
 * with the microphone and connected-device types, initializes AgentService and loads the stored
 * Supabase auth config. Each start command first applies an optional config_json extra to
 * AgentService's connect options. It then asks AgentService to attach BLE audio and, if that
 * succeeds and BleService is not yet connected, starts a connection. When the service is
 * destroyed, it stops the session before detaching BLE audio. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package com.peltelin.agent_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import com.peltelin.ble_service.BleConstReexport
import com.peltelin.ble_service.BleService
import com.peltelin.supabase_auth.SupabaseAuthManager
import org.json.JSONObject

/**
 * 前台媒体服务：由 startAgentService、开机、BLE 后台扫描和配对设备出现时启动，
 * 持有 AgentService 的 Context，并连接 BLE 设备以接收音频与唤醒信号。
 */
class BleMediaService : Service() {
    private val TAG = "BleMediaService"

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(BleConstReexport.CHANNEL_ID, "蓝牙设备", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, BleConstReexport.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("语音助手服务运行中")
            .setOngoing(true)
            .build()
        // The foreground notification is posted before any other setup, so AgentService
        // initialization and auth loading both run after the service is already in the foreground.
        startForeground(
            BleConstReexport.FOREGROUND_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        AgentService.initialize(applicationContext)
        // 没有 Dart 时（开机、BLE 唤醒）会话也需要 token
        val authReady = runCatching { SupabaseAuthManager.initializeFromStoredConfig(applicationContext) }.getOrDefault(false)
        Log.i(TAG, "前台服务已创建，Supabase 配置加载: $authReady")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A malformed JSON string is caught and logged, and the connect step below still runs with
        // whatever options AgentService already holds.
        intent?.getStringExtra("config_json")?.let { json ->
            runCatching { AgentService.updateConnectOptions(AgentService.jsonToMap(JSONObject(json))) }
                .onFailure { Log.e(TAG, "config_json 解析失败", it) }
        }
        Log.i(TAG, "onStartCommand action=${intent?.action} mac=${intent?.getStringExtra("mac")}")
        // 开机（无 action）、ACTION_BLE_SCAN、DEVICE_APPEARED 都连接已配对的设备
        if (AgentService.attachBleAudio() && !BleService.isConnected()) {
            BleService.connect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        AgentService.stopSession()
        AgentService.detachBleAudio()
        Log.i(TAG, "前台服务已销毁")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
