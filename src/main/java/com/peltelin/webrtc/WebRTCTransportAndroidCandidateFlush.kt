/*
 * Sends queued ICE candidates to the server in one batch after an optional delay, then reschedules
 * itself while candidates remain.
 */
package com.peltelin.webrtc

import android.util.Log
import kotlinx.coroutines.delay
import org.webrtc.IceCandidate

private suspend fun WebRTCTransportAndroid.flushIceCandidates(delayMs: Long, pcId: String) {
    try {
        if (delayMs > 0) {
            delay(delayMs)
        }
        // Empties the queue; candidates queued during the send wait for the rescheduled flush.
        val candidatesToSend = mutableListOf<IceCandidate>()
        var polled = pendingCandidates.poll()
        while (polled != null) {
            candidatesToSend.add(polled)
            polled = pendingCandidates.poll()
        }

        if (candidatesToSend.isNotEmpty()) {
            val sent = sendIceCandidatesToServer(pcId, candidatesToSend)
            // A failed batch goes back behind any candidates queued meanwhile, and the one-second
            // pause delays the retry.
            if (!sent) {
                // 重新加入队列，等待下次发送
                candidatesToSend.forEach { pendingCandidates.add(it) }
                delay(1000)
            }
        }
    } catch (e: Throwable) {
        Log.e("WebRTCTransport", "Failed to flush ICE candidates", e)
    } finally {
        // Reset in every outcome, including errors and cancellation.
        flushingCandidates.set(false)
        // Retries after 30 ms only while trickle ICE is on, a connection id exists and candidates
        // remain queued.
        if (trickleIceEnabled && connectionId != null && pendingCandidates.isNotEmpty()) {
            scheduleCandidateFlush(30L)
        }
    }
}
