/*
 * Recycles byte arrays of one fixed size. acquire() takes a pooled array or allocates a new one.
 * release() zeroes an array of the right size and keeps it while the pool holds fewer than
 * maxPoolSize. The counters feed getStats().
 */
package com.peltelin.small_websocket

import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Buffer 池管理，复用固定大小的字节数组以减少短生命周期大数组分配
 */
class BufferPool(
    private val bufferSize: Int,
    private val maxPoolSize: Int = 16
) {
    companion object {
        private const val TAG = "BufferPool"
    }

    private val pool = ConcurrentLinkedQueue<ByteArray>()
    private var allocatedCount = 0
    private var reuseCount = 0

    fun acquire(): ByteArray {
        val buffer = pool.poll()
        if (buffer != null) {
            reuseCount++
            return buffer
        }
        allocatedCount++
        return ByteArray(bufferSize)
    }

    fun release(buffer: ByteArray) {
        // Arrays of another size are refused and not pooled.
        if (buffer.size != bufferSize) {
            Log.w(TAG, "尝试归还大小不匹配的 buffer: expected=$bufferSize, actual=${buffer.size}")
            return
        }

        buffer.fill(0)

        if (pool.size < maxPoolSize) {
            pool.offer(buffer)
        }
    }

    fun getStats(): String {
        val poolSize = pool.size
        val total = allocatedCount + reuseCount
        // Example: 3 allocations and 9 reuses give 75.0%.
        val reuseRate = if (total > 0) (reuseCount * 100.0 / total) else 0.0
        return "BufferPool(size=$bufferSize, poolSize=$poolSize, allocated=$allocatedCount, reused=$reuseCount, reuseRate=${"%.1f".format(reuseRate)}%)"
    }

    fun clear() {
        pool.clear()
        Log.i(TAG, "Buffer pool cleared: ${getStats()}")
    }
}
