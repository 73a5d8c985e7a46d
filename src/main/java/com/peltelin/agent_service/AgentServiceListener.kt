/*
 * Contract through which named events with key-value data are delivered to listeners.
 */
package com.peltelin.agent_service

import kotlin.jvm.Throws
import org.json.JSONException

interface AgentServiceListener {
    @Throws(JSONException::class)
    fun onEvent(eventName: String, data: Map<String, Any?> = emptyMap())
}
