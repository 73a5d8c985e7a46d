/*
 * Bridges Dart and the native AgentService. Calls on one MethodChannel are validated and forwarded
 * to AgentService, and its events and FFT frames flow back to Dart over two EventChannels.
 * onAttachedToEngine must run first: it assigns the lateinit channels, registers the transport
 * factories, initializes AgentService, and subscribes this plugin as listener and FFT callback.
 * onDetachedFromEngine reverses those subscriptions. Each EventChannel has its own sink, which
 * exists only while Dart listens, so anything emitted with no listener is dropped.
 */
package com.peltelin.agent_service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.peltelin.agent_transport.FftDataPacket
import com.peltelin.coze_voice_service.CozeTransportBootstrap
import com.peltelin.webrtc.TransportBootstrap
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.Throws
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class AgentServicePlugin: FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
 AgentServiceListener {

    /**
     * Assigned only in onAttachedToEngine; onDetachedFromEngine dereferences them, so it must not
     * run before attach.
     */
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var fftEventChannel: EventChannel
    private lateinit var context: Context
    /**
     * Set by onListen and cleared by onCancel or detach; while it is null, the safe call in
     * onEvent drops events silently.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Managed by the anonymous handler on the FFT channel, independently of eventSink, so Dart can
     * subscribe to either stream alone.
     */
    private var fftEventSink: EventChannel.EventSink? = null

    private val TAG = "AgentServicePlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context= flutterPluginBinding.applicationContext
        // The Dart side must use identical channel names to reach these handlers.
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.agent_service")
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.agent_service/events")
        eventChannel.setStreamHandler(this)

        // FFT数据专用EventChannel
        fftEventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "com.peltelin.agent_service/fft")
        fftEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                fftEventSink = events
                Log.d(TAG, "FFT EventChannel 监听已建立")
            }

            override fun onCancel(arguments: Any?) {
                fftEventSink = null
                Log.d(TAG, "FFT EventChannel 监听已取消")
            }
        })

        // 注册插件内置的默认传输工厂（webrtc + small_websocket + Coze(coze_voice_service)）
        TransportBootstrap.ensureRegistered(context)
        // Fully qualified because the imported TransportBootstrap is the webrtc one; this variant
        // takes no context.
        com.peltelin.small_websocket.TransportBootstrap.ensureRegistered()
        CozeTransportBootstrap.ensureRegistered(context)

        // Initialization happens before addListener and setFFTDataCallback, which detach later
        // reverses with removeListener and a null callback.
        AgentService.initialize(context)
        // 注册为AgentService的状态监听器
        AgentService.addListener(this)

        // 设置FFT数据回调
        AgentService.setFFTDataCallback { audioType, fftData ->
            sendFFTData(audioType, fftData)
        }

        Log.i(TAG, "AgentService 插件已加载")
    }

    /**
     * Every branch replies through result exactly once. The early returns after result.error
     * prevent a second reply, and unknown method names fall through to notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startAgentService" -> {
                try {
                    // The map is serialized with JSONObject and handed to BleMediaService as the
                    // config_json extra, so its values must be JSON-representable.
                    val config = call.argument<Map<String, Any>>("config")
                    if (config == null) {
                        result.error("INVALID_ARGUMENTS", "配置参数不能为空", null)
                        return
                    }

                    Log.d(TAG, "启动BleMediaService前台服务")
                    val serviceIntent = Intent(context, BleMediaService::class.java).apply {
                        putExtra("config_json", JSONObject(config).toString())
                    }

                    // The true reply below only confirms that the start request was issued, not
                    // that the service is running.
                    context.startForegroundService(serviceIntent);
                    Log.d(TAG, "AgentService 已触发启动，配置: ${config.keys}")

                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "启动AgentService失败", e)
                    result.error("SERVICE_START_ERROR", "启动AgentService失败: ${e.message}", null)
                }
            }

            "startSession" -> {
                // Matching is case-insensitive, and anything unrecognized or missing falls back to
                // the phone mic. For example, "BLE_Device" becomes "ble_device" and maps to
                // BLE_DEVICE, while "usb" maps to SYSTEM_MIC.
                val audioSourceKey = call.argument<String>("audioSource")?.lowercase() ?: "system_mic"
                val sessionId = call.argument<String>("sessionId")
                val roleId = call.argument<String>("roleId")
                val authToken = call.argument<String>("authToken")
                val transportType = call.argument<String>("transportType")
                // These arguments are optional and are passed through as null when absent.
                val connectionConfig = call.argument<Map<String, Any?>>("connectionConfig")

                val audioSource = when(audioSourceKey) {
                    "ble", "ble_device" -> AudioSource.BLE_DEVICE
                    else -> AudioSource.SYSTEM_MIC
                }

                val started = AgentService.startSession(
                    audioSource,
                    sessionId = sessionId,
                    roleId = roleId,
                    token = authToken,
                    transportType = transportType,
                    connectionConfig = connectionConfig
                )

                // Whatever startSession returns is forwarded unchanged as the reply.
                result.success(started)
            }

            "stopSession" -> {
                // The outcome of stopSession is not checked; the reply is always true.
                AgentService.stopSession()
                result.success(true)
            }

            "setActiveSessionId" -> {
                // Trimmed before validation, so a whitespace-only id is rejected just like a
                // missing one.
                val sessionId = call.argument<String>("sessionId")?.trim()
                if (sessionId.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "sessionId is required", null)
                } else {
                    AgentService.setDefaultSessionId(sessionId)
                    result.success(true)
                }
            }

            "updateConnectOptions" -> {
                val options = call.argument<Map<String, Any>>("options")
                // isNullOrEmpty rejects both an absent map and an empty one; the entries
                // themselves are not checked.
                if (options.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "options is required", null)
                } else {
                    AgentService.updateConnectOptions(options)
                    result.success(true)
                }
            }

            "setGreetingAudioPath" -> {
                val roleId = call.argument<String>("roleId")?.trim()
                if (roleId.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "roleId is required", null)
                } else {
                    // audioPath is optional and not validated: null, or the trimmed string even if
                    // it ends up empty, is passed on.
                    val audioPath = call.argument<String>("audioPath")?.trim()
                    AgentService.setGreetingAudioPath(roleId, audioPath)
                    result.success(true)
                }
            }

            "updateRoleId" -> {
                val roleId = call.argument<String>("roleId")?.trim()
                if (roleId.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENTS", "roleId is required", null)
                } else {
                    AgentService.updateRoleId(roleId)
                    result.success(true)
                }
            }


            "sendFunctionCallResult" -> {
                try {
                    val functionName = call.argument<String>("functionName")
                    // isNullOrBlank rejects whitespace-only names, but an accepted name is passed
                    // on untrimmed.
                    if (functionName.isNullOrBlank()) {
                        result.error("INVALID_ARGUMENTS", "functionName is required", null)
                        return
                    }

                    val toolCallId = call.argument<String>("toolCallId")
                    // The "arguments" key wins; "args" is read only when "arguments" is absent.
                    val arguments = call.argument<Map<String, Any>>("arguments")
                        ?: call.argument<Map<String, Any>>("args")
                    // result and error are independent optional payloads; both may be null and
                    // both are forwarded.
                    val resultPayload = call.argument<Map<String, Any>>("result")
                    val errorPayload = call.argument<Map<String, Any>>("error")

                    val success = AgentService.sendFunctionCallResult(
                        functionName,
                        toolCallId,
                        arguments,
                        resultPayload,
                        errorPayload
                    )
                    result.success(success)
                } catch (e: Exception) {
                    Log.e(TAG, "发送函数调用结果失败", e)
                    result.error("FUNCTION_RESULT_ERROR", "发送函数调用结果失败: ${e.message}", null)
                }
            }

            "getCurrentSessionStatus" -> {
                // The returned value goes to Dart unchanged, so it must be a type the channel's
                // standard codec can encode.
                result.success(AgentService.getCurrentSessionStatus())
            }

            "processTextInput" -> {
                try {
                    val text = call.argument<String>("text")?.trim()
                    val shouldSpeak = call.argument<Boolean>("speakResponse") ?: true
                    val sessionId = call.argument<String>("sessionId")?.trim()
                    // Text is checked first, so empty text replies false rather than an error,
                    // even when sessionId is also missing.
                    if (text.isNullOrEmpty()) {
                        result.success(false)
                        return
                    }
                    if (sessionId.isNullOrEmpty()) {
                        result.error("INVALID_ARGUMENTS", "sessionId is required", null)
                        return
                    }

                    val success = AgentService.processTextInput(text, sessionId, shouldSpeak)
                    result.success(success)
                } catch (e: Exception) {
                    Log.e(TAG, "发送文本到AgentService失败", e)
                    result.error("TEXT_INPUT_ERROR", "发送文本失败: ${e.message}", null)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Removing the listener and FFT callback stops AgentService from calling into this detached
     * instance; nulling the sinks means any sends still queued find no sink.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 移除监听器
        AgentService.removeListener(this)
        AgentService.setFFTDataCallback(null)

        eventSink = null
        fftEventSink = null
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        fftEventChannel.setStreamHandler(null)
    }

    // StreamHandler 实现
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        Log.d(TAG, "EventChannel 监听已建立")
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        Log.d(TAG, "EventChannel 监听已取消")
    }

    // AgentServiceListener 实现
    @Throws(JSONException::class)
    override fun onEvent(eventName: String, data: Map<String, Any?>) {
        // Null values are skipped, and JSONObject.wrap turns maps, collections and arrays into
        // nested JSON. For example, {"level": 3, "note": null} yields {"level":3}.
        val jsonObject = JSONObject()
        for ((key, value) in data) {
            if (value != null) {
                jsonObject.put(key, JSONObject.wrap(value))
            }
        }
        val eventPayload = JSONObject().apply {
            put("event", eventName)
            // data is stored as a string, so the payload is double-encoded: onEvent("state", {"a":
            // 1}) sends {"event":"state","data":"{\"a\":1}"}, and Dart must decode data a second
            // time.
            put("data", jsonObject.toString())
        }

        val payloadJson = eventPayload.toString()
        // 在主线程发送事件到Flutter
        MainScope().launch {
            try {
                // eventSink is read when the coroutine runs, not when it is launched, so a cancel
                // in between means nothing is sent.
                eventSink?.success(payloadJson)
            } catch (e: Exception) {
                Log.e(TAG, "事件发送失败", e)
            }
        }
    }

    /**
     * 发送FFT数据到Flutter层
     *
     * @param audioType 音频类型
     * @param fftData FFT数据包
     */
    private fun sendFFTData(audioType: String, fftData: FftDataPacket) {
        // Unlike onEvent, this map goes directly over the standard codec rather than as a JSON
        // string; toList copies the packet's data into a List.
        val data = mapOf(
            "type" to audioType,
            "sampleRate" to fftData.sampleRate,
            "fftSize" to fftData.fftSize,
            "data" to fftData.data.toList()
        )

        // 在主线程发送FFT数据到Flutter
        MainScope().launch {
            try {
                fftEventSink?.success(data)
            } catch (e: Exception) {
                Log.e(TAG, "FFT数据发送失败", e)
            }
        }
    }
}
