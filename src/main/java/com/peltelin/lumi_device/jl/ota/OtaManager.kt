/*
 * Bridges the OTA base class to a BlePeripheral. When the SDK asks for the device or GATT, or asks
 * to connect, disconnect or send bytes, each request goes to the peripheral stored by
 * setUpBlePeripheral. Connection changes go back to the SDK through onBtDeviceConnection, from
 * initOTASdk, changeToPreparedState, a failed connect and notifyConnectionState.
 * setUpBlePeripheral must run before initOTASdk, or the device it reports is null.
 */
package com.peltelin.lumi_device.jl.ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_rcsp.impl.RcspAuth
import com.peltelin.lumi_device.jl.core.BlePeripheral

internal class OtaManager(
    context: Context
): BluetoothOTAManager(context) {

    private var blePeripheral:BlePeripheral?=null

    private var otaProcess = false

    fun isOtaProcess() = otaProcess

    fun setOtaProcess(value: Boolean) {
        otaProcess = value
    }

    fun clearBlePeripheral(){
        blePeripheral = null
    }

    fun setUpBlePeripheral(peripheral: BlePeripheral){
        this.blePeripheral = peripheral
    }

    fun initOTASdk() {
        val otaConfigure = BluetoothOTAConfigure()
        otaConfigure.priority = 0
        otaConfigure.isUseReconnect = true
        otaConfigure.isUseAuthDevice = false //关闭强制校验配对加密
        otaConfigure.mtu = 20
        otaConfigure.isNeedChangeMtu = false
        otaConfigure.isUseJLServer = false
        configure(otaConfigure)
        RcspAuth.setAuthTimeout(5000)
        // Reports the peripheral's device with code 1, the same code convertWatchConnectStatus
        // gives for STATE_CONNECTED.
        onBtDeviceConnection(connectedDevice, 1)
    }

    fun changeToPreparedState(){
        onBtDeviceConnection(connectedDevice, 1)
    }

    override fun getConnectedDevice(): BluetoothDevice? = blePeripheral?.getMDevice()

    override fun getConnectedBluetoothGatt(): BluetoothGatt? = blePeripheral?.getMGatt()

    override fun connectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        // A null peripheral and a false from connect both count as failure and report code 2; a
        // successful connect reports nothing here.
        val isSuccess = blePeripheral?.connect()?.takeIf { it } ?: false
        if (!isSuccess){
            onBtDeviceConnection(bluetoothDevice, 2)
        }
    }

    fun notifyConnectionState(device: BluetoothDevice,state: Int){
        // STATE_CONNECTED is not forwarded from here, so only connecting and disconnecting reach
        // the SDK, as 3 and 0.
        if (state!= BluetoothProfile.STATE_CONNECTED)
            onBtDeviceConnection(device, convertWatchConnectStatus(state))
    }

    override fun disconnectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        blePeripheral?.disconnect()
    }

    override fun sendDataToDevice(bluetoothDevice: BluetoothDevice?, bytes: ByteArray?): Boolean {
        return if (blePeripheral!=null&& bytes!=null){
            blePeripheral?.writeJLRequest(bytes)?:false
        }else {
            false
        }
    }

    // 将系统蓝牙连接状态转换为OTA SDK的连接状态码
    private fun convertWatchConnectStatus(connState: Int): Int {
        return when(connState){
            BluetoothProfile.STATE_CONNECTED-> 1
            BluetoothProfile.STATE_CONNECTING-> 3
            BluetoothProfile.STATE_DISCONNECTED-> 0
            else -> {0}
        }
    }

}
