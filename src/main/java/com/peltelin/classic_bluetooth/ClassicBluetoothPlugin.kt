/*
 * Exposes Android classic Bluetooth to Flutter through a method channel for queries and an event
 * channel for live updates. Adapter-enabled queries are answered directly, while the
 * connected-device list is answered from a helper callback. Subscribing to the event channel
 * stores the sink and starts the helper's monitoring. Its callbacks turn adapter states and device
 * connects or disconnects into maps carrying a type, a payload and a millisecond timestamp.
 * Bluetooth turning off, or any classic device disconnecting, also forces the BLE service to
 * disconnect.
 */
package com.peltelin.classic_bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import com.peltelin.ble_service.BleService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ClassicBluetoothPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var context: Context
    private lateinit var bluetoothHelper: ClassicBluetoothHelper
    /**
     * Null whenever no Dart listener is subscribed. sendEvent then drops events instead of queuing
     * them.
     */
    private var eventSink: EventChannel.EventSink? = null
    
    private val TAG = "ClassicBluetoothPlugin"

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        context = flutterPluginBinding.applicationContext
        // The helper is built before either channel gets a handler, so no handler can reach the
        // lateinit field uninitialized.
        bluetoothHelper = ClassicBluetoothHelper(context)
        
        // 方法通道
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.peltelin.classic_bluetooth/methods"
        )
        channel.setMethodCallHandler(this)

        // 事件通道
        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.peltelin.classic_bluetooth/events"
        )
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                // Monitoring starts when Dart subscribes, not on attach, so state callbacks only
                // run while a sink exists; onCancel stops it again.
                // The helper reports the current state as soon as monitoring starts.
                startBluetoothStateMonitoring()
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                // Clearing the sink before stopping monitoring means any late callback finds no
                // sink and its event is discarded.
                bluetoothHelper.stopBluetoothStateMonitoring()
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getConnectedDevices" -> {
                getConnectedDevices(result)
            }
            "isBluetoothEnabled" -> {
                // Answered synchronously with the helper's Boolean, unlike getConnectedDevices,
                // which may answer later from a callback.
                result.success(bluetoothHelper.isBluetoothEnabled())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 获取已连接的经典蓝牙设备列表
     */
    private fun getConnectedDevices(result: MethodChannel.Result) {
        // A disabled adapter yields an empty list rather than an error, so Dart sees "off" and
        // "nothing connected" the same way.
        if (!bluetoothHelper.isBluetoothEnabled()) {
            result.success(emptyList<Map<String, String>>())
            return
        }
        
        // Only the HEADSET profile is queried, so devices connected solely through other profiles
        // are not listed. The result is completed inside the callback, exactly once by either
        // onSuccess or onError.
        bluetoothHelper.getConnectedBluetoothDevices(
            BluetoothProfile.HEADSET,
            object : ClassicBluetoothHelper.BluetoothDevicesCallback {
                override fun onSuccess(devices: List<Map<String, String>>) {
                    result.success(devices)
                }

                override fun onError(code: String, message: String) {
                    result.error(code, message, null)
                }
            }
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Handlers are removed first so no new calls or subscriptions arrive during teardown.
        // Monitoring is stopped before the helper is disposed.
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        bluetoothHelper.stopBluetoothStateMonitoring()
        bluetoothHelper.dispose()
    }

    /**
     * 立即报告当前的蓝牙状态
     */
    private fun reportCurrentBluetoothState() {
        try {
            val bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null) {
                val currentState = when (bluetoothAdapter.state) {
                    android.bluetooth.BluetoothAdapter.STATE_ON -> "on"
                    android.bluetooth.BluetoothAdapter.STATE_OFF -> "off"
                    android.bluetooth.BluetoothAdapter.STATE_TURNING_ON -> "turningOn"
                    android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF -> "turningOff"
                    else -> "unknown"
                }
                
                sendEvent(mapOf(
                    "type" to "stateChanged",
                    "state" to currentState,
                    "timestamp" to System.currentTimeMillis()
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "蓝牙状态获取失败", e)
        }
    }

    /**
     * 启动蓝牙状态监听
     */
    private fun startBluetoothStateMonitoring() {
        bluetoothHelper.startBluetoothStateMonitoring(object : ClassicBluetoothHelper.BluetoothStateCallback {
            override fun onBluetoothStateChanged(state: ClassicBluetoothHelper.BluetoothState) {
                // The when covers every BluetoothState value without an else, so adding a value to
                // that enum forces a new mapping here.
                val stateString = when (state) {
                    ClassicBluetoothHelper.BluetoothState.ON -> "on"
                    ClassicBluetoothHelper.BluetoothState.OFF -> "off"
                    ClassicBluetoothHelper.BluetoothState.TURNING_ON -> "turningOn"
                    ClassicBluetoothHelper.BluetoothState.TURNING_OFF -> "turningOff"
                    ClassicBluetoothHelper.BluetoothState.UNKNOWN -> "unknown"
                }
                
                // 检查蓝牙是否被关闭
                if (state == ClassicBluetoothHelper.BluetoothState.OFF) {
                    // The BLE disconnect runs before the event is sent. A failure is only logged,
                    // so the stateChanged event still reaches Dart.
                    try {
                        BleService.disconnect()
                        Log.d(TAG, "经典蓝牙设备断开，已触发BLE强制断开连接")
                    } catch (e: Exception) {
                        Log.e(TAG, "调用BLE强制断开连接失败: ${e.message}", e)
                    }
                }
                
                val event = mapOf<String, Any>(
                    "type" to "stateChanged",
                    "state" to stateString,
                    "timestamp" to System.currentTimeMillis()
                )
                sendEvent(event)
            }

            override fun onDeviceConnected(device: Map<String, String>) {
                // A missing name becomes a placeholder label and a missing address becomes an
                // empty string, so Dart always gets both keys as strings. Any other keys in the
                // helper's map are dropped.
                val event = mapOf<String, Any>(
                    "type" to "deviceConnected",
                    "device" to mapOf<String, String>(
                        "name" to (device["name"] ?: "未知设备"),
                        "address" to (device["address"] ?: ""),
                    ),
                    "timestamp" to System.currentTimeMillis()
                )
                Log.d(TAG, "经典蓝牙设备连接")
                sendEvent(event)
            }

            override fun onDeviceDisconnected(device: Map<String, String>) {
                try {
                    // Runs for every classic disconnect, whichever device it was. As with the OFF
                    // state, an exception here is logged and the event below is still sent.
                    BleService.disconnect()
                    Log.d(TAG, "经典蓝牙设备断开，已触发BLE强制断开连接")
                } catch (e: Exception) {
                    Log.e(TAG, "调用BLE强制断开连接失败: ${e.message}", e)
                }
                val event = mapOf<String, Any>(
                    "type" to "deviceDisconnected",
                    "device" to mapOf<String, String>(
                        "name" to (device["name"] ?: "未知设备"),
                        "address" to (device["address"] ?: "")
                    ),
                    "timestamp" to System.currentTimeMillis()
                )
                sendEvent(event)
            }
        })
    }

    /**
     * 发送事件到Flutter
     */
    private fun sendEvent(event: Map<String, Any>) {
        try {
            // With no subscriber, the event is silently discarded.
            eventSink?.let { sink ->
                sink.success(event)
            }
        } catch (e: Exception) {
            // Exceptions from the sink are logged and not rethrown, so they never propagate back
            // into the helper's callback.
            Log.e(TAG, "事件发送失败", e)
        }
    }
}
