package com.peltelin.agent_transport

/**
 * FFT 输入/输出数据包
 * @param data FFT 幅值数组
 * @param sampleRate 原始音频采样率
 * @param fftSize FFT 大小
 */
data class FftDataPacket(
    val data: FloatArray,
    val sampleRate: Int,
    val fftSize: Int,
)
