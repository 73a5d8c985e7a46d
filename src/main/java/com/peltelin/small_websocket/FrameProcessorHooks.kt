/*
 * Optional callbacks, each with an empty default body, that let a listener observe frames as they
 * are received, dropped, processed and pushed to a named stream.
 */
package com.peltelin.small_websocket

interface FrameProcessorHooks {
    fun onIncomingFrame(frame: OpusFrame, decoded: ByteArray) {}
    fun onFrameDropped(reason: String, frame: ByteArray? = null) {}
    fun onBeforeProcessFrame(frame: ByteArray, isVoice: Boolean) {}
    fun onAfterProcessFrame(frame: ByteArray, result: ProcessResult) {}
    fun onBeforePushFrame(frame: OpusFrame, streamName: String) {}
    fun onAfterPushFrame(frame: OpusFrame, sent: Boolean) {}
}
