package com.peltelin.ble_service

/**
 * 音频帧信息数据类
 * 包含音频参数
 */
data class AudioFrameInfo(
    val sampleRate: Int,
    val channels: Int,
    val format: Int,
    val frameDurationMs: Int = 20 // 默认20ms
)
