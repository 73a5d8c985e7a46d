/*
 * Names the raw status integers from GATT callbacks before they are passed to
 * BlePeripheralCallback.
 */
package com.peltelin.lumi_device.jl.core

/** ATT/GATT status codes as BluetoothGattCallback reports them. */
enum class GattStatus(val value: Int) {
    SUCCESS(0x00),
    READ_NOT_PERMITTED(0x02),
    WRITE_NOT_PERMITTED(0x03),
    INSUFFICIENT_AUTHENTICATION(0x05),
    REQUEST_NOT_SUPPORTED(0x06),
    INVALID_OFFSET(0x07),
    INSUFFICIENT_AUTHORIZATION(0x08),
    INVALID_ATTRIBUTE_LENGTH(0x0D),
    INSUFFICIENT_ENCRYPTION(0x0F),
    ERROR(0x85),
    CONNECTION_CONGESTED(0x8F),
    FAILURE(0x101),
    UNKNOWN(-1);

    companion object {
        /**
         * A linear search over entries; any unlisted code, such as 0x01, becomes UNKNOWN instead
         * of failing.
         */
        fun fromValue(value: Int): GattStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
