package com.peltelin.small_websocket

/**
 * 处理结果
 */
data class ProcessResult(
    val success: Boolean,
    val processingTimeMs: Long,
    val inputSize: Int,
    val outputSize: Int,
    val error: Throwable? = null
)
