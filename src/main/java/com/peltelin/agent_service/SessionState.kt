package com.peltelin.agent_service

/** Session lifecycle state. */
internal enum class SessionState {
    /** No active session. */
    IDLE,

    /** Connection in progress. */
    CONNECTING,

    /** Session active. */
    ACTIVE,
}
