/*
 * Selects which microphone a session captures from: the phone or a BLE device.
 */
package com.peltelin.agent_service

enum class AudioSource {
    SYSTEM_MIC,   // 手机麦克风
    BLE_DEVICE    // BLE设备麦克风
}
