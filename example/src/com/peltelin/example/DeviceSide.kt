package com.peltelin.example

import android.app.Application
import android.bluetooth.BluetoothManager
import com.peltelin.stubs.CompanionDevice
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The device's side of the host: turns the phone's Bluetooth on and brings up the stand-in companion
 * device. A calls-file line `device wake`, `device battery 55` or `device audio FILE.wav` (16 kHz mono
 * 16-bit) goes to [replay].
 */
class DeviceSide(app: Application) {
    val device = CompanionDevice(app)

    init {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        device.bringUp()
    }

    fun replay(args: List<String>): String = when (args.firstOrNull()) {
        "wake" -> "device wake sent=${device.sendWakeWord()}"
        "battery" -> "device battery sent=${device.sendBattery(args[1].toInt())}"
        "audio" -> File(args[1]).readBytes().let { "device audio frames=${device.sendAudio(it.copyOfRange(44, it.size))}" }
        else -> "device: unknown ${args.joinToString(" ")}"
    }
}
