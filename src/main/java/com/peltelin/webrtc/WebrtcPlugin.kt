package com.peltelin.webrtc

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Android 端的 WebRTC 插件：
 * - 负责在引擎启动时注册 `webrtc` 原生 AgentTransport
 */
class WebrtcPlugin : FlutterPlugin {
    /**
     * Registration goes through ensureRegistered with the application context, so repeated
     * attachment by several engines is meant to be handled there.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TransportBootstrap.ensureRegistered(binding.applicationContext)
    }

    /**
     * 分离时不注销，已注册的实例在后续引擎中继续复用。
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 暂不回收已注册的实例
    }
}
