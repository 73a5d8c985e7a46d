/*
 * Message type tags, visible only inside this file because the object is private.
 */
package com.peltelin.small_websocket

private object MessageType {
    const val USER_TRANSCRIPTION = "user-transcription"
    const val BOT_TRANSCRIPTION = "bot-transcription"
    const val BOT_LLM_TEXT = "bot-llm-text"
}
