/*
 * Events that BlePeripheral reports about its link. A successful connect calls them in this order:
 * connecting, onConnectStatus(CONNECTING), onConnectStatus(CONNECTED), onJLServiceFound when AE00
 * exists, onMtuChanged and onNotificationStateUpdate as queued requests finish, and connected
 * last. Members with an empty body are optional to override.
 */
package com.peltelin.lumi_device.jl.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

interface BlePeripheralCallback {
    /** Bytes notified on BleConst's notify or audio characteristic. */
    fun onReceiveResponse(data: ByteArray)

    /** Bytes notified on JieLi's AE02. */
    fun onReceiveJLResponse(device: BluetoothDevice, rawData: ByteArray)

    /** A BluetoothProfile.STATE_* change of the link. */
    fun onConnectStatus(device: BluetoothDevice, status: Int)

    /**
     * Setup is done: the MTU and notification requests have finished or failed, and writes can now
     * be sent.
     */
    fun connected(peripheral: BlePeripheral)

    fun onMtuChanged(peripheral: BlePeripheral, mtu: Int, status: GattStatus)

    /**
     * The attempt ended before the link came up, whether by timeout, failed connectGatt or early
     * drop.
     */
    fun connectFailed(peripheral: BlePeripheral, status: HciStatus)

    fun connecting(peripheral: BlePeripheral)

    fun disconnecting(peripheral: BlePeripheral)

    /**
     * A link that was up went down; also called at once when a pending attempt is cancelled or
     * Bluetooth is turned off.
     */
    fun disconnected(peripheral: BlePeripheral, status: HciStatus)

    fun onJLServiceFound()

    fun onNotificationStateUpdate(
        peripheral: BlePeripheral, characteristic: BluetoothGattCharacteristic, status: GattStatus
    ) {}

    fun onCharacteristicUpdate(
        peripheral: BlePeripheral, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: GattStatus
    ) {}

    fun onDescriptorRead(
        peripheral: BlePeripheral, value: ByteArray, descriptor: BluetoothGattDescriptor, status: GattStatus
    ) {}

    fun onConnectionUpdated(peripheral: BlePeripheral, interval: Int, latency: Int, timeout: Int, status: GattStatus) {}

    fun onReadRemoteRssi(peripheral: BlePeripheral, rssi: Int, status: GattStatus) {}

    fun onPhyUpdate(peripheral: BlePeripheral, txType: PhyType, rxType: PhyType, status: GattStatus) {}
}
