/*
 * Pairs a Bluetooth device with its name, MAC address and signal strength.
 */
package com.peltelin.lumi_device.jl.models

import android.bluetooth.BluetoothDevice

data class DeviceItem(val name: String, val mac: String, val rssi: Int, val bleDevice: BluetoothDevice) {}
