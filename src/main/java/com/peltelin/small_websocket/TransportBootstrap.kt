/*
 * Registers, once, a factory that builds WebSocketNativeTransport on the context's application
 * context under the "websocket" type.
 */
package com.peltelin.small_websocket

import com.peltelin.agent_transport.TransportRegistry

/**
 * Registers [WebSocketNativeTransport] with [TransportRegistry] under the "websocket" type.
 */
object TransportBootstrap {
    private const val TYPE = "websocket"
    private var registered = false

    @Synchronized
    fun ensureRegistered() {
        if (registered) return
        // An entry already under this type, from any caller, is kept, not replaced.
        if (!TransportRegistry.isRegistered(TYPE)) {
            TransportRegistry.register(TYPE) { ctx ->
                WebSocketNativeTransport(ctx.applicationContext)
            }
        }
        registered = true
    }
}
