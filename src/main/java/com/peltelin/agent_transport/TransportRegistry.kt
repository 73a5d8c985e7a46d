/*
 * Maps transport type names to factories that build an AgentTransport from a Context. Every lookup
 * lowercases the name with Locale.ROOT, so "BLE" and "ble" reach the same entry.
 */
package com.peltelin.agent_transport

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object TransportRegistry {
    private val factories = ConcurrentHashMap<String, (Context) -> AgentTransport>()

    fun register(type: String, factory: (Context) -> AgentTransport) {
        val key = type.lowercase(Locale.ROOT)
        // Registering a type that already exists replaces its earlier factory.
        factories[key] = factory
    }

    fun unregister(type: String) {
        factories.remove(type.lowercase(Locale.ROOT))
    }

    fun create(context: Context, type: String): AgentTransport {
        val key = type.lowercase(Locale.ROOT)
        val factory = factories[key]
            ?: error("Transport factory not found for type=$type")
        return factory(context)
    }

    fun isRegistered(type: String): Boolean = factories.containsKey(type.lowercase(Locale.ROOT))

    /**
     * Returns the map's live key view, so later registrations show up in it.
     */
    fun availableTypes(): Set<String> = factories.keys
}
