/*
 * Holds one audio payload with its encoding, sample rate, channel count and frame duration.
 */
package com.peltelin.agent_transport

data class AgentAudioFrame(
    val format: AudioFrameFormat,
    val payload: ByteArray,
    val sampleRate: Int,
    val channels: Int,
    val frameDurationMs: Int,
    val isVoice: Boolean = true,
)
