// Stand-in for the companion device (the robot with its JieLi Bluetooth chip; none can be had here): a
// BLE peripheral on Robolectric's Bluetooth shadows. bringUp() makes it advertise to the phone's LE
// scans (ShadowBluetoothLeScanner) and accept GATT connections to its address
// (ShadowBluetoothDevice's connection interceptor); each connection is given the GATT layout of
// BleConst plus JieLi's AE00/AE01/AE02 (ShadowBluetoothGatt's discoverable services), and the device
// hears the phone's writes and sends notifications through the connection's callback. It answers
// BleProtocol's AA frames with BB frames, sends CC notifications (battery, wake word) and Opus audio
// frames when told to, and answers the JieLi stand-ins in com.jieli.StandInWire's frames.
package com.peltelin.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.jieli.StandInWire
import com.peltelin.lumi_device.BleConst
import com.peltelin.lumi_device.BleProtocol
import com.peltelin.lumi_device.jl.core.BlePeripheral
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class CompanionDevice(private val context: Context) {
    companion object {
        private const val TAG = "CompanionDevice"

        /**
         * Chosen so that PbManager (the six bytes after the company ID) and
         * BleProtocol.parseManufacturerData (bytes 9..14 XOR 0x5A) read the same address from the
         * one advert: its first four bytes are bid and pid, the fifth is btState 0.
         */
        const val MAC = "01:A0:01:A0:00:5B"
        const val NAME = "Lumi"
        const val COMPANY_ID = 0x8505
        const val RSSI = -50

        /** Audio: 16 kHz mono Opus in 20 ms frames. */
        const val SAMPLE_RATE = 16000
        const val FRAME_SAMPLES = 320

        // otaAbnormal, volume, randomExprFreq, brightness, battery, version 1.0.6, powerSwitch,
        // musicHeadStyle, musicExpression, gyroscope, reserved, motor
        private val DEFAULT_SETTINGS = byteArrayOf(0, 5, 3, 7, 80, 1, 0, 6, 1, 0, 1, 0, 0, 1)

        // set command -> its byte in the settings
        private val SETTING_OF = mapOf(0x0B to 1, 0x13 to 2, 0x0A to 3, 0x0D to 8, 0x12 to 9, 0x0F to 10, 0x11 to 11, 0x14 to 13)
        private const val CUSTOM_DIAL = "/WATCH5"
    }

    /** The 14 bytes of the sync summary (BleProtocol.AllSettings). */
    val settings: ByteArray = DEFAULT_SETTINGS.copyOf()

    var battery: Int
        get() = settings[4].toInt() and 0xFF
        set(value) {
            settings[4] = value.toByte()
        }

    /** Every AA frame the phone wrote, in order. */
    val requests = CopyOnWriteArrayList<ByteArray>()

    /** The watch's files by path; the custom dial is built in. */
    val files = ConcurrentHashMap<String, ByteArray>(mapOf(CUSTOM_DIAL to ByteArray(1)))
    var dial: String? = null
        private set
    var background: String? = null
        private set

    /** Phone notifications pushed to the watch, as "app\ntitle\ncontent". */
    val messages = CopyOnWriteArrayList<String>()

    private val handler = Handler(Looper.getMainLooper())
    private val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)

    @Volatile
    private var link: Link? = null

    val isConnected: Boolean get() = link != null

    /** Starts advertising and accepting connections. */
    fun bringUp() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(MAC)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { gatt -> handler.post { accept(gatt) } }
        val result = ScanResult(device, ScanRecord.parseFromBytes(advert()), RSSI, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    fun sendWakeWord(): Boolean = notifyCustom(frame(0xCC, 0x11, ByteArray(0)))

    fun sendBattery(level: Int = battery): Boolean {
        battery = level
        return notifyCustom(frame(0xCC, 0x04, byteArrayOf(level.toByte())))
    }

    /** Encodes 16 kHz mono 16-bit PCM as 20 ms Opus frames and notifies each on the audio characteristic; returns how many went out. */
    fun sendAudio(pcm: ByteArray): Int {
        var sent = 0
        val out = ByteArray(1275)
        for (start in 0..pcm.size - FRAME_SAMPLES * 2 step FRAME_SAMPLES * 2) {
            val len = encoder.encode(pcm.copyOfRange(start, start + FRAME_SAMPLES * 2), 0, FRAME_SAMPLES, out, 0, out.size)
            if (notify(BleConst.RECEIVE_AUDIO_CHAR_UUID, out.copyOf(len))) sent++
        }
        return sent
    }

    private fun advert(): ByteArray {
        val mac = MAC.split(":").map { (it.toInt(16) xor 0x5A).toByte() }.toByteArray()
        val license = ByteArray(10) { (0x10 + it).toByte() }
        val manufacturer = byteArrayOf(0xFF.toByte(), COMPANY_ID.toByte(), (COMPANY_ID shr 8).toByte()) +
            BleConst.MANUFACTURER_DATA_PREFIX + byteArrayOf(0) + mac + license + byteArrayOf(1)
        val name = NAME.toByteArray()
        return byteArrayOf(2, 1, 6, manufacturer.size.toByte()) + manufacturer + byteArrayOf((name.size + 1).toByte(), 9) + name
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        if (shadow.isClosed) return
        val newLink = Link(gatt, shadow.gattCallback)
        for (service in newLink.services) {
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                .forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.gattCallback = newLink
        link = newLink
        Log.i(TAG, "phone connected")
        shadow.notifyConnection(MAC)
    }

    private fun frame(header: Int, cmd: Int, payload: ByteArray): ByteArray {
        val head = byteArrayOf(header.toByte(), cmd.toByte(), payload.size.toByte()) + payload
        return head + BleProtocol.calcCrc(head)
    }

    private fun notifyCustom(bytes: ByteArray) = notify(BleConst.NOTIFY_CHAR_UUID, bytes)

    private fun notify(uuid: UUID, bytes: ByteArray): Boolean {
        val current = link ?: return false
        val ch = current.characteristics[uuid] ?: return false
        if (uuid !in current.subscribed) return false
        @Suppress("DEPRECATION")
        ch.value = bytes
        // The callback runs at once on the caller's thread, and the bytes are not held to the MTU;
        // on Android a notification arrives on a Binder thread and carries at most the MTU less 3
        // bytes.
        current.app.onCharacteristicChanged(current.gatt, ch, bytes)
        return true
    }

    /** An AA frame: answered with a BB frame (an empty payload when the frame is bad), except commands 0x05..0x08. */
    private fun onCustomFrame(bytes: ByteArray) {
        requests.add(bytes)
        if (bytes.size < 4) return
        val cmd = bytes[1].toInt() and 0xFF
        val len = bytes[2].toInt() and 0xFF
        val valid = bytes[0] == BleProtocol.REQUEST_HEADER && bytes.size == len + 4 &&
            BleProtocol.calcCrc(bytes.copyOf(bytes.size - 1)) == bytes.last()
        if (!valid) {
            notifyCustom(frame(0xBB, cmd, ByteArray(0)))
            return
        }
        val payload = bytes.copyOfRange(3, 3 + len)
        val answer = when (cmd) {
            in 0x05..0x08 -> return
            0x01 -> settings.copyOfRange(5, 8)
            0x02 -> BleConst.MANUFACTURER_DATA_PREFIX.copyOfRange(2, 4)
            0x04 -> byteArrayOf(battery.toByte())
            0x15 -> settings.copyOf()
            0x0C -> {
                DEFAULT_SETTINGS.copyInto(settings)
                byteArrayOf(1)
            }
            else -> {
                val index = SETTING_OF[cmd]
                if (index != null && payload.isNotEmpty()) settings[index] = payload[0]
                byteArrayOf(1)
            }
        }
        notifyCustom(frame(0xBB, cmd, answer))
    }

    private var fileName: String? = null
    private val fileData = ByteArrayOutputStream()

    private fun onJlFrame(frame: ByteArray) {
        val op = StandInWire.op(frame)
        val payload = StandInWire.payload(frame)
        val answer = when (op) {
            StandInWire.AUTH -> payload
            StandInWire.FILE_BEGIN -> {
                fileName = String(payload)
                fileData.reset()
                return
            }
            StandInWire.FILE_DATA -> {
                fileData.write(payload)
                return
            }
            StandInWire.FILE_END -> {
                val name = fileName
                fileName = null
                if (name == null || fileData.size() == 0) byteArrayOf(1) else {
                    files[name] = fileData.toByteArray()
                    byteArrayOf(0)
                }
            }
            StandInWire.SELECT_DIAL -> select(String(payload)) { dial = it }
            StandInWire.SELECT_BACKGROUND -> select(String(payload)) { background = it }
            StandInWire.MESSAGE -> {
                messages.add(String(payload))
                byteArrayOf(0)
            }
            StandInWire.QUERY_UPDATE -> byteArrayOf(settings[0])
            else -> return
        }
        notify(BlePeripheral.JL_NOTIFY_UUID, StandInWire.frame(op or StandInWire.ANSWER, answer))
    }

    private fun select(path: String, choose: (String) -> Unit): ByteArray {
        if (!files.containsKey(path)) return byteArrayOf(1)
        choose(path)
        return byteArrayOf(0)
    }

    /** One connection: its services, and the phone's callback, which this one stands in front of. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val services = listOf(
            service(BleConst.PRIMARY_SERVICE_UUID, BleConst.WRITE_CHAR_UUID to false, BleConst.NOTIFY_CHAR_UUID to true),
            service(BleConst.AUDIO_SERVICE_UUID, BleConst.RECEIVE_AUDIO_CHAR_UUID to true),
            service(BleConst.CALL_AUDIO_SERVICE_UUID, BleConst.CALL_WRITE_AUDIO_CHAR_UUID to false),
            service(BlePeripheral.JL_SERVICE_UUID, BlePeripheral.JL_WRITE_UUID to false, BlePeripheral.JL_NOTIFY_UUID to true)
        )
        val characteristics = services.flatMap { it.characteristics }.associateBy { it.uuid }
        val subscribed: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
        private val jlBuffer = ByteArrayOutputStream()

        private fun service(uuid: UUID, vararg chars: Pair<UUID, Boolean>) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                for ((charUuid, notifies) in chars) {
                    val ch = if (notifies) {
                        BluetoothGattCharacteristic(charUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                            addDescriptor(BluetoothGattDescriptor(BleConst.CLIENT_CHAR_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
                        }
                    } else {
                        BluetoothGattCharacteristic(
                            charUuid,
                            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE
                        )
                    }
                    addCharacteristic(ch)
                }
            }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link === this) link = null
            app.onConnectionStateChange(g, status, newState)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val uuid = descriptor.characteristic.uuid
            if (descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) {
                subscribed.add(uuid)
            } else {
                subscribed.remove(uuid)
            }
            app.onDescriptorWrite(g, descriptor, status)
        }

        /** The phone's write reaches the device a moment after the write completes. */
        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            val bytes = ch.value.copyOf()
            app.onCharacteristicWrite(g, ch, status)
            handler.post { if (link === this) received(ch.uuid, bytes) }
        }

        private fun received(uuid: UUID, bytes: ByteArray) {
            when (uuid) {
                BleConst.WRITE_CHAR_UUID -> onCustomFrame(bytes)
                BlePeripheral.JL_WRITE_UUID -> {
                    jlBuffer.write(bytes)
                    var buffered = jlBuffer.toByteArray()
                    while (buffered.size >= 3) {
                        val size = 3 + ((buffered[1].toInt() and 0xFF) shl 8 or (buffered[2].toInt() and 0xFF))
                        if (buffered.size < size) break
                        onJlFrame(buffered.copyOf(size))
                        buffered = buffered.copyOfRange(size, buffered.size)
                    }
                    jlBuffer.reset()
                    jlBuffer.write(buffered)
                }
            }
        }
    }
}
