/*
 * Names the PHY integers that onPhyUpdate reports; fromValue maps any other value to UNKNOWN.
 */
package com.peltelin.lumi_device.jl.core

import android.bluetooth.BluetoothDevice

enum class PhyType(val value: Int) {
    LE_1M(BluetoothDevice.PHY_LE_1M),
    LE_2M(BluetoothDevice.PHY_LE_2M),
    LE_CODED(BluetoothDevice.PHY_LE_CODED),
    UNKNOWN(-1);

    companion object {
        fun fromValue(value: Int): PhyType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
