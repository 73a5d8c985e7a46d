/*
 * Collects raw PCM from enqueue into a growable buffer and cuts it into fixed-size frames. Each
 * frame is encoded through the shared OpusCodec and returned as an OpusFrame. The frame size
 * follows from the constructor; e.g. 16000 Hz, 20 ms and mono give 320 samples and 640 bytes.
 * Bytes left over that are shorter than a frame stay buffered for the next enqueue, and reset
 * discards them. Frames that fail to encode are counted as dropped and left out of the result. The
 * class has no locking of its own.
 */
package com.peltelin.small_websocket

import android.util.Log
import kotlin.collections.emptyList

class OpusEgressScheduler(
    private val sampleRate: Int,
    private val channels: Int,
    private val frameDurationMs: Int,
    private val codec: OpusCodec,
    private val metrics: OpusMetricsCollector
) {
    companion object {
        private const val TAG = "OpusEgressScheduler"
    }

    private val bytesPerSample = OpusFrame.BYTES_PER_SAMPLE
    /**
     * Integer division; e.g. 48000 Hz and 20 ms give 960 samples.
     */
    private val frameSamples = (sampleRate * frameDurationMs) / 1_000
    private val frameBytes = frameSamples * channels * bytesPerSample
    private val bufferPool = BufferPool(
        bufferSize = frameSamples * channels * 16, // Pre-allocate for 8 frames
        maxPoolSize = 4
    )
    /**
     * Valid data always starts at index 0, and pendingBytes counts how many bytes of it are valid.
     */
    private var buffer: ByteArray = bufferPool.acquire()
    private var pendingBytes = 0

    fun enqueue(pcm: ByteArray): List<OpusFrame> {
        if (pcm.isEmpty()) return emptyList()
        
        // Ensure buffer has enough capacity
        ensureCapacity(pendingBytes + pcm.size)
        
        // Append new data
        System.arraycopy(pcm, 0, buffer, pendingBytes, pcm.size)
        pendingBytes += pcm.size
        
        return drainFrames()
    }

    fun reset() {
        // Keeps the buffer and its grown capacity and only forgets the buffered bytes.
        pendingBytes = 0
    }

    private fun drainFrames(): List<OpusFrame> {
        val frames = mutableListOf<OpusFrame>()
        
        // E.g. 1500 pending bytes with 640-byte frames yield two frames and leave 220 bytes.
        while (pendingBytes >= frameBytes) {
            // Extract frame data
            val frameData = ByteArray(frameBytes)
            System.arraycopy(buffer, 0, frameData, 0, frameBytes)
            
            // Shift remaining data to front
            System.arraycopy(buffer, frameBytes, buffer, 0, pendingBytes - frameBytes)
            pendingBytes -= frameBytes

            // A frame counts as voice if any byte is nonzero, so silence here means exact digital
            // zero.
            val hasVoice = frameData.any { it != 0x00.toByte() }
            val encoded = codec.encode(frameData, frameSamples, sampleRate, channels)
            if (encoded.isEmpty()) {
                metrics.onFrameDropped()
                // A failed frame is already removed from the buffer and is not retried.
                continue
            }

            frames.add(
                OpusFrame(
                    payload = encoded,
                    sampleRate = sampleRate,
                    channels = channels,
                    frameDurationMs = frameDurationMs,
                    silence = !hasVoice
                )
            )
        }
        
        return frames
    }
    
    private fun ensureCapacity(required: Int) {
        if (required <= buffer.size) return
        
        // Double buffer size or grow to fit needed capacity
        val newSize = buffer.size.let { size ->
            var newSize = size
            // Doubles the size until it fits; e.g. capacity 5120 needing 6000 grows to 10240.
            while (newSize < required) {
                newSize *= 2
            }
            newSize
        }
        
        val newBuffer = if (newSize == bufferPool.acquire().size) {
            bufferPool.acquire()
        } else {
            ByteArray(newSize)
        }
        
        // Only the pending prefix is copied, because bytes past it are stale.
        System.arraycopy(buffer, 0, newBuffer, 0, pendingBytes)
        
        // Return old buffer to pool if it was from pool
        if (buffer.size == bufferPool.acquire().size) {
            bufferPool.release(buffer)
        }
        
        val oldSize = buffer.size
        buffer = newBuffer
        android.util.Log.d(TAG, "Buffer capacity expanded: $oldSize -> $newSize")
    }
    
    // Cleanup method to release resources
    fun cleanup() {
        bufferPool.release(buffer)
        android.util.Log.i(TAG, "OpusEgressScheduler cleaned up. ${bufferPool.getStats()}")
    }
}
