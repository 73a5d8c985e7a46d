package com.peltelin.lumi_device.jl.core

import com.peltelin.lumi_device.jl.models.DeviceItem

/** Scanned devices keyed by MAC; a device seen again replaces its earlier entry. */
class SimpleBluetoothLeDeviceStore {
    /**
     * Keeps first-seen order. Putting an existing key again replaces the entry but does not move
     * it.
     */
    private val devices = LinkedHashMap<String, DeviceItem>()

    @Synchronized
    fun clear() = devices.clear()

    @Synchronized
    fun addDevice(device: DeviceItem) {
        devices[device.mac] = device
    }

    @Synchronized
    fun getDeviceList(): List<DeviceItem> = devices.values.toList()

    /**
     * Returns a lookup that locks the store on each call, so it can be kept and used later.
     */
    fun getDeviceByMac(): (String) -> DeviceItem? = { mac -> synchronized(this) { devices[mac] } }
}
