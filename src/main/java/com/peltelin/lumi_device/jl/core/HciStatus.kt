package com.peltelin.lumi_device.jl.core

/** HCI status of a connection change (0x85 is Android's generic GATT error). */
enum class HciStatus(val value: Int) {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    ERROR(0x85),
    UNKNOWN(-1);

    companion object {
        /**
         * Unlisted codes become UNKNOWN. For example, 0x3D reads as UNKNOWN.
         */
        fun fromValue(value: Int): HciStatus = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
