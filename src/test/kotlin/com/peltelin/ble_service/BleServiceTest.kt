package com.peltelin.ble_service

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.media.AudioFormat
import android.os.Looper
import com.peltelin.example.BleHost
import com.peltelin.example.ExampleHost
import com.peltelin.lumi_device.BleConst
import com.peltelin.lumi_device.jl.PbManager
import com.peltelin.stubs.CompanionDevice
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AssociationInfoBuilder
import org.robolectric.shadows.ShadowCompanionDeviceManager

@RunWith(RobolectricTestRunner::class)
class BleServiceTest {
    private val lines = mutableListOf<String>()
    /**
     * Every line the host prints is kept, so the reply to a replayed call can be read back.
     */
    private val host = ExampleHost(out = { lines.add(it) })
    /**
     * A getter, so each use gets the device that BleHost holds at that moment.
     */
    private val device get() = BleHost.device
    private val mac = CompanionDevice.MAC

    @Before
    fun attach() {
        // BleService lives as long as the process; each test starts from a disconnected device
        BleService.setConnectionStateAndNotify(0)
        // Music is reset to off as well, since heartbeats depend on it.
        BleService.handleMusicPlayingChanged(false)
        host.attachAll()
        // and PbManager forgets devices another test class scanned (a scan starts from an empty list)
        PbManager.startScan(1) {}
        PbManager.stopScan()
    }

    @After
    fun detach() {
        // PbManager too outlives the test: the link is taken down through its own callbacks
        call("disconnect")
        host.runFor(50)
        host.detachAll()
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call(CHANNEL, method, args)

    /**
     * Filters status_events by event type in the order sent; states() on top of it gives the
     * test's whole connection state history.
     */
    private fun status(type: String) =
        host.events.filter { it.first == "$CHANNEL/status_events" }.map { it.second as Map<*, *> }.filter { it["type"] == type }

    private fun states() = status("connectionStateChanged").map { it["state"] }

    /**
     * Advances the main looper by ms and runs every timer that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Requires the link to be up after 100 ms of host time; a test that calls it twice sees the
     * state sequence twice.
     */
    private fun connect() {
        call("savePairedMacAddress", mapOf("macAddress" to mac))
        call("connect")
        host.runFor(100)
        assertEquals(true, call("isConnected").value)
    }

    /**
     * Each Int is truncated to its low byte, so values such as 0xAA fit.
     */
    private fun frame(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun scanReportsTheDevice() {
        val args = mapOf("manufacturerId" to 34053, "manufacturerDataPrefix" to listOf(1, 160, 1, 160), "timeout" to 5000)
        assertEquals(true, call("startScanWithManufacturerData", args).value)
        val found = status("scanResult").single()["devices"] as List<*>
        assertEquals(mac, (found.single() as Map<*, *>)["address"])
        assertEquals(mac, (call("getDeviceInfo", mapOf("address" to mac)).value as Map<*, *>)["mac"])
        assertEquals(1, (call("getDeviceList", mapOf("deviceName" to CompanionDevice.NAME)).value as List<*>).size)
        // Past the 5000 ms timeout the scan has already ended, so stopScan reports false.
        idle(5000)
        assertEquals(false, call("stopScan").value)
    }

    @Test
    fun connectGoesConnectingThenConnected() {
        connect()
        // The exact history, starting from the 0 set in attach.
        assertEquals(listOf(0, 1, 2), states())
        assertEquals(true, call("isBleConnected").value)
    }

    @Test
    fun queriesAndNotificationsComeBackWithValues() {
        connect()
        assertEquals(true, call("getDeviceVersion").value)
        assertEquals(true, call("getBatteryInfo").value)
        host.runFor(50)
        device.sendBattery(55)
        host.runFor(50)
        val info = status("deviceInfo").map { it["result"] to it["rawData"] }
        assertEquals(listOf(1 to listOf(1, 0, 6), 4 to listOf(80), 4 to listOf(55)), info)
    }

    @Test
    fun controlCommandReachesTheDeviceAsItsFrame() {
        connect()
        assertEquals(true, call("setVolume", mapOf("level" to 5)).value)
        host.runFor(50)
        // The volume level must reach the device as this exact frame, and it must be the last
        // frame the device received.
        assertArrayEquals(frame(0xAA, 0x0B, 0x01, 0x05, 0x88), device.requests.last())
        assertEquals("INVALID_ARGUMENT", call("setVolume").code)
    }

    @Test
    fun installWatchFaceIsAnsweredAndTheFaceSelected() {
        connect()
        assertEquals(true, call("installWatchFace", mapOf("filePath" to host.vars["WATCH_FACE"])).value)
        host.runFor(300)
        // Only the file name of the dial path is compared, so the folder the file was written into
        // does not matter.
        assertEquals("/face.bin", device.dial?.let { "/" + it.substringAfterLast('/') })
    }

    @Test
    fun associationIsAnsweredThroughTheActivityResultAndTheMacSaved() {
        var reply: Any? = "none"
        // Goes through the messenger instead of host.call to keep hold of the Result and see when,
        // and whether, it is answered.
        host.messenger.invokeMethod(CHANNEL, "startDeviceAssociation", mapOf("macAddress" to mac), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() {}
        })
        // another request's result is not the association's
        assertFalse(host.activityBinding!!.onActivityResult(7, Activity.RESULT_CANCELED, null))
        assertEquals("none", reply)
        // The reply stays pending until the association is answered; after that it is true, the
        // dialog event has been sent once, the MAC is saved and its presence is observed.
        BleHost.answerAssociation(host, mac)
        assertEquals(true, reply)
        assertEquals(1, status("associationDialogShown").size)
        assertEquals(mac, call("getPairedMacAddress").value)
        val cdm = Shadow.extract<ShadowCompanionDeviceManager>(host.app.getSystemService(CompanionDeviceManager::class.java))
        assertEquals(mac, cdm.lastObservingDevicePresenceDeviceAddress)

        // the device appearing starts the service with its MAC
        val info = AssociationInfoBuilder.newBuilder().setId(1).setPackageName(host.app.packageName).setDeviceMacAddress(mac).build()
        // Builds the service directly and reports the device as appeared; it must start the next
        // service with the MAC as an extra.
        Robolectric.buildService(BleCompanionService::class.java).create().get().onDeviceAppeared(info)
        assertEquals(mac, shadowOf(host.app).nextStartedService.getStringExtra("mac"))
    }

    @Test
    fun associationByNameOffersOnlyThatNameAndForgetsTheMacOfAFailedRequest() {
        val replies = mutableListOf<Any?>()
        fun associate(args: Map<String, Any?>) =
            host.messenger.invokeMethod(CHANNEL, "startDeviceAssociation", args, object : MethodChannel.Result {
                override fun success(result: Any?) { replies.add(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add(errorCode) }
                override fun notImplemented() {}
            })
        val cdm = Shadow.extract<ShadowCompanionDeviceManager>(host.app.getSystemService(CompanionDeviceManager::class.java))
        associate(mapOf("macAddress" to "AA:BB:CC:DD:EE:02"))
        // The first request, by MAC, fails and adds false.
        cdm.lastAssociationCallback.onFailure("gone")
        associate(mapOf("deviceNamePattern" to CompanionDevice.NAME))
        // the dialog offers the device of that name only
        val adapter = BluetoothAdapter.getDefaultAdapter()
        fun named(address: String, name: String) = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        // The request by name carries exactly one filter, which accepts the device by its name and
        // rejects a device with another name.
        val filter = cdm.lastAssociationRequest.deviceFilters.single() as BluetoothDeviceFilter
        assertTrue(filter.matches(named(mac, CompanionDevice.NAME)))
        assertFalse(filter.matches(named("AA:BB:CC:DD:EE:03", "Other")))
        // the device picked is taken, not measured against the failed request's MAC
        BleHost.answerAssociation(host, mac)
        // Replies come in request order: false for the failed MAC request, then true for the named
        // one.
        assertEquals(listOf(false, true), replies)
    }

    @Test
    fun wakeWordGivesTheWakeupEventWhileWakeupIsOn() {
        connect()
        // The first wake word arrives while wakeup is on and the second while it is off; turning
        // wakeup on again does not bring the second back, so one event is expected.
        device.sendWakeWord()
        call("setWakeup", mapOf("wakeup" to false))
        device.sendWakeWord()
        call("setWakeup", mapOf("wakeup" to true))
        host.runFor(50)
        assertEquals(1, status("wakeup").size)
    }

    @Test
    fun classicBluetoothThroughItsChannel() {
        connect()
        val methods = "com.peltelin.classic_bluetooth/methods"
        host.replay("headset connect")
        // isActive is the string "true", not a Boolean.
        val headset = mapOf("name" to "Headset", "address" to BleHost.HEADSET_MAC, "isActive" to "true")
        assertEquals(listOf(headset), host.call(methods, "getConnectedDevices").value)
        host.replay("headset drop")
        // a classic device dropping takes the BLE device down
        assertEquals(listOf(0, 1, 2, 3, 0), states())
        // Bluetooth going off drops the BLE link too; once it is back the device connects again
        connect()
        host.replay("bluetooth off")
        assertEquals(false, host.call(methods, "isBluetoothEnabled").value)
        assertEquals(emptyList<Any>(), host.call(methods, "getConnectedDevices").value)
        host.replay("bluetooth on")
        connect()
        // Two more rounds follow the first: a connect, then Bluetooth off taking the state through
        // 3 to 0, then a final connect ending at 2.
        assertEquals(listOf(0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2), states())
        // Each classic event is printed with its state, or else with its device's address.
        val events = host.events.filter { it.first == "com.peltelin.classic_bluetooth/events" }.map { it.second as Map<*, *> }
        assertEquals(
            listOf("stateChanged on", "deviceConnected ${BleHost.HEADSET_MAC}", "deviceDisconnected ${BleHost.HEADSET_MAC}", "stateChanged off", "stateChanged on"),
            events.map { "${it["type"]} ${it["state"] ?: (it["device"] as Map<*, *>)["address"]}" },
        )
    }

    @Test
    fun framesAreSplitWhenJoinedAndJoinedWhenCutAndOtherBytesAreAudio() {
        connect()
        val audio = mutableListOf<AudioFrameInfo>()
        BleService.addCallback(object : BleService.Callback {
            override fun onScanResult(devices: List<Map<String, Any?>>) {}
            override fun onConnectionStateChanged(state: Int) {}
            override fun onAudioDataReceived(data: ByteArray, info: AudioFrameInfo) { audio.add(info) }
            override fun onWakeupSignalReceived() {}
            override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any?>) {}
        })
        // the stand-in sends whole frames; these notifications are written raw
        val notify = CompanionDevice::class.java.getDeclaredMethod("notify", UUID::class.java, ByteArray::class.java)
            .apply { isAccessible = true }
        fun send(vararg b: Int) = notify.invoke(device, BleConst.NOTIFY_CHAR_UUID, frame(*b))
        // Together these four writes must yield exactly one wake-up and two device-info reports,
        // each with raw data 55.
        send(0xCC, 0x11, 0x00, 0xC0, 0xCC, 0x04, 0x01, 0x37, 0x4C)
        send(0xCC, 0x04)
        send(0x01, 0x37, 0x4C)
        send(0xCC, 0x04, 0x01, 0x37, 0x00)
        // sendAudio reports 5 for these 3200 bytes, and all five frames must arrive as 16 kHz mono
        // Opus.
        assertEquals(5, device.sendAudio(ByteArray(3200)))
        host.runFor(50)
        assertEquals(1, status("wakeup").size)
        assertEquals(listOf(listOf(55), listOf(55)), status("deviceInfo").map { it["rawData"] })
        assertEquals(List(5) { AudioFrameInfo(16000, 1, AudioFormat.ENCODING_OPUS) }, audio)
    }

    @Test
    fun aConnectNobodyAnswersEndsInErrorAndAStaleTimeoutDoesNothing() {
        call("savePairedMacAddress", mapOf("macAddress" to "AA:BB:CC:DD:EE:01"))
        call("connect")
        idle(16_000)
        // With nobody answering, the state goes 0, 1, 4 once 16 s of looper time has passed.
        assertEquals(listOf(0, 1, 4), states())
        call("connect")
        call("disconnect")
        idle(16_000)
        // The second connect is disconnected at once, through 3 to 0, and its timer firing later
        // adds no state.
        assertEquals(listOf(0, 1, 4, 1, 3, 0), states())
    }

    @Test
    fun disconnectSyncAnswersOnceTheDeviceIsDown() {
        connect()
        host.replay("call $CHANNEL disconnectSync {}")
        // The reply is sent only after the state has reached 0.
        assertEquals("reply $CHANNEL disconnectSync success true", lines.last())
        assertEquals(0, states().last())
        // the wait gives up when the state has not come down in time
        var done: Boolean? = null
        BleService.setConnectionStateAndNotify(3)
        // The start time is already 1000 ms old against a 200 ms limit and the state is still 3,
        // so the first run gives up with false.
        WaitForDisconnectCheck({ done = it }, System.currentTimeMillis() - 1000, 200).run()
        assertEquals(false, done)
    }

    @Test
    fun heartbeatOnlyWhileMusicPlaysAndTheDeviceIsConnected() {
        fun music(on: Boolean) = host.replay(if (on) "music on" else "music off")
        val heartbeat = frame(0xAA, 0x05, 0x01, 0x01, 0x1D)
        fun beats() = device.requests.count { it.contentEquals(heartbeat) }
        // Music is on before connecting, and 10 s of connected time gives two beats.
        music(true)
        connect()
        idle(10_000)
        host.runFor(20)
        assertEquals(2, beats())
        music(false)
        // With music off, no beat is sent in 20 s.
        idle(20_000)
        assertEquals(2, beats())
        music(true)
        call("disconnect")
        idle(20_000)
        // Turning music on again adds one beat, and none follow the disconnect.
        assertEquals(3, beats())
    }

    companion object {
        private const val CHANNEL = "com.peltelin.ble_service"
    }
}
