/*
 * Wraps PbManager's singleton calls so that each JSON result reaches the caller as a Map, parsed
 * with PbManager's own Gson instance. init sets up the scanner, the status listener and the raw
 * packet listener. The other methods pass straight through to PbManager, parsing only the final
 * result.
 */
package com.peltelin.lumi_device

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.peltelin.lumi_device.jl.PbManager

/**
 * BleService 使用的设备层入口：把 PbManager 的 JSON 回调（BaseResponse 或状态）转成 Map。
 */
class LumiDeviceManager {
    private val TAG = "LumiDeviceManager"
    /**
     * TypeToken keeps the generic Map type that erasure would otherwise lose, so Gson builds a
     * map; with Any? values, Gson reads JSON numbers as Double.
     */
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    private fun toMap(json: String): Map<String, Any?> = PbManager.gsonInstance.fromJson(json, mapType)

    fun init(context: Context, onStatus: (Map<String, Any?>) -> Unit, onPacket: (ByteArray) -> Unit) {
        PbManager.initScanner(context) { Log.i(TAG, "initScanner: $it") }
        PbManager.setUpBleStatusListener { onStatus(toMap(it)) }
        PbManager.registerCustomPacketListener(onPacket)
    }

    fun connect(context: Context, mac: String, callback: (Map<String, Any?>) -> Unit) =
        PbManager.connectByMac(context, mac) { callback(toMap(it)) }

    fun disconnect(callback: (Map<String, Any?>) -> Unit) = PbManager.disconnect { callback(toMap(it)) }

    fun disconnectWhenBluetoothOff() = PbManager.disconnectWhenBluetoothOff()

    fun isConnected(): Boolean = PbManager.isDeviceConnected()

    fun sendCustomPacket(packet: ByteArray): Boolean = PbManager.sendCustomPacket(packet)

    /**
     * Install progress is only logged here; the caller's callback fires only for the final result.
     */
    fun installWatchFace(filePath: String, callback: (Map<String, Any?>) -> Unit) =
        PbManager.addNewWatchTheme(filePath, { Log.d(TAG, "表盘安装进度: $it") }) { callback(toMap(it)) }

    fun installWatchPackage(filePath: String, callback: (Map<String, Any?>) -> Unit) =
        PbManager.updateWatchResource(filePath, { total, index, pct ->
            Log.d(TAG, "表盘包安装进度: $index/$total $pct")
        }) { callback(toMap(it)) }
}
