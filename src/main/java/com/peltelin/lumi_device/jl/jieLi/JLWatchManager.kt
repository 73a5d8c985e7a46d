/*
 * Connects a BLE peripheral to the JieLi RCSP watch layer and its authentication. setUpDevice must
 * be called first: it stores the peripheral, marks the manager ready and restarts the auth
 * handshake. Received bytes go through notifyReceivedData. They are dropped before setup, sent to
 * the handshake until it passes, and then passed to the watch layer. Outgoing bytes from both auth
 * and the watch layer are written through sendDataToDevice. The connected state is reported only
 * after auth succeeds, and other state changes are converted and forwarded.
 */
package com.peltelin.lumi_device.jl.jieLi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import com.jieli.jl_rcsp.impl.RcspAuth
import com.jieli.jl_rcsp.impl.WatchOpImpl
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.NotificationMsg
import com.jieli.jl_rcsp.model.WatchConfigure
import com.jieli.jl_rcsp.model.base.BaseError
import com.peltelin.lumi_device.jl.PbManager
import com.peltelin.lumi_device.jl.core.BlePeripheral

class JLWatchManager : WatchOpImpl(1) {

    companion object {
        /**
         * One shared instance holds the peripheral and both flags for every caller.
         */
        val shared: JLWatchManager = JLWatchManager()
    }

    /**
     * Only setUpDevice assigns this, so reading the connected device or sending before setup
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mBlePeripheral: BlePeripheral

    var isInit = false
    var isAuthPass = false

    /**
     * The handshake writes its packets through the same sendDataToDevice path that watch commands
     * use.
     */
    private val mRCSPAuth: RcspAuth = RcspAuth({ device, data ->
        sendDataToDevice(device, data)
    }, object : RcspAuth.OnRcspAuthListener{
        override fun onInitResult(result: Boolean) {
            isAuthPass = false
        }

        override fun onAuthSuccess(device: BluetoothDevice?) {
            isAuthPass = true
            // The watch layer learns of the connection only here, after the handshake has passed.
            notifyBtDeviceConnection(connectedDevice, 1)
            PbManager.passJlAuth()
        }

        override fun onAuthFailed(device: BluetoothDevice?, code: Int, message: String?) {
            isAuthPass = false
            PbManager.sendBandFailedSignal()
        }
    })

    override fun getConnectedDevice(): BluetoothDevice {
        return mBlePeripheral.mDevice
    }

    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        // If the device or the data is null, false is returned and nothing is written.
        if (device == null || data == null) return false
        return mBlePeripheral.writeJLRequest(data)
    }

    fun notifyReceivedData(data: ByteArray) {
        if (!isInit) return

        // Until auth passes, every received packet goes to the handshake and none reaches the
        // watch layer.
        if (!isAuthPass) {
            mRCSPAuth.handleAuthData(connectedDevice, data)
            return
        }
        notifyReceiveDeviceData(connectedDevice, data)
    }

    fun changeAuthState(state: Boolean) {
        isAuthPass = state
    }

    fun notifyConnectionState(device: BluetoothDevice, state: Int) {
        when (state) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Reported once authentication succeeds
            }
            else -> {
                notifyBtDeviceConnection(device, convertWatchConnectStatus(state))
            }
        }
    }

    fun setUpDevice(peripheral: BlePeripheral) {
        mBlePeripheral = peripheral
        // The flag is set before auth starts so that handshake replies are not dropped by
        // notifyReceivedData.
        isInit = true

        // Handle auth

        mRCSPAuth.stopAuth(connectedDevice, false)
        // The stop call just before this ends any earlier handshake, so repeating setup starts a
        // fresh one.
        mRCSPAuth.startAuth(connectedDevice)
    }

    fun sendNotifications(appName: String, title: String, content: String, flag: Int) {
        val notificationMsg = NotificationMsg()
            .setAppName(appName)
            .setTitle(title)
            .setContent(content)
            .setFlag(flag)
            .setTime(System.currentTimeMillis())
            .setOp(0)

        pushMessageInfo(notificationMsg, object : OnWatchOpCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {

            }

            override fun onFailed(error: BaseError) {

            }
        })
    }

    fun readWatchConfig(): WatchConfigure {
        return getWatchConfigure(connectedDevice)
    }

    /**
     * Maps a BluetoothProfile state to the value given to notifyBtDeviceConnection, and any
     * unlisted state becomes STATE_DISCONNECTED.
     */
    private fun convertWatchConnectStatus(status: Int): Int {
        return when (status) {
            BluetoothProfile.STATE_CONNECTED -> BluetoothProfile.STATE_CONNECTING
            BluetoothProfile.STATE_CONNECTING -> BluetoothProfile.STATE_DISCONNECTING
            BluetoothProfile.STATE_DISCONNECTED ->  BluetoothProfile.STATE_DISCONNECTED
            else -> BluetoothProfile.STATE_DISCONNECTED
        }
    }
}
