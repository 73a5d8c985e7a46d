/*
 * Collects named timing and counting metrics in a concurrent map and turns them into a text
 * report. Each name maps to one Metric, created on first use. recordOperation and measure add a
 * duration, incrementCounter only raises the count, and getReport, logReport and getBriefStats
 * read the map. reset empties the map, but the Uptime line keeps counting from construction.
 */
package com.peltelin.small_websocket

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 性能监控工具类
 */
class PerformanceMonitor(private val tag: String = "PerfMonitor") {
    
    /**
     * computeIfAbsent makes concurrent first calls for the same name share one Metric instead of
     * overwriting each other.
     */
    private val metrics = ConcurrentHashMap<String, Metric>()
    /**
     * Monotonic clock value taken once at construction and used only for the Uptime line of the
     * report.
     */
    private val startTime = SystemClock.elapsedRealtime()
    
    /**
     * 性能指标
     */
    data class Metric(
        val count: AtomicLong = AtomicLong(0),
        val totalMs: AtomicLong = AtomicLong(0),
        var minMs: Long = Long.MAX_VALUE,
        var maxMs: Long = 0,
        var lastMs: Long = 0
    ) {
        // Example: count 4 and totalMs 50 give 12.5. A zero count returns 0.0 instead of dividing
        // by zero.
        fun getAvgMs(): Double = if (count.get() > 0) {
            totalMs.get().toDouble() / count.get()
        } else 0.0
    }
    
    /**
     * 记录操作耗时
     */
    fun recordOperation(name: String, durationMs: Long) {
        val metric = metrics.computeIfAbsent(name) { Metric() }
        metric.count.incrementAndGet()
        metric.totalMs.addAndGet(durationMs)
        // count and totalMs are atomics, but minMs, maxMs and lastMs are plain vars, so they are
        // updated under the Metric's own monitor.
        metric.apply {
            synchronized(this) {
                // The first recorded duration always replaces the Long.MAX_VALUE starting value.
                if (durationMs < minMs) minMs = durationMs
                if (durationMs > maxMs) maxMs = durationMs
                lastMs = durationMs
            }
        }
    }
    
    /**
     * 测量代码块执行时间
     */
    fun <T> measure(name: String, block: () -> T): T {
        val startMs = SystemClock.elapsedRealtime()
        // The finally block records the elapsed time even when block throws, and the exception
        // still reaches the caller.
        return try {
            block()
        } finally {
            recordOperation(name, SystemClock.elapsedRealtime() - startMs)
        }
    }
    
    /**
     * 递增计数器
     */
    fun incrementCounter(name: String) {
        // Only the count moves. A metric touched only here keeps total 0, min Long.MAX_VALUE and
        // max 0, and the report prints exactly those values.
        val metric = metrics.computeIfAbsent(name) { Metric() }
        metric.count.incrementAndGet()
    }
    
    /**
     * 获取指标
     */
    fun getMetric(name: String): Metric? = metrics[name]
    
    /**
     * 获取所有指标报告
     */
    fun getReport(): String {
        if (metrics.isEmpty()) {
            return "No metrics recorded"
        }
        
        val sb = StringBuilder()
        sb.appendLine("=== Performance Report ===")
        sb.appendLine("Uptime: ${SystemClock.elapsedRealtime() - startTime}ms")
        sb.appendLine()
        
        // Entries are ordered by accumulated time, largest first, so pure counters with a total of
        // 0 come last.
        metrics.entries.sortedByDescending { it.value.totalMs.get() }.forEach { (name, metric) ->
            sb.appendLine("$name:")
            sb.appendLine("  Count: ${metric.count.get()}")
            sb.appendLine("  Total: ${metric.totalMs.get()}ms")
            sb.appendLine("  Avg: ${"%.2f".format(metric.getAvgMs())}ms")
            sb.appendLine("  Min: ${metric.minMs}ms")
            sb.appendLine("  Max: ${metric.maxMs}ms")
            sb.appendLine("  Last: ${metric.lastMs}ms")
            sb.appendLine()
        }
        
        return sb.toString()
    }
    
    /**
     * 输出报告到日志
     */
    fun logReport() {
        Log.i(tag, getReport())
    }
    
    /**
     * 重置所有指标
     */
    fun reset() {
        metrics.clear()
    }
    
    /**
     * 获取简要统计
     */
    fun getBriefStats(): Map<String, Long> {
        // Returns a snapshot of call counts only. Durations are left out.
        return metrics.mapValues { it.value.count.get() }
    }
}
