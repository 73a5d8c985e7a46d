/*
 * Byte helpers for hex logging and for unsigned and boolean byte values.
 */
package com.peltelin.lumi_device.jl.util

private val hexArray = "0123456789ABCDEF".toCharArray()
// 扩展函数：将byte数组转换为十六进制字符串
fun ByteArray.bytesToHex(): String {
    val hexChars = CharArray(this.size * 2)
    this.forEachIndexed { i, byte ->
        val v = byte.toInt() and 0xFF
        hexChars[i * 2] = hexArray[v ushr 4]
        hexChars[i * 2 + 1] = hexArray[v and 0x0F]
    }
    // Each pair of hex digits gets a trailing space, so {0x0A, 0xFF} gives "[ 0A FF  ]" and an
    // empty array gives "[  ]".
    return StringBuilder("[ ").run {
        hexChars.forEachIndexed { index, char ->
            append(char)
            if (index % 2 == 1) append(" ")
        }
        append(" ]")
        toString()
    }
}

fun Byte.tinyInt(): Int {
    return this.toInt() and 0xff
}

fun Boolean.toByte(): Byte {
    return if (this) 1 else 0
}
