package com.peltelin.lumi_device.jl.core

/** One scanned device as the scan callback lists it. */
data class BleDevice(val name: String, val mac: String, val rssi: Int)
