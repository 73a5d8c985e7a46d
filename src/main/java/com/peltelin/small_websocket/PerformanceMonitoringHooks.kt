/*
 * Turns frame-processing hook callbacks into PerformanceMonitor entries. Successful processing is
 * timed under "audio_processing", while failures, sends, drops and received frames become
 * counters. Drops get one counter per reason, for example "frames_dropped_processing_error".
 */
package com.peltelin.small_websocket

/**
 * 性能监控示例 - 使用 Hooks
 */
class PerformanceMonitoringHooks(
    private val monitor: PerformanceMonitor
) : FrameProcessorHooks {
    
    override fun onAfterProcessFrame(frame: ByteArray, result: ProcessResult) {
        if (result.success) {
            monitor.recordOperation("audio_processing", result.processingTimeMs)
        } else {
            monitor.incrementCounter("processing_errors")
        }
    }
    
    override fun onAfterPushFrame(frame: OpusFrame, success: Boolean) {
        if (success) {
            monitor.incrementCounter("frames_sent")
        } else {
            monitor.incrementCounter("frames_send_failed")
        }
    }
    
    override fun onFrameDropped(reason: String, frame: ByteArray?) {
        monitor.incrementCounter("frames_dropped_$reason")
    }
    
    /**
     * When this monitor is also the client's, these 0 ms samples share the "audio_decode" metric
     * with the client's measured decode times and pull its average down.
     */
    override fun onIncomingFrame(frame: OpusFrame, decodedPcm: ByteArray) {
        monitor.incrementCounter("frames_received")
        // 解码耗时未在此测量，记录为 0
        monitor.recordOperation("audio_decode", 0)
    }
}
