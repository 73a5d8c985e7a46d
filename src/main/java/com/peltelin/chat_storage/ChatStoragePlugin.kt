/*
 * Connects a Flutter method channel named "chat_storage" to a ChatStorageHelper, which does the
 * storage work. When the engine attaches, the plugin keeps the application context, registers
 * itself as the channel's handler and builds the helper. onMethodCall maps each method name to one
 * helper call and fills in defaults for missing arguments. Results go back as strings, maps or the
 * helper's raw value, and any exception is reported as an "EXCEPTION" error carrying its message.
 */
package com.peltelin.chat_storage

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ChatStoragePlugin : FlutterPlugin, MethodCallHandler {
  private val TAG = "ChatStoragePlugin"
  
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * These are set only in onAttachedToEngine, so touching them before attach throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var chatStorageHelper: ChatStorageHelper

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "chat_storage")
    channel.setMethodCallHandler(this)
    
    // 初始化数据库助手
    chatStorageHelper = ChatStorageHelper(context)
    
    Log.d(TAG, "聊天存储插件已加载")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getSessions" -> {
        try {
          val sessions = chatStorageHelper.getSessions()
          // The helper's result is sent as toString() text, so Dart receives a string rather than
          // a structured list.
          result.success(sessions.toString())
        } catch (e: Exception) {
          Log.e(TAG, "获取会话列表时发生错误", e)
          result.error("EXCEPTION", "获取会话列表时发生错误: ${e.message}", null)
        }
      }
      "getMessages" -> {
        try {
          // Missing arguments fall back to an empty sessionId, page 1 and pageSize 20, so a call
          // with only sessionId asks for page 1 holding 20 messages.
          val sessionId = call.argument<String>("sessionId") ?: ""
          val page = call.argument<Int>("page") ?: 1
          val pageSize = call.argument<Int>("pageSize") ?: 20
          
          val messages = chatStorageHelper.getMessages(sessionId, page, pageSize)
          result.success(messages.toString())
        } catch (e: Exception) {
          Log.e(TAG, "获取消息时发生错误", e)
          result.error("EXCEPTION", "获取消息时发生错误: ${e.message}", null)
        }
      }
      "getRecentMessages" -> {
        try {
          val sessionId = call.argument<String>("sessionId") ?: ""
          val limit = call.argument<Int>("limit") ?: 10
          
          val messages = chatStorageHelper.getRecentMessages(sessionId, limit)
          // Unlike getMessages, the helper's value is passed unconverted, so it must be a type the
          // channel's codec can encode.
          result.success(messages)
        } catch (e: Exception) {
          Log.e(TAG, "获取最近消息时发生错误", e)
          result.error("EXCEPTION", "获取最近消息时发生错误: ${e.message}", null)
        }
      }
      "saveMessage" -> {
        try {
          val sessionId = call.argument<String>("sessionId") ?: ""
          val message = call.argument<String>("message") ?: ""
          val sender = call.argument<String>("sender") ?: ""
          val metadata = call.argument<String>("metadata")
          
          val id = chatStorageHelper.saveMessage(sessionId, message, sender, metadata)
          // The helper returns -1 when an insert fails, and this is reported as DB_ERROR;
          // otherwise the new id is returned inside a success map.
          if (id != -1L) {
            result.success(mapOf("success" to true, "id" to id))
          } else {
            result.error("DB_ERROR", "插入消息失败", null)
          }
        } catch (e: Exception) {
          Log.e(TAG, "保存消息时发生错误", e)
          result.error("EXCEPTION", "保存消息时发生错误: ${e.message}", null)
        }
      }
      "deleteMessages" -> {
        try {
          // Both arguments may be null and are passed through unchanged; a false result from the
          // helper is reported as INVALID_ARGS.
          val sessionId = call.argument<String?>("sessionId")
          val messageIds = call.argument<List<Int>?>("messageIds")
          
          val success = chatStorageHelper.deleteMessages(sessionId, messageIds)
          if (success) {
            result.success(mapOf("success" to true))
          } else {
            result.error("INVALID_ARGS", "必须提供sessionId或messageIds", null)
          }
        } catch (e: Exception) {
          Log.e(TAG, "删除消息时发生错误", e)
          result.error("EXCEPTION", "删除消息时发生错误: ${e.message}", null)
        }
      }
      "clearDatabase" -> {
        try {
          val success = chatStorageHelper.clearDatabase()
          // A false result from clearDatabase is still sent as a success reply with success set to
          // false, not as an error.
          result.success(mapOf("success" to success))
        } catch (e: Exception) {
          Log.e(TAG, "清空数据库时发生错误", e)
          result.error("EXCEPTION", "清空数据库时发生错误: ${e.message}", null)
        }
      }
      else -> {
        // Method names not handled above answer notImplemented so the Dart side receives a
        // MissingPluginException.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further channel calls from reaching this instance.
    channel.setMethodCallHandler(null)
    Log.d(TAG, "聊天存储插件已卸载")
  }
}
