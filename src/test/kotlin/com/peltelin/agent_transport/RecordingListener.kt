package com.peltelin.agent_transport

import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import com.peltelin.example.VoiceDevice

/** Records what a transport reports, from any thread. */
class RecordingListener : AgentTransport.Listener {
    val connected = AtomicInteger()
    val disconnects = CopyOnWriteArrayList<String?>()
    val errors = CopyOnWriteArrayList<String>()
    val messages = CopyOnWriteArrayList<JSONObject>()
    /**
     * A concurrent set: only which FFT types arrived is kept, not how often.
     */
    val fft: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun onConnected() { connected.incrementAndGet() }
    override fun onDisconnected(reason: String?) { disconnects.add(reason) }
    override fun onMessage(json: String) { messages.add(JSONObject(json)) }
    override fun onMetrics(payload: Map<String, Any?>) {}
    override fun onFftData(type: String, packet: FftDataPacket) { fft.add(type) }
    override fun onError(message: String, cause: Throwable?) { errors.add(message) }

    fun all(type: String) = messages.filter { it.optString("type") == type }
}

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
fun await(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms]. */
fun settle(ms: Long) {
    val deadline = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The samples the example speaker has played at [rate] (empty before its file has a header). */
fun played(dir: File, rate: Int): ShortArray =
    runCatching { VoiceDevice.readWav(File(dir, "speaker-${rate}hz.wav")).second }.getOrDefault(ShortArray(0))

/**
 * Uses the same loudness threshold of 1000 as the speaker listener in AgentServiceTest.
 */
fun ShortArray.loud() = any { abs(it.toInt()) > 1000 }
