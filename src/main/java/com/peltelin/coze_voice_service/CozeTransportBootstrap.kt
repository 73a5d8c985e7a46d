/*
 * Registers a CozeTransport factory under CozeTransport.TYPE in TransportRegistry at most once per
 * loaded object, leaving any registration already under that type in place.
 */
package com.peltelin.coze_voice_service

import android.content.Context
import android.util.Log
import com.peltelin.agent_transport.TransportRegistry

/**
 * CozeTransport 注册辅助类
 * 
 * 使用方式：
 * ```kotlin
 * CozeTransportBootstrap.ensureRegistered(context.applicationContext)
 * ```
 */
object CozeTransportBootstrap {
    
    private const val TAG = "CozeTransportBootstrap"
    
    /**
     * Set even when another registration already held the type, so a later unregister removes that
     * registration as well.
     */
    private var registered = false
    
    /**
     * 确保 CozeTransport 已注册到 TransportRegistry
     * 
     * 此方法是线程安全的，可以多次调用
     */
    @Synchronized
    fun ensureRegistered(context: Context) {
        if (registered) {
            return
        }
        
        if (!TransportRegistry.isRegistered(CozeTransport.TYPE)) {
            // Each created transport receives the application context of the registry's context.
            TransportRegistry.register(CozeTransport.TYPE) { ctx ->
                CozeTransport(ctx.applicationContext)
            }
            Log.i(TAG, "CozeTransport registered with type: ${CozeTransport.TYPE}")
        } else {
            Log.d(TAG, "CozeTransport already registered")
        }
        
        registered = true
    }
    
    /**
     * 取消注册 CozeTransport
     */
    @Synchronized
    fun unregister() {
        // Does nothing unless ensureRegistered ran first, and ensureRegistered can register again
        // afterwards.
        if (!registered) return
        TransportRegistry.unregister(CozeTransport.TYPE)
        registered = false
        Log.i(TAG, "CozeTransport unregistered")
    }
}
