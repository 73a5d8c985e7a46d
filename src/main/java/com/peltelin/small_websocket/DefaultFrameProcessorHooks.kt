/*
 * Implements FrameProcessorHooks by passing every callback on to the interface's own default
 * implementation, so the class adds no behaviour of its own. Because it is open, a subclass can
 * override only the hooks it needs.
 */
package com.peltelin.small_websocket

open class DefaultFrameProcessorHooks : FrameProcessorHooks {
    override fun onIncomingFrame(frame: OpusFrame, frameData: ByteArray) {
        super.onIncomingFrame(frame, frameData)
    }

    override fun onBeforeProcessFrame(frameData: ByteArray, isVoice: Boolean) {
        super.onBeforeProcessFrame(frameData, isVoice)
    }

    override fun onAfterProcessFrame(frameData: ByteArray, result: ProcessResult) {
        super.onAfterProcessFrame(frameData, result)
    }

    override fun onBeforePushFrame(frame: OpusFrame, target: String) {
        super.onBeforePushFrame(frame, target)
    }

    override fun onAfterPushFrame(frame: OpusFrame, success: Boolean) {
        super.onAfterPushFrame(frame, success)
    }

    override fun onFrameDropped(reason: String, frameData: ByteArray?) {
        super.onFrameDropped(reason, frameData)
    }
}
