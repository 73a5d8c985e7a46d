/*
 * Registers a factory under "webrtc" that builds WebRtcNativeTransport from the application
 * context. @Synchronized and the registered flag make repeated calls return early, and a
 * registration that already exists is left in place.
 */
package com.peltelin.webrtc

import android.content.Context
import com.peltelin.agent_transport.TransportRegistry

/**
 * Registers [WebRtcNativeTransport] with [TransportRegistry] under the "webrtc" type.
 */
object TransportBootstrap {
    private const val TYPE = "webrtc"
    private var registered = false

    @Synchronized
    fun ensureRegistered(context: Context) {
        if (registered) return
        if (!TransportRegistry.isRegistered(TYPE)) {
            TransportRegistry.register(TYPE) { ctx ->
                WebRtcNativeTransport(ctx.applicationContext)
            }
        }
        registered = true
    }
}
