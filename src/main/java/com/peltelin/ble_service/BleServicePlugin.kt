/*
 * Bridges a Flutter app to the native BLE layer: one MethodChannel dispatches named calls to
 * static BleService operations and to a BleCompanionManager, while two EventChannels carry events
 * back to Dart. onAttachedToEngine must run first, since it registers the handler, opens the event
 * channels, initializes BleService with the application context and registers this object as its
 * callback. BleService callbacks become maps tagged with a "type" key and go out through the
 * status sink on the main thread. Device association is asynchronous: the Flutter Result is parked
 * in pendingAssociationResult and answered later from onActivityResult or
 * onAssociationRequestFailed, which needs an attached Activity.
 */
package com.peltelin.ble_service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * One instance serves as method handler, activity-result listener, BleService callback and
 * association callback, so its fields are shared state read and written from all of these entry
 * points.
 */
class BleServicePlugin : 
    FlutterPlugin,
    MethodCallHandler, 
    ActivityAware,
    PluginRegistry.ActivityResultListener,
    BleService.Callback,
    BleCompanionManager.AssociationCallback {
  
    private val TAG = "BleServicePlugin"
    
  // The MethodChannel that will the communication between Flutter and native Android
  private lateinit var methodChannel : MethodChannel
  // EventChannel for data events
  private var dataEventChannel: EventChannel? = null
  // EventChannel for status events (connection, scan results)
  private var statusEventChannel: EventChannel? = null
  // EventSink for data events
  private var dataEventSink: EventChannel.EventSink? = null
  // EventSink for status events
  private var statusEventSink: EventChannel.EventSink? = null
  /**
   * Set only in onAttachedToEngine; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var context: Context

  /**
   * Null whenever no Activity is attached, including between a configuration-change detach and
   * reattach; startDeviceAssociation answers NO_ACTIVITY in that window.
   */
  private var activity: Activity? = null
  /**
   * Also lateinit, so the association branches of onMethodCall and onActivityResult depend on
   * onAttachedToEngine having run.
   */
  private lateinit var bleCompanionManager: BleCompanionManager
  /**
   * Holds the Flutter Result of a running startDeviceAssociation until onActivityResult or
   * onAssociationRequestFailed answers it. Each answer sets it back to null, so a Result is
   * answered at most once. A second call before the first finishes answers the earlier Result
   * with false before taking its place.
   */
  private var pendingAssociationResult: Result? = null
  
  // 用于在主线程发送事件
  private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "BleServicePlugin onAttachedToEngine")
    
    // 创建 MethodChannel（用于方法调用）
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.ble_service")
    // The channel name must match the one used on the Dart side, or calls never reach
    // onMethodCall.
    methodChannel.setMethodCallHandler(this)
    
    // 创建 EventChannel（用于事件流）
    setupEventChannels(flutterPluginBinding)
    
    // 初始化 BleService 的回调
    context = flutterPluginBinding.applicationContext
    // The application context is passed so BleService holds nothing tied to an Activity lifetime.
    BleService.initialize(context)
    // Paired with removeCallback in onDetachedFromEngine; the BleService.Callback overrides below
    // only fire while this registration is in place.
    BleService.addCallback(this)
    
    // 初始化 CompanionDeviceManager
    bleCompanionManager = BleCompanionManager(context)
    // Routes the association dialog and failure callbacks of the manager to the overrides at the
    // end of this class.
    bleCompanionManager.setAssociationCallback(this)
  }
  
  /**
   * 设置事件通道
   */
  private fun setupEventChannels(binding: FlutterPlugin.FlutterPluginBinding) {
    // 数据事件通道
    dataEventChannel = EventChannel(
      binding.binaryMessenger,
      "com.peltelin.ble_service/data_events"
    )
    // The data stream handler only stores and clears its sink; no event is sent through it here.
    dataEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        dataEventSink = events
      }

      override fun onCancel(arguments: Any?) {
        dataEventSink = null
      }
    })
    
    // 状态事件通道（扫描结果、连接状态）
    statusEventChannel = EventChannel(
      binding.binaryMessenger,
      "com.peltelin.ble_service/status_events"
    )
    // Listening on the status stream both stores the sink and hands BleService an emitter; the
    // lambda reads statusEventSink each time it runs, so it always targets the current sink.
    statusEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        statusEventSink = events
        // 设置到 BleService，以便立即发送事件
        BleService.setStatusEventEmitter { event ->
          sendEvent(statusEventSink, event, "发送设备状态事件异常")
        }
      }

      override fun onCancel(arguments: Any?) {
        // The emitter is removed before the sink is cleared, so BleService stops pushing status
        // events as soon as Dart cancels.
        BleService.setStatusEventEmitter(null)
        statusEventSink = null
      }
    })
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
      // Without this listener the association dialog's result would never reach onActivityResult
      // and the parked Result would stay unanswered.
      binding.addActivityResultListener(this)
      activity = binding.activity
  }

  /**
   * Only the Activity reference is dropped; a new one arrives in
   * onReattachedToActivityForConfigChanges.
   */
  override fun onDetachedFromActivityForConfigChanges() {
      activity = null
    }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
      // The new binding gets its own listener registration so association results keep arriving
      // after the configuration change.
      binding.addActivityResultListener(this)
      activity = binding.activity
    }

  override fun onDetachedFromActivity() {
      activity = null
  }

  /**
   * Returns false for any other request code so other listeners can claim it; for the association
   * code it returns true on both outcomes because the result is consumed here.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
      Log.i(TAG, "onActivityResult: requestCode=$requestCode resultCode=$resultCode data=${data != null}")
      
      // Only the association request's result is taken; one that handleAssociationResult rejects
      // is reported to Flutter as a failed association (false), not as an error.
      if (requestCode != BleCompanionManager.REQUEST_CODE_ASSOCIATE) return false
      // handleAssociationResult decides success; either way the parked Result is answered and
      // cleared so a later association starts from a clean state.
      if (bleCompanionManager.handleAssociationResult(requestCode, resultCode, data)) {
          Log.i(TAG, "Association result handled: success")
          // 关联成功
          pendingAssociationResult?.success(true)
          pendingAssociationResult = null
          return true
      } else {
          Log.w(TAG, "Association result not handled, treating as failure")
          // 关联失败
          pendingAssociationResult?.success(false)
          pendingAssociationResult = null
          return true
        }
    }

  /**
   * 在主线程上发送事件
   */
  private fun <T> sendEvent(eventSink: EventChannel.EventSink?, data: T, errorPrefix: String) {
    // With no listener the sink is null and the event is dropped, so events produced before Dart
    // listens are lost.
    eventSink?.let { sink ->
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // 已经在主线程，直接发送
        try {
          sink.success(data)
        } catch (e: Exception) {
          // Failures are only logged with the given prefix and never thrown back into the
          // BleService caller.
          Log.e(TAG, "$errorPrefix: ${e.message}", e)
        }
      } else {
        // 在非主线程，需要切换到主线程
        mainHandler.post {
          // The sink was captured when sendEvent ran, so a posted event still goes to that sink
          // even if onCancel cleared the field before the post executes.
          try {
            sink.success(data)
          } catch (e: Exception) {
            Log.e(TAG, "$errorPrefix: ${e.message}", e)
          }
        }
      }
    }
  }
  
  /**
   * Undoes the registrations made in onAttachedToEngine and clears the status emitter, so
   * BleService no longer calls into this instance.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    BleService.removeCallback(this)
    BleService.setStatusEventEmitter(null)
    dataEventChannel?.setStreamHandler(null)
    statusEventChannel?.setStreamHandler(null)
  }

  /**
   * Most branches answer the Result once before returning; disconnectSync answers later from its
   * callback, and a successful startDeviceAssociation answers later from the activity or
   * association callbacks.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      // ========== 连接管理 ==========
      "connect" -> {
        BleService.connect()
        result.success(null)
      }
      "disconnect" -> {
        BleService.disconnect()
        result.success(null)
      }
      "disconnectSync" -> {
        // The completion callback's thread is not fixed here, so the answer is posted to the main
        // looper because Flutter Result methods must be called on the platform thread.
        BleService.disconnectAndWait { success ->
          // 切换到主线程发送结果
          mainHandler.post {
            result.success(success)
          }
        }
      }
      "isConnected" -> {
        result.success(BleService.isConnected())
      }
      "isBleConnected" -> {
        // Same answer as isConnected; both names call BleService.isConnected().
        result.success(BleService.isConnected())
      }
      
      // ========== 设备信息 ==========
      "getDeviceInfo" -> {
        // A missing address becomes the empty string and is passed on unchanged rather than
        // rejected.
        val macAddress = call.argument<String>("address") ?: ""
        val deviceInfo = BleService.getDeviceInfo(macAddress)
        Log.d(TAG, "getDeviceInfo " + deviceInfo)
        result.success(deviceInfo)
      }
      "getDeviceList" -> {
        // A missing deviceName likewise becomes the empty string before the lookup.
        val deviceName = call.argument<String>("deviceName") ?: ""
        val deviceInfos = BleService.getDeviceInfos(deviceName)
        Log.d(TAG, "getDeviceList " + deviceInfos)
        result.success(deviceInfos)
      }
      "getProductId" -> {
        result.success(BleService.requestDeviceId())
      }
      "getDeviceVersion" -> {
        result.success(BleService.requestDeviceVersion())
      }
      "getBatteryInfo" -> {
        result.success(BleService.requestBatteryInfo())
      }
      "requestSyncSummary" -> {
        result.success(BleService.requestSyncSummary())
      }
      "isBluetoothOn" -> {
        result.success(BleService.isBluetoothOn())
      }
      "isBluetoothReady" -> {
        result.success(BleService.isBluetoothReady())
      }
      
      // ========== 扫描控制 ==========
      "startScanWithManufacturerData" -> {
        // deviceName and manufacturerId may be null and are passed through as null; only timeout
        // gets a default, 15000 when absent.
        val deviceName = call.argument<String>("deviceName")
        val manufacturerId = call.argument<Int>("manufacturerId")
        val manufacturerDataPrefix = 
          call.argument<List<Number>>("manufacturerDataPrefix")
        val timeout = call.argument<Int>("timeout") ?: 15000
        val prefixBytes = 
          manufacturerDataPrefix?.map { it.toByte() }?.toByteArray()
        result.success(BleService.startScanWithManufacturerData(
          deviceName, manufacturerId, prefixBytes, timeout
        ))
      }
      "stopScan" -> {
        result.success(BleService.stopScan())
      }
      
      // ========== 音量控制 ==========
      "setVolume" -> {
        // Setter branches follow one pattern: a missing argument yields an INVALID_ARGUMENT error,
        // while value ranges are not checked here and are left to BleService.
        val level = call.argument<Int>("level")
        if (level != null) {
          result.success(BleService.setVolume(level))
        } else {
          result.error("INVALID_ARGUMENT", "level 不能为空", null)
        }
      }
      
      // ========== 电机控制 ==========
      "setMotorSwitch" -> {
        val enabled = call.argument<Boolean>("enabled")
        if (enabled != null) {
          result.success(BleService.setMotorSwitch(enabled))
        } else {
          result.error("INVALID_ARGUMENT", "enabled 不能为空", null)
        }
      }
      "setGyroscopeSwitch" -> {
        val enabled = call.argument<Boolean>("enabled")
        if (enabled != null) {
          result.success(BleService.setGyroscopeSwitch(enabled))
        } else {
          result.error("INVALID_ARGUMENT", "enabled 不能为空", null)
        }
      }
      "setRemoteMotor" -> {
        val action = call.argument<Int>("action")
        if (action != null) {
          result.success(BleService.setRemoteMotor(action))
        } else {
          result.error("INVALID_ARGUMENT", "action 不能为空", null)
        }
      }
      
      // ========== 亮度控制 ==========
      "setBrightness" -> {
        val level = call.argument<Int>("level")
        if (level != null) {
          result.success(BleService.setBrightness(level))
        } else {
          result.error("INVALID_ARGUMENT", "level 不能为空", null)
        }
      }
      
      // ========== 自动开关机 ==========
      "setAutoPowerSwitch" -> {
        val enabled = call.argument<Boolean>("enabled")
        if (enabled != null) {
          result.success(BleService.setAutoPowerSwitch(enabled))
        } else {
          result.error("INVALID_ARGUMENT", "enabled 不能为空", null)
        }
      }
      
      // ========== 表情控制 ==========
      "controlEmotion" -> {
        val primary = call.argument<List<Number>>("primary")
        val secondary = call.argument<List<Number>>("secondary")
        
        // Only the first three numbers are used and toInt truncates, so [1, 2.7, 3, 9] gives
        // EmotionCommand(1, 2, 3).
        if (primary != null && primary.size >= 3) {
          val primaryEmotion = BleService.EmotionCommand(
            primary[0].toInt(),
            primary[1].toInt(),
            primary[2].toInt()
          )
          
          // A secondary list that is absent or shorter than three numbers becomes null instead of
          // an error.
          val secondaryEmotion = if (secondary != null && secondary.size >= 3) {
            BleService.EmotionCommand(
              secondary[0].toInt(),
              secondary[1].toInt(),
              secondary[2].toInt()
            )
          } else {
            null
          }
          
          result.success(BleService.controlEmotion(primaryEmotion, secondaryEmotion))
        } else {
          result.error("INVALID_ARGUMENT", "primary 参数需要至少3个数值", null)
        }
      }
      "setMusicExpression" -> {
        val expressionId = call.argument<Int>("expressionId")
        if (expressionId != null) {
          result.success(BleService.setMusicExpression(expressionId))
        } else {
          result.error("INVALID_ARGUMENT", "expressionId 不能为空", null)
        }
      }
      "setMusicHeadStyle" -> {
        val style = call.argument<Int>("style")
        if (style != null) {
          result.success(BleService.setMusicHeadStyle(style))
        } else {
          result.error("INVALID_ARGUMENT", "style 不能为空", null)
        }
      }
      "controlMusicBeat" -> {
        val enabled = call.argument<Boolean>("enabled")
        if (enabled != null) {
          result.success(BleService.controlMusicBeat(enabled))
        } else {
          result.error("INVALID_ARGUMENT", "enabled 不能为空", null)
        }
      }
      "setRandomExpressionInterval" -> {
        val interval = call.argument<Int>("interval")
        if (interval != null) {
          result.success(BleService.setRandomExpressionInterval(interval))
        } else {
          result.error("INVALID_ARGUMENT", "interval 不能为空", null)
        }
      }
      
      // ========== 动作控制 ==========
      "controlMotion" -> {
        val direction = call.argument<Int>("direction")
        val angle = call.argument<Int>("angle")
        if (direction != null && angle != null) {
          result.success(BleService.controlMotion(direction, angle))
        } else {
          result.error("INVALID_ARGUMENT", "direction/angle 不能为空", null)
        }
      }
      
      // ========== 唤醒控制 ==========
      "setWakeup" -> {
        val wakeup = call.argument<Boolean>("wakeup")
        // A missing wakeup argument skips the BleService call but still answers success with an
        // empty string.
        if (wakeup != null) {
          BleService.setWakeup(wakeup)
        }
        result.success("")
      }
      
      // ========== 设备管理 ==========
      "factoryReset" -> {
        result.success(BleService.factoryReset())
      }
      "notifyBluetoothConnected" -> {
        result.success(BleService.notifyBluetoothConnected())
      }
      "removeBond" -> {
        // A missing macAddress becomes the empty string and is passed to removeBond as is.
        val macAddress = call.argument<String>("macAddress") ?: ""
        result.success(BleService.removeBond(macAddress))
      }
      "sendProtocolCommand" -> {
        val commandId = call.argument<Int>("commandId")
        if (commandId == null) {
          result.error("INVALID_ARGUMENT", "commandId 不能为空", null)
        } else {
          // payload defaults to an empty list, while expectResponse stays null when absent and is
          // passed on that way.
          val payload = call.argument<List<Any>>("payload") ?: emptyList()
          val expectResponse =
            call.argument<Boolean>("expectResponse")
          result.success(
            BleService.sendProtocolCommand(
              commandId,
              payload,
              expectResponse
            )
          )
        }
      }
      
      // ========== OTA 控制 ==========
      "setEnterOta" -> {
        // An absent enterOta counts as false, so setOtaMode(false) is called.
        val enterOta = call.argument<Boolean>("enterOta") ?: false
        BleService.setOtaMode(enterOta)
        result.success(null)
      }
      
      // ========== 表盘管理 ==========
      "installWatchFace" -> {
        val filePath = call.argument<String>("filePath")
        if (filePath != null) {
          result.success(BleService.installWatchFace(filePath))
        } else {
          result.error("INVALID_ARGUMENT", "filePath 不能为空", null)
        }
      }
      "closeAiDialog" -> {
        result.success(BleService.closeAiDialog())
      }
      
      // ========== 固件升级 ==========
      "installWatchPackage" -> {
        val filePath = call.argument<String>("filePath")
        if (filePath != null) {
          result.success(BleService.installWatchPackage(filePath))
        } else {
          result.error("INVALID_ARGUMENT", "filePath 不能为空", null)
        }
      }
      
      // ========== 设备关联管理 ==========
      "startDeviceAssociation" -> {
        // 保存 Result，等待 Activity Result 回调；上一次未完成的请求以 false 结束
        pendingAssociationResult?.success(false)
        // The Result is parked before the Activity check, so both early-error paths below must
        // clear it again to avoid answering it twice.
        pendingAssociationResult = result
        
        val deviceNamePattern = call.argument<String>("deviceNamePattern")
        val serviceUuid = call.argument<String>("serviceUuid")
        val macAddress = call.argument<String>("macAddress")
        
        val currentActivity = activity
        if (currentActivity == null) {
          pendingAssociationResult = null
          result.error("NO_ACTIVITY", "没有可用的Activity", null)
          return
        }
        
        // A true return only means the request was launched; the Result stays parked until
        // onActivityResult or onAssociationRequestFailed answers it.
        val success = bleCompanionManager.startAssociation(
          currentActivity,
          deviceNamePattern,
          serviceUuid,
          macAddress
        )
        
        // On a failed launch the Result is answered immediately with an error and never reaches
        // the later callbacks.
        if (!success) {
          pendingAssociationResult = null
          result.error("FAILED", "启动设备关联失败", null)
        }
        // 如果成功，等待 onActivityResult 回调
      }
      
      "registerBackgroundScan" -> {
        bleCompanionManager.registerBackgroundScan()
        result.success(true)
      }
      
      "unregisterBackgroundScan" -> {
        bleCompanionManager.unregisterBackgroundScan()
        result.success(true)
      }
      
      "clearAssociations" -> {
        try {
          // 标记正在清理配对
          BleService.isClearingAssociations().set(true)
          result.success(bleCompanionManager.clearAllAssociations())
        } finally {
          BleService.isClearingAssociations().set(false)
        }
      }
      
      "getPairedMacAddress" -> {
        val macAddress = bleCompanionManager.getPairedMacAddress()
        result.success(macAddress)
      }
      
      "savePairedMacAddress" -> {
        val macAddress = call.argument<String>("macAddress")
        if (macAddress != null) {
          // The address is stored without any format check; only a missing argument is rejected.
          bleCompanionManager.savePairedMacAddress(macAddress)
          result.success(true)
        } else {
          result.error("INVALID_ARGUMENT", "MAC地址参数不能为空", null)
        }
      }
      
      "isCompanionSupported" -> {
        // The answer comes straight from the manager; nothing on the Dart side is consulted.
        result.success(bleCompanionManager.isCompanionDeviceManagerSupported())
      }
      
      "verifyDeviceCanPair" -> {
        // 总是返回 true
        result.success(true)
      }
      
      else -> result.notImplemented()
    }
  }

  // ==================== BleService.Callback 实现 ====================

  override fun onAudioDataReceived(data: ByteArray, info: AudioFrameInfo) {
    // 音频数据不通过事件通道发送
  }

  /**
   * Empty lists are dropped, so Dart never receives a scanResult event with no devices.
   */
  override fun onScanResult(devices: List<Map<String, Any?>>) {
    Log.i(TAG, "BleServicePlugin收到扫描结果: ${devices.size} 个设备")
    if (devices.isNotEmpty()) {
      Log.i(TAG, "通过statusEventSink发送扫描结果到Flutter")
      // 扫描结果通过状态事件通道发送
      sendEvent(statusEventSink, mapOf(
        "type" to "scanResult",
        "devices" to devices
      ), "发送扫描结果异常")
    } else {
      Log.w(TAG, "扫描结果为空，跳过发送")
    }
  }

  override fun onConnectionStateChanged(state: Int) {
    // Codes outside the five known states are still reported, for example 7 becomes "Unknown
    // State(7)", and the raw code travels alongside the text.
    val stateStr = when (state) {
      BleConstReexport.STATE_DISCONNECTED -> "Disconnected"
      BleConstReexport.STATE_CONNECTING -> "Connecting"
      BleConstReexport.STATE_CONNECTED -> "Connected"
      BleConstReexport.STATE_DISCONNECTING -> "Disconnecting"
      BleConstReexport.STATE_ERROR -> "Connection Error"
      else -> "Unknown State($state)"
    }
    
    sendEvent(statusEventSink, mapOf(
      "type" to "connectionStateChanged",
      "state" to state,
      "stateStr" to stateStr
    ), "发送连接状态异常")
  }

  /**
   * The wakeup event carries only its type and no payload.
   */
  override fun onWakeupSignalReceived() {
    sendEvent(statusEventSink, mapOf(
      "type" to "wakeup"
    ), "发送唤醒信号异常")
  }

  override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any?>) {
    // The data is copied into a new map, so the caller's map is left untouched; any existing
    // "type" or "result" keys in it are overwritten.
    sendEvent(statusEventSink, infoData.toMutableMap().apply {
      put("type", "deviceInfo")
      put("result", infoType)
    }, "发送设备信息异常")
  }

  override fun onAssociationDialogShown() {
    // 配对对话框已显示，通知Flutter层
    Log.i(TAG, "配对对话框已显示，通知Flutter层")
    sendEvent(statusEventSink, mapOf(
      "type" to "associationDialogShown"
    ), "发送配对对话框显示事件异常")
  }

  override fun onAssociationRequestFailed(error: CharSequence?) {
    // 配对流程启动失败，清理状态
    Log.e(TAG, "配对流程启动失败: $error")
    // Answers the parked Result with false so Dart's startDeviceAssociation call completes, then
    // clears it so onActivityResult cannot answer it again.
    pendingAssociationResult?.success(false)
    pendingAssociationResult = null
    // Also emitted as a status event; a null error is reported with the message "unknown".
    sendEvent(statusEventSink, mapOf(
      "type" to "associationFailed",
      "message" to (error?.toString() ?: "unknown")
    ), "发送配对失败事件异常")
  }
}
