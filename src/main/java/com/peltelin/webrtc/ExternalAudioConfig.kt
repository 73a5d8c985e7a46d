/*
 * Holds the injected audio format; maxQueueFrames turns maxQueueMs into 10 ms frames, clamped
 * 4..256.
 */
package com.peltelin.webrtc

import kotlin.math.max

/**
 * 外部音频注入配置
 */
data class ExternalAudioConfig(
    val sampleRate: Int = 48000,
    val channels: Int = 1,
    val maxQueueMs: Int = 300
) {
    val maxQueueFrames: Int
        get() = max(4, maxQueueMs / 10).coerceAtMost(256)
}
