/*
 * Suspend entry point that forwards MCP status completion to AgentService's handler.
 */
package com.peltelin.agent_service

internal suspend fun runMcpStatusCompleted() {
    AgentService.handleMcpStatusCompleted()
}
