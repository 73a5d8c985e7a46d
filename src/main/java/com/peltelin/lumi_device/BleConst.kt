package com.peltelin.lumi_device

import java.util.UUID

/**
 * GATT layout and advertising prefix of the companion device. The client configuration
 * descriptor is the standard 0x2902 one.
 */
object BleConst {
    /**
     * Each UUID is a 16-bit short UUID placed in the Bluetooth base UUID. For example, ff10 here
     * is the primary service.
     */
    val PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb")
    val WRITE_CHAR_UUID: UUID = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb")
    val NOTIFY_CHAR_UUID: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
    /**
     * BlePeripheral enables notifications on RECEIVE_AUDIO_CHAR_UUID. Its bytes reach
     * onReceiveResponse the same way as NOTIFY_CHAR_UUID's.
     */
    val AUDIO_SERVICE_UUID: UUID = UUID.fromString("0000ff20-0000-1000-8000-00805f9b34fb")
    val RECEIVE_AUDIO_CHAR_UUID: UUID = UUID.fromString("0000ff21-0000-1000-8000-00805f9b34fb")
    val CALL_AUDIO_SERVICE_UUID: UUID = UUID.fromString("0000ff30-0000-1000-8000-00805f9b34fb")
    val CALL_WRITE_AUDIO_CHAR_UUID: UUID = UUID.fromString("0000ff31-0000-1000-8000-00805f9b34fb")
    val BROADCAST_SERVICE_UUID: UUID = UUID.fromString("00008505-0000-1000-8000-00805f9b34fb")
    val CLIENT_CHAR_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // 厂商数据中公司 ID 之后的 bid、pid（小端，均为 0xA001）
    val MANUFACTURER_DATA_PREFIX: ByteArray = byteArrayOf(0x01, 0xA0.toByte(), 0x01, 0xA0.toByte())
}
