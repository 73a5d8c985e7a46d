/*
 * Owns one BluetoothGatt for one device and turns its events into BlePeripheralCallback calls.
 * connect opens the GATT and arms a main-thread timeout. Once the link is up, it discovers
 * services, then queues an MTU request, the CCCD writes for the notify characteristics and finally
 * a marker that reports connected. Writes, the MTU request and notification setup all go through
 * the operations queue: drain starts one entry, busy stays set until the matching GATT callback
 * calls operationDone, and an entry that returns false frees the queue at once. closeGatt drops
 * the GATT reference, clears the queue and cancels the timeout, so late events from the old GATT
 * are ignored.
 */
package com.peltelin.lumi_device.jl.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.lumi_device.BleConst
import java.util.UUID

/**
 * The GATT link to the companion device: connect, discover, MTU, notifications on BleConst's
 * notify and audio characteristics and on JieLi's AE02, and the writes to BleConst's write
 * characteristic and to AE01. GATT runs one operation at a time, so every operation is queued and
 * the next starts when the previous one's callback has come.
 */
class BlePeripheral(
    private val context: Context,
    private val device: BluetoothDevice,
    private val callback: BlePeripheralCallback,
    private val errorCallback: BleCommonErrorCallback
) {
    companion object {
        private const val TAG = "BlePeripheral"
        /**
         * Armed in connect and cancelled when the link comes up or the GATT is closed; if it fires
         * first, the attempt ends as a timeout.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /**
         * Mutable so it can be changed before connecting; it is read only when
         * onServicesDiscovered queues the MTU request.
         */
        var MAX_MTU = 512
        val JL_SERVICE_UUID: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
        val JL_WRITE_UUID: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        val JL_NOTIFY_UUID: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
    }

    /**
     * The JvmName stops this property's Java getter from clashing with getMDevice below, which
     * would have the same JVM signature.
     */
    val mDevice: BluetoothDevice
        @JvmName("getMDeviceProp") get() = device

    fun getMDevice(): BluetoothDevice = device

    /**
     * Null while no attempt is open; each GATT callback that checks g != gatt uses this to drop
     * events from a GATT that has since been closed.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null

    fun getMGatt(): BluetoothGatt? = gatt

    /**
     * Set on STATE_CONNECTED, before services are known, and cleared on disconnect and in
     * closeGatt.
     */
    @Volatile
    private var connected = false
    /**
     * Starts at the default ATT MTU and changes only on a successful onMtuChanged; it sets the
     * chunk size used by writeJLRequest.
     */
    private var mtu = 23
    /**
     * Read only when services are discovered, so it must be set before the connect it is meant
     * for.
     */
    private var inOta = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pending GATT operations; each returns true when it has started a request whose callback will
     * later call operationDone.
     */
    private val operations = ArrayDeque<() -> Boolean>()
    /**
     * busy is true while a started operation waits for its callback; draining stops drain from
     * re-entering itself. Both change only under the operations lock.
     */
    private var busy = false
    private var draining = false

    /**
     * Runs on the main looper. It closes the GATT first, so later connection events from it are
     * ignored, then reports onTimeout and a failed connect.
     */
    private val connectTimeout = Runnable {
        Log.w(TAG, "连接超时: ${device.address}")
        closeGatt()
        errorCallback.onTimeout()
        callback.connectFailed(this, HciStatus.CONNECTION_TIMEOUT)
    }

    fun connect(): Boolean {
        // An open GATT, whether connecting or connected, makes this call a no-op that still
        // returns true.
        if (gatt != null) return true
        callback.connecting(this)
        callback.onConnectStatus(device, BluetoothProfile.STATE_CONNECTING)
        // connectGatt with autoConnect false makes a direct attempt over LE; a missing permission
        // becomes an error report plus connectFailed(ERROR).
        val newGatt = try {
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            errorCallback.onError("缺少蓝牙连接权限: ${e.message}")
            null
        }
        if (newGatt == null) {
            callback.connectFailed(this, HciStatus.ERROR)
            return false
        }
        gatt = newGatt
        // Unless STATE_CONNECTED arrives within 10 s, connectTimeout tears the attempt down.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
        return true
    }

    fun disconnect() {
        val g = gatt ?: return
        callback.disconnecting(this)
        callback.onConnectStatus(device, BluetoothProfile.STATE_DISCONNECTING)
        // A live link is disconnected normally, and the reports come later from
        // onConnectionStateChange. A pending attempt is closed at once and reported here, because
        // gatt is then null and any late event would be ignored.
        if (connected) {
            g.disconnect()
        } else {
            // 仍在连接中：取消连接
            closeGatt()
            callback.disconnected(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST)
        }
    }

    fun isConnected(): Boolean = connected

    /**
     * Bluetooth is off: the link is gone, so the GATT is closed without waiting for callbacks, and
     * the callback hears of it as of any link that went down.
     */
    fun disconnectWhenBluetoothOff() {
        if (gatt == null) return
        closeGatt()
        callback.disconnected(this, HciStatus.CONNECTION_TERMINATED_BY_LOCAL_HOST)
    }

    fun clearServicesCache() {
        val g = gatt ?: return
        try {
            // refresh is not public API, so it is looked up by reflection; any failure, including
            // a missing method, is only logged.
            g.javaClass.getMethod("refresh").invoke(g)
        } catch (e: Exception) {
            Log.w(TAG, "清除服务缓存失败: ${e.message}")
        }
    }

    /** A peripheral in OTA mode only subscribes to the JieLi channel. */
    fun setInOta(inOta: Boolean) {
        this.inOta = inOta
    }

    fun writeCustomRequest(data: ByteArray): Boolean {
        // Returns false when not connected or when the characteristic is absent; true means only
        // that the write was queued, not that it succeeded.
        val ch = characteristic(BleConst.PRIMARY_SERVICE_UUID, BleConst.WRITE_CHAR_UUID) ?: return false
        enqueue { write(ch, data) }
        return true
    }

    /** Writes to AE01 in chunks of MTU - 3 bytes. */
    fun writeJLRequest(data: ByteArray): Boolean {
        val ch = characteristic(JL_SERVICE_UUID, JL_WRITE_UUID) ?: return false
        // Each ATT write carries 3 bytes of header. With the default MTU of 23, a 50-byte request
        // goes out as chunks of 20, 20 and 10; empty data queues nothing but still returns true.
        val size = mtu - 3
        for (start in data.indices step size) {
            val chunk = data.copyOfRange(start, minOf(start + size, data.size))
            // Each chunk waits for the previous write's callback, so the chunks reach the device
            // in order.
            enqueue { write(ch, chunk) }
        }
        return true
    }

    fun requestConnectionPriority(priority: ConnectionPriority) {
        gatt?.requestConnectionPriority(priority.value)
    }

    private fun characteristic(service: UUID, uuid: UUID): BluetoothGattCharacteristic? {
        // A missing service, for example before discovery, also yields null, so writes return
        // false until setup has run.
        if (!connected) return null
        return gatt?.getService(service)?.getCharacteristic(uuid)
    }

    @Suppress("DEPRECATION")
    private fun write(ch: BluetoothGattCharacteristic, data: ByteArray): Boolean {
        val g = gatt ?: return false
        ch.value = data
        // A write with response, so onCharacteristicWrite follows and frees the queue.
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        return g.writeCharacteristic(ch)
    }

    @Suppress("DEPRECATION")
    private fun enableNotification(ch: BluetoothGattCharacteristic): Boolean {
        val g = gatt ?: return false
        // Two steps: the local switch that routes notifications to onCharacteristicChanged, then
        // the CCCD write that asks the device to send them. Returning the write's result makes the
        // queue wait for onDescriptorWrite.
        if (!g.setCharacteristicNotification(ch, true)) return false
        val descriptor = ch.getDescriptor(BleConst.CLIENT_CHAR_CONFIG_UUID) ?: return false
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return g.writeDescriptor(descriptor)
    }

    private fun closeGatt() {
        // Cancels any pending timeout, even when no GATT is open.
        handler.removeCallbacks(connectTimeout)
        val g = gatt ?: return
        // Clearing gatt first makes later events from g fail the g != gatt check. Queued
        // operations are dropped and busy is reset, so the next connection starts with an idle
        // queue.
        gatt = null
        connected = false
        synchronized(operations) {
            operations.clear()
            busy = false
        }
        g.close()
    }

    private fun enqueue(operation: () -> Boolean) {
        synchronized(operations) { operations.addLast(operation) }
        drain()
    }

    /** Runs queued operations until one waits for its callback; an operation that fails is skipped. */
    private fun drain() {
        synchronized(operations) {
            // A nested call returns here, for example when an operation enqueues on the same
            // thread (the lock is reentrant); the outer loop then takes the new entry.
            if (draining) return
            draining = true
            try {
                // Stops when an operation waits for its callback or the queue is empty. An
                // operation that returns false, because it failed or, like the connected marker,
                // starts no request, lets the next entry run.
                while (!busy) {
                    val operation = operations.removeFirstOrNull() ?: break
                    busy = true
                    if (!operation()) busy = false
                }
            } finally {
                draining = false
            }
        }
    }

    /**
     * Called by the callbacks that end a queued operation: MTU change, descriptor write and
     * characteristic write.
     */
    private fun operationDone() {
        synchronized(operations) { busy = false }
        drain()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Events from a closed or replaced GATT are dropped.
            if (g != gatt) return
            Log.i(TAG, "连接状态变化: status=$status, newState=$newState")
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(connectTimeout)
                connected = true
                callback.onConnectStatus(device, newState)
                // If discovery cannot start, the link is dropped; that comes back here as the loss
                // of a connected link.
                if (!g.discoverServices()) g.disconnect()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Whether the link had come up decides the report. Status 0x13 after a connection
                // becomes disconnected(REMOTE_USER_TERMINATED_CONNECTION), a drop before it
                // becomes connectFailed, and unlisted codes map to UNKNOWN.
                val wasConnected = connected
                connected = false
                callback.onConnectStatus(device, newState)
                if (wasConnected) {
                    callback.disconnected(this@BlePeripheral, HciStatus.fromValue(status))
                } else {
                    callback.connectFailed(this@BlePeripheral, HciStatus.fromValue(status))
                }
                // Closing after the reports frees the GATT, so a new connect opens a fresh one.
                closeGatt()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (g != gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "服务发现失败: $status")
                g.disconnect()
                return
            }
            // Reported before any setup is queued.
            if (g.getService(JL_SERVICE_UUID) != null) callback.onJLServiceFound()
            // Queued first, so the MTU is settled before the notification writes start.
            enqueue { g.requestMtu(MAX_MTU) }
            // Characteristics the device lacks are skipped, so a missing service only leaves its
            // notifications off.
            val notifying = if (inOta) {
                listOf(JL_SERVICE_UUID to JL_NOTIFY_UUID)
            } else {
                listOf(
                    BleConst.PRIMARY_SERVICE_UUID to BleConst.NOTIFY_CHAR_UUID,
                    BleConst.AUDIO_SERVICE_UUID to BleConst.RECEIVE_AUDIO_CHAR_UUID,
                    JL_SERVICE_UUID to JL_NOTIFY_UUID
                )
            }
            for ((service, uuid) in notifying) {
                val ch = g.getService(service)?.getCharacteristic(uuid) ?: continue
                enqueue { enableNotification(ch) }
            }
            // Queued last, this runs only after the MTU request and every CCCD write have finished
            // or failed; returning false frees the queue, since no GATT request is started.
            enqueue {
                callback.connected(this@BlePeripheral)
                false
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // A failed negotiation keeps the old chunk size, but the callback still receives the
            // reported value.
            if (status == BluetoothGatt.GATT_SUCCESS) this@BlePeripheral.mtu = mtu
            callback.onMtuChanged(this@BlePeripheral, mtu, GattStatus.fromValue(status))
            operationDone()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only CCCD writes report a notification state, but every descriptor write frees the
            // queue.
            if (descriptor.uuid == BleConst.CLIENT_CHAR_CONFIG_UUID) {
                callback.onNotificationStateUpdate(this@BlePeripheral, descriptor.characteristic, GattStatus.fromValue(status))
            }
            operationDone()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // A failed write is only logged; the queue moves on either way.
            if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "写入失败: ${ch.uuid}, status=$status")
            operationDone()
        }

        // The two-argument forms are the ones every API level calls (33+ after setting the value).
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION") val value = ch.value ?: return
            // AE02 data goes to the JL handler; data from any other notified characteristic goes
            // to onReceiveResponse.
            if (ch.uuid == JL_NOTIFY_UUID) {
                callback.onReceiveJLResponse(device, value)
            } else {
                callback.onReceiveResponse(value)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // A null value is passed on as an empty array, here and in onDescriptorRead.
            @Suppress("DEPRECATION")
            callback.onCharacteristicUpdate(this@BlePeripheral, ch.value ?: ByteArray(0), ch, GattStatus.fromValue(status))
        }

        @Deprecated("Deprecated in Java")
        override fun onDescriptorRead(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            callback.onDescriptorRead(this@BlePeripheral, descriptor.value ?: ByteArray(0), descriptor, GattStatus.fromValue(status))
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            callback.onReadRemoteRssi(this@BlePeripheral, rssi, GattStatus.fromValue(status))
        }

        override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            callback.onPhyUpdate(this@BlePeripheral, PhyType.fromValue(txPhy), PhyType.fromValue(rxPhy), GattStatus.fromValue(status))
        }
    }
}
