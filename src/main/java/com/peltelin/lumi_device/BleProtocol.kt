/*
 * Encodes and decodes the frames exchanged with the device over BLE. buildPacket builds outgoing
 * requests as header, command byte, payload length, payload and a trailing CRC from calcCrc.
 * parseResponse and parseNotification take the command id and payload as separate arguments. They
 * return Response or Notification objects whose maps hold the raw bytes plus decoded fields. The
 * settings and idle-expression classes convert fixed byte layouts, parseManufacturerData decodes a
 * 26-byte advertisement block, and commandName and commandsWithoutResponse are the shared lookup
 * tables.
 */
package com.peltelin.lumi_device

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

object BleProtocol {
    // 自定义包头
    const val REQUEST_HEADER: Byte = 0xAA.toByte()  // 应用 -> 设备
    const val RESPONSE_HEADER: Byte = 0xBB.toByte() // 设备 -> 应用
    const val NOTIFY_HEADER: Byte = 0xCC.toByte()   // 设备主动上报

    private const val TAG = "BleProtocol"

    // -------------------------- 1. 创建数据包 --------------------------
    fun buildPacket(commandId: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        // The frame is three leading bytes, then the payload, then one CRC byte; with command 0x01
        // and no payload it is AA 01 00 followed by the CRC of those three bytes.
        val length = 4 + payload.size
        val packet = ByteArray(length)

        // 包头 + 命令号 + 负载长度
        packet[0] = REQUEST_HEADER
        packet[1] = (commandId and 0xFF).toByte()
        // The payload length is stored in one byte, so only its low 8 bits are kept.
        packet[2] = payload.size.toByte()

        // 负载
        if (payload.isNotEmpty()) {
            System.arraycopy(payload, 0, packet, 3, payload.size)
        }

        // CRC 校验（包头到负载末尾）
        val crcData = packet.sliceArray(0 until (length - 1))
        // The CRC covers every byte before it, so it has to be written after the payload copy.
        packet[packet.lastIndex] = calcCrc(crcData)

        return packet
    }

    /**
     * Bitwise reflected CRC-8: it starts at 0, XORs each byte in, then shifts right eight times,
     * XORing 0x8C whenever the bit shifted out was 1, with no final XOR; an empty array yields 0.
     */
    fun calcCrc(data: ByteArray): Byte {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if ((crc and 0x01) != 0) {
                    (crc ushr 1) xor 0x8C
                } else {
                    crc ushr 1
                }
            }
        }
        return (crc and 0xFF).toByte()
    }

    // -------------------------- 2. 解析设备响应 --------------------------
    data class DeviceVersion(val major: Int, val minor: Int, val patch: Int) {
        override fun toString() = "v$major.$minor.$patch"
    }

    data class AllSettings(
        val otaAbnormalFlag: Boolean,
        val volume: Int,
        val randomExprFreq: Int,
        val brightness: Int,
        val battery: Int,
        val version: DeviceVersion,
        val powerSwitch: Boolean,
        val musicHeadStyle: Int,
        val musicExpression: Boolean,
        val gyroscope: Boolean,
        val reserved: Int,
        val motor: Boolean
    ) {
        companion object {
            fun fromByteArray(data: ByteArray): AllSettings? {
                // Needs at least 14 bytes, one per field at offsets 0 to 13; shorter input yields
                // null and extra bytes are ignored, each byte is read unsigned, and flags are true
                // for any nonzero value.
                if (data.size < 14) return null

                return AllSettings(
                    otaAbnormalFlag = (data[0].toUByte().toInt() != 0),  // 使用toUByte
                    volume = data[1].toUByte().toInt(),
                    randomExprFreq = data[2].toUByte().toInt(),
                    brightness = data[3].toUByte().toInt(),
                    battery = data[4].toUByte().toInt(),
                    version = DeviceVersion(
                        major = data[5].toUByte().toInt(),
                        minor = data[6].toUByte().toInt(),
                        patch = data[7].toUByte().toInt()
                    ),
                    powerSwitch = (data[8].toUByte().toInt() != 0),
                    musicHeadStyle = data[9].toUByte().toInt(),
                    musicExpression = (data[10].toUByte().toInt() != 0),
                    gyroscope = (data[11].toUByte().toInt() != 0),
                    reserved = data[12].toUByte().toInt(),
                    motor = (data[13].toUByte().toInt() != 0)
                )
            }
        }
    }

    // -------------------------- 3. 待机表情掩码 --------------------------
    data class IdleExpressionMask(
        val blink: Boolean,
        val tilt: Boolean,
        val lookLeft: Boolean,
        val wink: Boolean,
        val flash: Boolean
    ) {
        /**
         * Packs the five flags into bits 0 to 4, so blink and wink give 0b01001 = 0x09; bits 5 to
         * 7 stay 0.
         */
        fun toByte(): Byte {
            var mask = 0
            if (blink) mask = mask or (1 shl 0)
            if (tilt) mask = mask or (1 shl 1)
            if (lookLeft) mask = mask or (1 shl 2)
            if (wink) mask = mask or (1 shl 3)
            if (flash) mask = mask or (1 shl 4)
            return mask.toByte()
        }

        companion object {
            fun fromByte(byte: Byte): IdleExpressionMask {
                // Sign extension from toInt has no effect because only bits 0 to 4 are tested, so
                // 0x89 decodes the same as 0x09.
                val mask = byte.toInt()
                return IdleExpressionMask(
                    blink = (mask and (1 shl 0)) != 0,
                    tilt = (mask and (1 shl 1)) != 0,
                    lookLeft = (mask and (1 shl 2)) != 0,
                    wink = (mask and (1 shl 3)) != 0,
                    flash = (mask and (1 shl 4)) != 0
                )
            }
        }
    }

    data class Response(
        val commandId: Int,
        val commandName: String,
        val success: Boolean,
        val data: Map<String, Any?>
    )

    data class Notification(
        val infoType: Int,
        val infoName: String,
        val data: Map<String, Any?>
    )

    /**
     * Any non-empty payload counts as success; an empty one is logged and reported as a failure
     * with an empty rawData list, and only command 0x15 gets decoded fields beyond the common
     * keys.
     */
    fun parseResponse(commandId: Int, payload: ByteArray): Response {
        val cmdName = commandName(commandId)
        val success = payload.isNotEmpty()
        if (!success) {
            // Integer.toString with radix 16 gives lowercase hex without padding, so command 0x0A
            // logs as 0xa.
            Log.w(TAG, "命令 $cmdName (0x${Integer.toString(commandId, 16)}) 执行失败")
        }

        val data = mutableMapOf<String, Any?>(
            "commandId" to commandId,
            "commandName" to cmdName,
            "success" to success,
            "rawData" to toUnsignedList(payload)
        )

        // 查询/同步指令状态时的数据解析
        if (commandId == 0x15 && success) { // 0x15 是查询全部信息指令
            val allSettings = AllSettings.fromByteArray(payload)
            // A 0x15 payload shorter than 14 bytes leaves only the common keys, and the reserved
            // byte is never copied into the map.
            if (allSettings != null) {
                data["otaAbnormalFlag"] = allSettings.otaAbnormalFlag
                data["volume"] = allSettings.volume
                data["randomExprFreq"] = allSettings.randomExprFreq
                data["brightness"] = allSettings.brightness
                data["battery"] = allSettings.battery
                data["version"] = allSettings.version.toString()
                data["versionComponents"] = listOf(
                    allSettings.version.major,
                    allSettings.version.minor,
                    allSettings.version.patch
                )
                data["powerSwitch"] = allSettings.powerSwitch
                data["musicHeadStyle"] = allSettings.musicHeadStyle
                data["musicExpressionEnabled"] = allSettings.musicExpression
                data["gyroscopeEnabled"] = allSettings.gyroscope
                data["motorEnabled"] = allSettings.motor
            }
        }

        return Response(commandId, cmdName, success, data)
    }

    fun parseNotification(infoType: Int, payload: ByteArray): Notification {
        // Type 0x11 gets the name aiConversation here, while commandName maps the same id to
        // setGyroscopeSwitch.
        val infoName = when (infoType) {
            0x11 -> "aiConversation"
            else -> commandName(infoType)
        }

        val info = mutableMapOf<String, Any?>(
            "commandId" to infoType,
            "commandName" to infoName,
            "rawData" to toUnsignedList(payload)
        )

        when (infoType) {
            0x04 -> { // getBattery
                if (payload.isNotEmpty()) {
                    // Battery is the first payload byte read as unsigned; with an empty payload
                    // the key is left out.
                    info["battery"] = payload.first().toInt() and 0xFF
                }
            }
            0x11 -> { // AI 唤醒
                info["event"] = "wakeWord"
            }
        }

        return Notification(infoType, infoName, info)
    }

    // -------------------------- 4. 解析广播数据 --------------------------
    data class DeviceAdvertisement(
        val length: Int,
        val type: Int,
        val cid: Int,
        val bid: Int,
        val pid: Int,
        val btState: Int,
        val mac: String,
        val license: String,
        val deviceType: Int,
        val raw: List<Int>
    )

    fun parseManufacturerData(raw: ByteArray?): DeviceAdvertisement? {
        /**
         * The layout needs at least 26 bytes: length, type, three little-endian 16-bit ids at
         * offsets 2, 4 and 6, state at 8, MAC at 9 to 14, license at 15 to 24 and device type at
         * 25; later bytes only appear in raw.
         */
        if (raw == null || raw.size < 26) return null

        val length = raw[0].toInt() and 0xFF
        val type = raw[1].toInt() and 0xFF

        /**
         * Reads size bytes at offset in little-endian order; every call here reads 2 bytes, so
         * 0x34 0x12 gives 0x1234.
         */
        fun readUIntLE(offset: Int, size: Int): Int {
            val buffer = ByteBuffer.wrap(raw, offset, size).order(ByteOrder.LITTLE_ENDIAN)
            return when (size) {
                4 -> buffer.int.toUInt().toInt()
                2 -> buffer.short.toInt() and 0xFFFF
                1 -> buffer.get().toInt() and 0xFF
                else -> {
                    var value = 0
                    for (i in 0 until size) {
                        value = value or ((raw[offset + i].toInt() and 0xFF) shl (i * 8))
                    }
                    value
                }
            }
        }

        val cid = readUIntLE(2, 2)
        val bid = readUIntLE(4, 2)
        val pid = readUIntLE(6, 2)
        val btState = raw[8].toInt() and 0xFF
        val macEncoded = raw.copyOfRange(9, 15)
        /**
         * Each MAC byte is XORed with 0x5A before it is formatted, so a stored 0x5A prints as 00,
         * and the result is six uppercase hex pairs joined by colons.
         */
        val mac = macEncoded.map { (it.toInt() and 0xFF) xor 0x5A }
            .joinToString(":") { String.format("%02X", it) }
        /**
         * %02X prints each signed Byte as two hex digits of its unsigned value, giving 20
         * characters for the 10 license bytes.
         */
        val license = raw.copyOfRange(15, 25).joinToString("") { String.format("%02X", it) }
        val deviceType = raw[25].toInt() and 0xFF

        return DeviceAdvertisement(
            length = length,
            type = type,
            cid = cid,
            bid = bid,
            pid = pid,
            btState = btState,
            mac = mac,
            license = license.uppercase(Locale.US),
            deviceType = deviceType,
            raw = toUnsignedList(raw)
        )
    }

    // -------------------------- 工具方法 --------------------------
    fun isCustomFrameHeader(header: Byte): Boolean {
        return header == REQUEST_HEADER || header == RESPONSE_HEADER || header == NOTIFY_HEADER
    }

    fun expectsResponse(commandId: Int): Boolean {
        // Only 0x05 to 0x08 are in the set, so every other id, including unknown ones, is treated
        // as one that gets a response.
        return !commandsWithoutResponse.contains(commandId)
    }

    /**
     * Ids that are not listed, such as 0x09, fall to the else branch, so 0x1F gives unknown(0x1f).
     */
    private fun commandName(commandId: Int): String = when (commandId) {
        0x01 -> "getVersion"
        0x02 -> "getDeviceId"
        0x03 -> "getColorId"
        0x04 -> "getBattery"
        0x05 -> "closeAiDialog"
        0x06 -> "controlEmotion"
        0x07 -> "controlMotion"
        0x08 -> "controlMusicBeat"
        0x0A -> "setBrightness"
        0x0B -> "setVolume"
        0x0C -> "factoryReset"
        0x0D -> "setAutoPowerSwitch"
        0x0E -> "setRemoteMotor"
        0x0F -> "setMusicExpression"
        0x10 -> "notifyBluetoothConnected"
        0x11 -> "setGyroscopeSwitch"
        0x12 -> "setMusicHeadStyle"
        0x13 -> "setRandomExpressionInterval"
        0x14 -> "setMotorSwitch"
        0x15 -> "requestSyncSummary"
        else -> "unknown(0x${Integer.toString(commandId, 16)})"
    }

    /**
     * Converts each signed byte to the range 0 to 255, so 0xAA becomes 170 and the maps carry
     * unsigned values.
     */
    fun toUnsignedList(bytes: ByteArray): List<Int> {
        val result = ArrayList<Int>(bytes.size)
        for (b in bytes) {
            result.add(b.toInt() and 0xFF)
        }
        return result
    }

    // 不触发返包的指令
    private val commandsWithoutResponse = setOf(0x05, 0x06, 0x07, 0x08)
}
