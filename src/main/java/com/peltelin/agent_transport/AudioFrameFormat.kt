/*
 * Lists the encodings an AgentAudioFrame payload may use.
 */
package com.peltelin.agent_transport

enum class AudioFrameFormat {
    PCM_LINEAR16,
    OPUS_BLE,
    OPUS_GENERIC,
}
