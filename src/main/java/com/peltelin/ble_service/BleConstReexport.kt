/*
 * Collects in one object the BLE protocol values this package uses: channel and foreground ids,
 * the scan broadcast action, advertising ids, GATT UUIDs and a manufacturer-data prefix, packet
 * header bytes, command indexes, two sets of connection state codes, and motion style codes. The
 * UUIDs and the prefix are read from BleConst when the object is first initialized. They are
 * exposed with @JvmField, so Java callers read them as plain static fields rather than through
 * getters.
 */
package com.peltelin.ble_service

import com.peltelin.lumi_device.BleConst
import java.util.UUID

object BleConstReexport {
    // ===== 自定义 Action 与通道 =====
    const val CHANNEL_ID = "ble_foreground_chn"

    const val FOREGROUND_ID = 3054

    const val ACTION_SCAN_RESULT = "com.peltelin.ble_service.ACTION_BLE_SCAN"

    // ===== 扫描相关 =====
    const val MANUFACTURER_ID = 34053

    /**
     * CUSTOMER_ID and PRODUCT_ID hold the same value, so a check that compares only one number
     * cannot tell which of the two fields it matched.
     */
    const val CUSTOMER_ID = 40961

    const val PRODUCT_ID = 40961

    // ===== UUID 定义 =====
    @JvmField
    val PRIMARY_SERVICE_UUID: UUID = BleConst.PRIMARY_SERVICE_UUID
    @JvmField
    val WRITE_CHAR_UUID: UUID = BleConst.WRITE_CHAR_UUID
    @JvmField
    val NOTIFY_CHAR_UUID: UUID = BleConst.NOTIFY_CHAR_UUID
    @JvmField
    val CALL_AUDIO_SERVICE_UUID: UUID = BleConst.CALL_AUDIO_SERVICE_UUID
    @JvmField
    val CALL_WRITE_AUDIO_CHAR_UUID: UUID = BleConst.CALL_WRITE_AUDIO_CHAR_UUID
    @JvmField
    val AUDIO_SERVICE_UUID: UUID = BleConst.AUDIO_SERVICE_UUID
    @JvmField
    val RECEIVE_AUDIO_CHAR_UUID: UUID = BleConst.RECEIVE_AUDIO_CHAR_UUID
    @JvmField
    val BROADCAST_SERVICE_UUID: UUID = BleConst.BROADCAST_SERVICE_UUID
    @JvmField
    val CLIENT_CHAR_CONFIG_UUID: UUID = BleConst.CLIENT_CHAR_CONFIG_UUID

    // ===== 包头定义 =====
    const val APP_REQUEST_HEADER: Byte = -86

    const val DEVICE_RESPONSE_HEADER: Byte = -69

    const val DEVICE_NOTIFY_HEADER: Byte = -52

    // ===== 命令索引定义 =====
    const val CMD_GET_VERSION = 1

    const val CMD_GET_PRODUCT_ID = 2

    const val CMD_GET_COLOR_ID = 3

    const val CMD_GET_BATTERY_INFO = 4

    const val CMD_CLOSE_AI_DIALOG = 5

    const val CMD_CONTROL_EMOTION = 6

    const val CMD_CONTROL_MOTION = 7

    const val CMD_CONTROL_MUSIC_BEAT = 8

    const val CMD_CONTROL_BRIGHTNESS = 10

    const val CMD_SET_VOLUME = 11

    const val CMD_AUTO_POWER_SWITCH = 13

    const val CMD_FACTORY_RESET = 12

    const val CMD_REMOTE_MOTOR = 14

    const val CMD_SET_MUSIC_EXPRESSION = 15

    const val CMD_BLUETOOTH_CONNECTED = 16

    const val CMD_GYROSCOPE_SWITCH = 17

    const val CMD_MUSIC_HEAD_STYLE = 18

    const val CMD_RANDOM_EXPRESSION_INTERVAL = 19

    const val CMD_MOTOR_SWITCH = 20

    const val CMD_SYNC_SUMMARY = 21

    /**
     * Shares the value 17 with CMD_GYROSCOPE_SWITCH, so code that dispatches on the index alone
     * cannot tell the two apart.
     */
    const val NOTIFY_AI_CONVERSATION = 17

    // ===== 蓝牙状态码 =====
    const val BT_STATE_DISCONNECTED = 0
    const val BT_STATE_CONNECTED = 12

    // ===== 蓝牙连接状态码 =====
    /** 未连接 */
    const val STATE_DISCONNECTED = 0
    /** 正在连接 */
    const val STATE_CONNECTING = 1
    /** 已连接 */
    const val STATE_CONNECTED = 2
    /** 正在断连 */
    const val STATE_DISCONNECTING = 3
    /** 异常断连 */
    const val STATE_ERROR = 4

    // 远程电机状态：停止
    const val REMOTE_MOTOR_STOP = 0

    // 远程电机状态：上下快速
    const val REMOTE_MOTOR_UP_DOWN_FAST = 1

    // 远程电机状态：上下中速
    const val REMOTE_MOTOR_UP_DOWN_MEDIUM = 2

    // 远程电机状态：上下慢速
    const val REMOTE_MOTOR_UP_DOWN_SLOW = 3

    // 远程电机状态：左右快速
    const val REMOTE_MOTOR_LEFT_RIGHT_FAST = 4

    // 远程电机状态：左右中速
    const val REMOTE_MOTOR_LEFT_RIGHT_MEDIUM = 5

    // 远程电机状态：左右慢速
    const val REMOTE_MOTOR_LEFT_RIGHT_SLOW = 6

    // 远程电机状态：全部快速
    const val REMOTE_MOTOR_ALL_FAST = 7

    // 远程电机状态：全部中速
    const val REMOTE_MOTOR_ALL_MEDIUM = 8

    // 远程电机状态：全部慢速
    const val REMOTE_MOTOR_ALL_SLOW = 9

    // 音乐扭头风格：关闭
    const val MUSIC_HEAD_STYLE_OFF = 0

    // 音乐扭头风格：上下快速
    const val MUSIC_HEAD_STYLE_UP_DOWN_FAST = 1

    // 音乐扭头风格：上下中速
    const val MUSIC_HEAD_STYLE_UP_DOWN_MEDIUM = 2

    // 音乐扭头风格：上下慢速
    const val MUSIC_HEAD_STYLE_UP_DOWN_SLOW = 3

    // 音乐扭头风格：左右快速
    const val MUSIC_HEAD_STYLE_LEFT_RIGHT_FAST = 4

    // 音乐扭头风格：左右中速
    const val MUSIC_HEAD_STYLE_LEFT_RIGHT_MEDIUM = 5

    // 音乐扭头风格：左右慢速
    const val MUSIC_HEAD_STYLE_LEFT_RIGHT_SLOW = 6

    // 音乐扭头风格：全部快速
    const val MUSIC_HEAD_STYLE_ALL_FAST = 7

    // 音乐扭头风格：全部中速
    const val MUSIC_HEAD_STYLE_ALL_MEDIUM = 8

    // 音乐扭头风格：全部慢速
    const val MUSIC_HEAD_STYLE_ALL_SLOW = 9

    // 音乐扭头风格：随机
    const val MUSIC_HEAD_STYLE_RANDOM = 10
    @JvmField
    val MANUFACTURER_DATA_PREFIX: ByteArray = BleConst.MANUFACTURER_DATA_PREFIX
    /**
     * This id has a different value from MANUFACTURER_ID above. Code matching advertising data
     * must use the one its parsing expects, since they are not interchangeable.
     */
    const val MANUFACTURER_ID_LE = 0x0585
}
