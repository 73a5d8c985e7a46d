/*
 * Exercises the BLE device layer: PbManager and JLWatchManager against a CompanionDevice from the
 * test stubs, plus BleProtocol's standalone framing, CRC and parsing functions. setUp enables the
 * shadow Bluetooth adapter, initialises the scanner and records every BLE status JSON in statuses,
 * so tests read the connection state from its last entry. Callbacks here are checked only after
 * idle() runs the main looper, so each call is followed by idle with enough looper time for its
 * delays. The main test follows one device session in order: scan, connect, custom packets, dial
 * and resource upload, notification, backgrounds, OTA and disconnect.
 */
package com.peltelin.lumi_device

import android.bluetooth.BluetoothManager
import android.os.Looper
import com.jieli.StandInWire
import com.peltelin.lumi_device.jl.PbManager
import com.peltelin.lumi_device.jl.jieLi.JLWatchManager
import com.peltelin.stubs.CompanionDevice
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceLayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val statuses = mutableListOf<JSONObject>()

    /**
     * Runs queued main-looper tasks while advancing its clock by ms, so delayed scan, connect and
     * transfer steps fire without real waiting.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Turns space-separated hex pairs into bytes. toInt(16).toByte() turns values above 7F into
     * negative bytes, as Kotlin's Byte is signed.
     */
    private fun hex(text: String) = text.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    private fun code(json: String) = JSONObject(json).getInt("code")

    /**
     * Writes size bytes counting 0, 1, 2 and wrapping every 256, so transfers can be compared byte
     * for byte.
     */
    private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Before
    fun setUp() {
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        PbManager.initScanner(app) {}
        PbManager.setUpBleStatusListener { statuses += JSONObject(it) }
    }

    @Test
    fun deviceLayerAgainstTheStandInDevice() {
        val device = CompanionDevice(app)
        device.bringUp()
        val scans = mutableListOf<String>()
        PbManager.startScan(2) { scans += it }
        // Two seconds of looper time lets the scan report. The last scan JSON lists the device
        // first in its data array.
        idle(2000)
        val found = JSONObject(scans.last()).getJSONArray("data").getJSONObject(0)
        assertEquals(CompanionDevice.MAC, found.getString("mac"))
        assertEquals(CompanionDevice.NAME, found.getString("name"))

        val connects = mutableListOf<String>()
        PbManager.connectByMac(app, CompanionDevice.MAC) { connects += it }
        idle()
        assertEquals("Connect Success", JSONObject(connects.single()).getString("message"))
        assertEquals(2, statuses.last().getInt("state"))

        val packets = mutableListOf<ByteArray>()
        PbManager.registerCustomPacketListener { packets += it }
        // The reply to a frame built by buildPacket arrives at the custom packet listener as one
        // packet. sendWakeWord then pushes an unprompted frame to the same listener.
        assertTrue(PbManager.sendCustomPacket(BleProtocol.buildPacket(0x04)))
        idle()
        assertArrayEquals(hex("BB 04 01 50 84"), packets.single())
        device.sendWakeWord()
        assertArrayEquals(hex("CC 11 00 C0"), packets.last())

        var result = ""
        // Both uploads end in a result JSON with code 1. The dial file lands on the device under
        // its base name at the root.
        PbManager.addNewWatchTheme(file("face.bin", 5000).path, {}) { result = it }
        idle()
        assertEquals(1, code(result))
        assertEquals("/face.bin", device.dial)
        PbManager.updateWatchResource(file("res.zip", 300).path, { _, _, _ -> }) { result = it }
        idle()
        assertEquals(1, code(result))

        JLWatchManager.shared.sendNotifications("Mail", "Hi", "Lunch?", 0)
        idle()
        assertEquals(listOf("Mail\nHi\nLunch?"), device.messages)

        // A new background picture under an earlier one's name is the one sent
        for (rgb in listOf(0xFF0000, 0x0000FF)) {
            // Each colour gets its own directory but the same file name bg.png, so only the
            // content tells the two uploads apart.
            val picture = File(app.cacheDir, "$rgb/bg.png").apply { parentFile!!.mkdirs() }
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 8, 8, IntArray(64) { rgb }, 0, 8) }, "png", picture)
            PbManager.addWatchBackground("""{"imagePath":"${picture.path}"}""", {}) { result = it }
            idle(3000)
            assertEquals(1, code(result))
            // Reads back the file the device records as its background and checks a middle pixel.
            // Masking with 0xFFFFFF drops the alpha byte that getRGB adds.
            assertEquals(rgb, ImageIO.read(device.files[device.background]!!.inputStream()).getRGB(4, 4) and 0xFFFFFF)
        }

        // The OTA module must report code 1 from initialisation before startOta is called.
        // Progress is collected as state and percent pairs, and the last pair must be 1 and 100.
        PbManager.initOtaModule { result = it }
        idle(500)
        assertEquals(1, code(result))
        val firmware = file("fw.ufw", 10_000)
        val progress = mutableListOf<Pair<Int, Int>>()
        PbManager.startOta(firmware.path) { state, percent, _ -> progress += state to percent }
        idle(500)
        assertEquals(1 to 100, progress.last())
        assertArrayEquals(firmware.readBytes(), device.files[StandInWire.FIRMWARE])

        PbManager.disconnect {}
        idle()
        assertFalse(PbManager.isDeviceConnected())
        assertEquals(0, statuses.last().getInt("state"))
    }

    @Test
    fun anAbsentDeviceOrAnEmptyFirmwarePathFails() {
        val connects = mutableListOf<String>()
        // No device answers at this MAC, so after ten seconds of looper time the single connect
        // callback carries code 0 and the last status has state 4.
        PbManager.connectByMac(app, "00:11:22:33:44:55") { connects += it }
        idle(10_000)
        assertEquals(0, code(connects.single()))
        assertEquals(4, statuses.last().getInt("state"))

        var failure: Pair<Int, String>? = null
        // An empty path fails without any idling: the callback has already run, with state 0, by
        // the time the assert follows.
        PbManager.startOta("") { state, _, message -> failure = state to message }
        assertEquals(0 to "文件为空", failure)
    }

    @Test
    fun framesAndCrc() {
        assertEquals(0x5E.toByte(), BleProtocol.calcCrc(byteArrayOf(1)))
        assertArrayEquals(hex("AA 01 00 58"), BleProtocol.buildPacket(0x01))
        assertArrayEquals(hex("AA 0B 01 05 88"), BleProtocol.buildPacket(0x0B, byteArrayOf(5)))
        // Only the low byte of command 0x106 appears in the frame. The byte after it is the
        // payload length: 0 for no payload, 1 for one byte, 3 here.
        assertArrayEquals(hex("AA 06 03 01 02 03 5F"), BleProtocol.buildPacket(0x106, byteArrayOf(1, 2, 3)))
        assertFalse(BleProtocol.expectsResponse(0x06))
        assertTrue(BleProtocol.expectsResponse(0x0B))
        assertTrue(BleProtocol.isCustomFrameHeader(0xCC.toByte()))
        assertFalse(BleProtocol.isCustomFrameHeader(0x48))
    }

    @Test
    fun responsesNotificationsAndAdverts() {
        val summary = BleProtocol.parseResponse(0x15, hex("00 05 03 07 50 01 02 03 01 00 01 00 00 01"))
        assertTrue(summary.success)
        assertEquals(80, summary.data["battery"])
        assertEquals("v1.2.3", summary.data["version"])
        assertEquals(true, summary.data["musicExpressionEnabled"])
        assertEquals(false, summary.data["gyroscopeEnabled"])
        // An empty reply body parses as unsuccessful rather than throwing.
        assertFalse(BleProtocol.parseResponse(0x0B, ByteArray(0)).success)

        assertEquals(55, BleProtocol.parseNotification(0x04, byteArrayOf(55)).data["battery"])
        val wake = BleProtocol.parseNotification(0x11, ByteArray(0))
        assertEquals("aiConversation", wake.infoName)
        assertEquals("wakeWord", wake.data["event"])

        val advert = BleProtocol.parseManufacturerData(hex("19 FF 05 85 01 A0 01 A0 0C 5B FA 5B FA 5A 01 10 11 12 13 14 15 16 17 18 19 01"))!!
        assertEquals(0x8505, advert.cid)
        assertEquals(0xA001, advert.pid)
        assertEquals(12, advert.btState)
        assertEquals("01:A0:01:A0:00:5B", advert.mac)
        assertEquals("10111213141516171819", advert.license)
        // This zero-filled 25-byte buffer gives null, so callers must check for null.
        assertNull(BleProtocol.parseManufacturerData(ByteArray(25)))
    }
}
