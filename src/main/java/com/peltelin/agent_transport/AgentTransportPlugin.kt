/*
 * Registers as a Flutter plugin, but both engine callbacks are empty, so attaching and detaching
 * do nothing.
 */
package com.peltelin.agent_transport

import io.flutter.embedding.engine.plugins.FlutterPlugin

class AgentTransportPlugin : FlutterPlugin {

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
