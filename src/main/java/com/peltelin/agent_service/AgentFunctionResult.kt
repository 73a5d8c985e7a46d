/*
 * Outcome of a registry handler; the registry always sets exactly one field.
 */
package com.peltelin.agent_service

data class AgentFunctionResult(
  val result: Map<String, Any?>? = null,
  val error: Map<String, Any?>? = null,
)
