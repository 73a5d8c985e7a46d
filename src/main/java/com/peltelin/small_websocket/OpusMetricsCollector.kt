/*
 * Counts encoded, dropped and decoded Opus frames under one lock and periodically hands a JSON
 * summary to the reporter callback. Reporting rides on the counting calls: each call checks
 * whether reportIntervalMs has passed since the last report. With no activity, nothing is sent
 * until forceReport is called. After each report the counters return to zero, so each report
 * covers only its own interval.
 */
package com.peltelin.small_websocket

import android.os.SystemClock
import org.json.JSONObject

class OpusMetricsCollector(
    private val reportIntervalMs: Long = DEFAULT_INTERVAL_MS,
    private val reporter: (String) -> Unit
) {
    private val lock = Any()
    /**
     * elapsedRealtime is monotonic, so changes to the wall clock do not shift the intervals.
     */
    private var lastReportAt = SystemClock.elapsedRealtime()
    private var encodedFrames = 0
    private var encodedSilenceFrames = 0
    private var droppedFrames = 0
    private var decodedFrames = 0
    private var decodedSilenceFrames = 0

    fun onFrameEncoded(isSilence: Boolean) {
        synchronized(lock) {
            encodedFrames++
            if (isSilence) {
                encodedSilenceFrames++
            }
            maybeReportLocked()
        }
    }

    fun onFrameDropped() {
        synchronized(lock) {
            droppedFrames++
            maybeReportLocked()
        }
    }

    fun onFrameDecoded(isSilence: Boolean) {
        synchronized(lock) {
            decodedFrames++
            if (isSilence) {
                decodedSilenceFrames++
            }
            maybeReportLocked()
        }
    }

    fun forceReport() {
        synchronized(lock) {
            maybeReportLocked(force = true)
        }
    }

    private fun maybeReportLocked(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastReportAt < reportIntervalMs) {
            return
        }

        // An empty interval restarts the timer without calling reporter, even when forced.
        if (!hasData()) {
            lastReportAt = now
            return
        }

        val payload = JSONObject()
            .put("type", "metrics")
            .put(
                "data",
                JSONObject()
                    .put("encoded", encodedFrames)
                    .put("encoded_silence", encodedSilenceFrames)
                    .put("dropped", droppedFrames)
                    .put("decoded", decodedFrames)
                    .put("decoded_silence", decodedSilenceFrames)
            )
        // Runs with the lock held, so a slow reporter delays every counting call.
        reporter(payload.toString())

        // Counters are cleared only after the reporter returns.
        reset()
        lastReportAt = now
    }

    private fun reset() {
        encodedFrames = 0
        encodedSilenceFrames = 0
        droppedFrames = 0
        decodedFrames = 0
        decodedSilenceFrames = 0
    }

    private fun hasData(): Boolean {
        return encodedFrames != 0 || encodedSilenceFrames != 0 || droppedFrames != 0 || decodedFrames != 0 || decodedSilenceFrames != 0
    }

    companion object {
        private const val DEFAULT_INTERVAL_MS = 5_000L
    }
}
