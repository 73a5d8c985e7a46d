package com.peltelin.example

import android.Manifest
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import io.flutter.plugin.common.EventChannel
import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part for the voice agent: a location fix with its permission granted, a greeting WAV
 * (`${GREETING_WAV}`), the system's part in running the services the app starts (the `services` and
 * `blescan` directives), and the `/fft` stream, whose packets go into the host's events but print only
 * as the first of each type and a count at the end.
 */
class AgentDevice(private val host: ExampleHost, private val out: (String) -> Unit) : Closeable {
    private val app = host.app
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    /**
     * Sorted, so the closing summary lists packet types in a fixed order.
     */
    private val fftCounts = sortedMapOf<String, Int>()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix stamped with the current time, so it reads as a fresh last-known location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304
            longitude = 121.4737
            accuracy = 8f
            time = System.currentTimeMillis()
        })
        // A role's greeting for setGreetingAudioPath: a rising tone, 16 kHz mono
        val greeting = File("target/example/greeting.wav").apply { parentFile.mkdirs() }
        val rate = 16_000
        // 8000 samples (0.5 s), with the frequency term rising from 300 to 500 across them.
        val samples = ShortArray(rate / 2) { (6000 * sin(2 * PI * (300 + it / 40.0) * it / rate)).toInt().toShort() }
        val pcm = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Canonical 44-byte header: the RIFF size is 36 plus the data bytes (16036 here), PCM
        // format 1, one channel, 32000 bytes a second, 2-byte frames of 16 bits.
        pcm.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { pcm.putShort(it) }
        greeting.writeBytes(pcm.array())
        host.vars["GREETING_WAV"] = greeting.absolutePath
        host.messenger.listen(FFT, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                // Every packet is kept in the host's events; only the printing is cut down.
                synchronized(host.events) { host.events.add(FFT to event) }
                val packet = event as Map<*, *>
                val type = packet["type"].toString()
                // merge returns the new count, so exactly the first packet of each type prints,
                // its data shown as a bin count.
                val count = synchronized(fftCounts) { fftCounts.merge(type, 1, Int::plus) }
                if (count == 1) out("event $FFT ${ExampleHost.toJson(packet.filterKeys { it != "data" })} (first $type packet, ${(packet["data"] as List<*>).size} bins)")
            }
        })
    }

    /** `services` runs the started services; `blescan` first delivers the background scan's match. */
    fun directive(name: String) {
        // An explicit broadcast to the receiver, as the background scan's match would arrive.
        if (name == "blescan") app.sendBroadcast(Intent("com.peltelin.ble_service.ACTION_BLE_SCAN").setClassName(app, "com.peltelin.ble_service.BleWakeReceiver"))
        host.runFor(50)
        runStartedServices()
    }

    /** Starts every service the app asked to start since the last call, as the system would. */
    fun runStartedServices() {
        while (true) {
            // Drains the queue, so services started while earlier ones run are picked up too.
            val intent = shadowOf(app).nextStartedService ?: break
            out("service started ${intent.component?.className} ${intent.action ?: ""}")
            start(intent)
        }
    }

    /** Creates the intent's service (once) and hands it the intent. */
    fun start(intent: Intent) {
        // An intent without a component is ignored.
        val name = intent.component?.className ?: return
        @Suppress("UNCHECKED_CAST")
        val controller = running.getOrPut(name) {
            // The controller is built with the first intent; later intents reach the same instance
            // through withIntent.
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        // Each command gets a new, increasing start id.
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    override fun close() {
        if (fftCounts.isNotEmpty()) out("fft packets $fftCounts")
        running.values.forEach { it.destroy() }
        running.clear()
    }

    private companion object {
        const val FFT = "com.peltelin.agent_service/fft"
    }
}
