/*
 * Maps priorities to BluetoothGatt constants for BlePeripheral.requestConnectionPriority.
 */
package com.peltelin.lumi_device.jl.core

import android.bluetooth.BluetoothGatt

enum class ConnectionPriority(val value: Int) {
    BALANCED(BluetoothGatt.CONNECTION_PRIORITY_BALANCED),
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH),
    LOW_POWER(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
}
