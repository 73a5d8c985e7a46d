/*
 * Answers queries for currently connected classic Bluetooth devices and forwards adapter state and
 * ACL connect or disconnect events to caller-supplied callbacks. A device query checks for an
 * adapter and, on Android 12 and later, the BLUETOOTH_CONNECT grant. It then reuses a cached
 * HEADSET or A2DP proxy, or requests one asynchronously under a three-second timeout, and
 * processDeviceList turns the proxy's connected devices into string maps. State monitoring
 * registers one BroadcastReceiver that forwards each event to the current stateCallback and
 * reports the adapter's present state at once. The cached proxies and the receiver are shared
 * state that dispose releases, stopping monitoring first.
 */
package com.peltelin.classic_bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The context is used for permission checks, proxy requests and receiver registration; each
 * instance owns its own cached proxies and receiver, so only dispose on that same instance
 * releases them.
 */
class ClassicBluetoothHelper(private val context: Context) {
    
    /**
     * A device query ends either in onSuccess with maps keyed name, address and isActive, every
     * value a string, or in onError with one of the codes used below, such as NO_ADAPTER or
     * TIMEOUT.
     */
    interface BluetoothDevicesCallback {
        fun onSuccess(devices: List<Map<String, String>>)
        fun onError(code: String, message: String)
    }
    
    /**
     * UNKNOWN comes only from reportCurrentBluetoothState, for an adapter state outside the four
     * known ones; the receiver drops such broadcasts instead.
     */
    enum class BluetoothState {
        UNKNOWN, OFF, ON, TURNING_ON, TURNING_OFF
    }

    private val TAG = "ClassicBluetoothHelper"
    
    // BroadcastReceiver for bluetooth state monitoring
    private var bluetoothReceiver: BroadcastReceiver? = null
    /**
     * Read by the receiver on every broadcast, so swapping it redirects events without
     * re-registering; while it is null, events are silently dropped.
     */
    private var stateCallback: BluetoothStateCallback? = null

    // Proxy cache, reused instead of requesting a new proxy each time.
    internal var a2dpProxy: BluetoothProfile? = null
    /**
     * Set when a proxy for the matching profile connects and cleared on service disconnect or
     * dispose; while non-null, queries for that profile answer synchronously on the caller's
     * thread.
     */
    internal var headsetProxy: BluetoothProfile? = null

    /**
     * Get connected A2DP devices (music streaming devices)
     */
    fun getConnectedA2dpDevices(callback: BluetoothDevicesCallback) {
        // The result arrives through callback, possibly after this method has returned.
        getConnectedBluetoothDevices(BluetoothProfile.A2DP, callback)
    }
    
    /**
     * Get connected Headset devices (phone call devices)
     */
    fun getConnectedHeadsetDevices(callback: BluetoothDevicesCallback) {
        getConnectedBluetoothDevices(BluetoothProfile.HEADSET, callback)
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        // Below API 31 no runtime grant is checked here and true is returned; from API 31 the
        // BLUETOOTH_CONNECT grant alone decides.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Check if Bluetooth adapter is enabled
     */
    fun isBluetoothEnabled(): Boolean {
        // A missing adapter and any exception while reading the state both give false rather than
        // an error.
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            adapter.isEnabled
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Retrieves a list of currently connected Bluetooth devices for a specified Bluetooth profile.
     */
    fun getConnectedBluetoothDevices(profile: Int, callback: BluetoothDevicesCallback) {
        // Checks run in order, each answered synchronously before any proxy work: no adapter gives
        // NO_ADAPTER, then a missing connect grant gives PERMISSION_DENIED.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            callback.onError("NO_ADAPTER", "没有找到蓝牙适配器")
            return
        }

        if (!hasBluetoothConnectPermission()) {
            callback.onError("PERMISSION_DENIED", "缺少蓝牙连接权限")
            return
        }

        try {
            // Only HEADSET and A2DP are cached; any other profile asks for a new proxy on every
            // call and closes it once answered.
            val cachedProxy = when (profile) {
                BluetoothProfile.HEADSET -> headsetProxy
                BluetoothProfile.A2DP -> a2dpProxy
                else -> null
            }

            // A cached proxy answers on the calling thread; an exception there, including one
            // thrown by the callback, reaches the outer catch and becomes BLUETOOTH_ERROR.
            if (cachedProxy != null) {
                processDeviceList(cachedProxy, profile, callback)
                return
            }

            // Shared by the timeout and the service listener; compareAndSet flips it from false to
            // true once, so only the first of the two reaches the callback.
            val callbackExecuted = AtomicBoolean(false)
            // The timeout runs on the main thread, whichever thread called this method.
            val mainHandler = Handler(Looper.getMainLooper())

            val timeoutRunnable = Runnable {
                if (callbackExecuted.compareAndSet(false, true)) {
                    callback.onError("TIMEOUT", "获取蓝牙设备超时")
                }
            }

            // 3000 ms: if no proxy connects within three seconds the caller gets TIMEOUT; a proxy
            // connecting later is still cached, but the callback is not called again.
            mainHandler.postDelayed(timeoutRunnable, 3000)

            val serviceListener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
                    // Cancels the pending timeout first, so it cannot fire while the list is being
                    // built.
                    mainHandler.removeCallbacks(timeoutRunnable)

                    // Connections reported for a different profile id are ignored.
                    if (profileId == profile) {
                        // A proxy cached meanwhile by an earlier request for the same profile is
                        // closed before it is replaced.
                        val replaced = when (profileId) {
                            // also returns the previous value before assigning, so replaced holds
                            // the old proxy; e.g. two quick A2DP requests both miss the cache, and
                            // the second connection closes the proxy stored by the first.
                            BluetoothProfile.HEADSET -> headsetProxy.also { headsetProxy = proxy }
                            BluetoothProfile.A2DP -> a2dpProxy.also { a2dpProxy = proxy }
                            else -> null
                        }
                        // The identity check keeps the proxy just stored from being closed when
                        // the same object arrives again.
                        if (replaced != null && replaced !== proxy) adapter.closeProfileProxy(profileId, replaced)

                        if (callbackExecuted.compareAndSet(false, true)) {
                            try {
                                // This runs later, outside the outer try, so a failure in
                                // processDeviceList or in onSuccess is reported here as
                                // DEVICE_ERROR.
                                processDeviceList(proxy, profileId, callback)
                            } catch (e: Exception) {
                                callback.onError("DEVICE_ERROR", "处理设备信息时出错")
                            }
                        }
                        // Proxies of other profiles are not cached, so each is closed once used.
                        if (profileId != BluetoothProfile.HEADSET && profileId != BluetoothProfile.A2DP) {
                            adapter.closeProfileProxy(profileId, proxy)
                        }
                    }
                }

                // Only drops the cached reference, without closing it, so the next query requests
                // a fresh proxy.
                override fun onServiceDisconnected(profileId: Int) {
                    when (profileId) {
                        BluetoothProfile.HEADSET -> headsetProxy = null
                        BluetoothProfile.A2DP -> a2dpProxy = null
                    }
                }
            }

            // Asynchronous: this call returns before onServiceConnected runs, so the method
            // usually returns with the callback still pending; if no connection follows, the
            // timeout reports TIMEOUT.
            adapter.getProfileProxy(context, serviceListener, profile)

        } catch (e: Exception) {
            // Covers only the synchronous part: the cached path and the proxy request itself.
            callback.onError("BLUETOOTH_ERROR", "获取蓝牙设备失败")
        }
    }
    
    /**
     * Ends with onSuccess, possibly with an empty list, unless reading connectedDevices or the
     * callback throws; a device that fails on its own is dropped rather than failing the whole
     * list.
     */
    internal fun processDeviceList(
            proxy: BluetoothProfile,
            profile: Int,
            callback: BluetoothDevicesCallback
    ) {
        val connectedDevices = proxy.connectedDevices
        // Looked up once before the loop, so every device is compared with the same active device.
        val activeDevice = getActiveDevice(proxy, profile)

        val devicesList =
                connectedDevices.mapNotNull { device ->
                    try {
                        // A device whose address cannot be read is left out entirely, because the
                        // address fills the map and drives the isActive comparison.
                        val deviceAddress =
                                try {
                                    device.address
                                } catch (e: SecurityException) {
                                    Log.w(TAG, "无权限访问设备地址: ${e.message}")
                                    return@mapNotNull null
                                }

                        // An unreadable or null name is not fatal; the map falls back to the
                        // placeholder name.
                        val deviceName =
                                try {
                                    device.name
                                } catch (e: SecurityException) {
                                    Log.w(TAG, "无权限访问设备名称: ${e.message}")
                                    null
                                }

                        val activeDeviceAddress =
                                try {
                                    activeDevice?.address
                                } catch (e: SecurityException) {
                                    null
                                }

                        // String equality of addresses; when activeDevice is null,
                        // activeDeviceAddress is null and no entry can match, so every entry
                        // reports false.
                        val isActive = (activeDeviceAddress == deviceAddress)

                        // isActive is stored as the string true or false, since the map holds only
                        // strings.
                        mapOf(
                                "name" to (deviceName ?: "未知设备"),
                                "address" to deviceAddress,
                                "isActive" to isActive.toString()
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "处理设备信息失败", e)
                        null
                    }
                }

        callback.onSuccess(devicesList)
    }

    /**
     * Both supported profiles take the same path: call getActiveDevice found by reflection on the
     * proxy's runtime class, using getDeclaredMethod, which sees only methods declared on that
     * class itself, and on any failure use the fallback. Other profiles get null, so all their
     * entries report false.
     */
    private fun getActiveDevice(proxy: BluetoothProfile, profile: Int): BluetoothDevice? {
        return when (profile) {
            BluetoothProfile.HEADSET -> {
                try {
                    val getActiveDeviceMethod =
                            proxy.javaClass.getDeclaredMethod("getActiveDevice")
                    getActiveDeviceMethod.isAccessible = true
                    // as? yields null for a null or non-device result; that null is returned as is
                    // and does not trigger the fallback.
                    getActiveDeviceMethod.invoke(proxy) as? BluetoothDevice
                } catch (e: Exception) {
                    Log.w(TAG, "无法获取活跃设备: ${e.message}")
                    getActiveDeviceFallback(proxy)
                }
            }
            BluetoothProfile.A2DP -> {
                try {
                    val getActiveDeviceMethod =
                            proxy.javaClass.getDeclaredMethod("getActiveDevice")
                    getActiveDeviceMethod.isAccessible = true
                    getActiveDeviceMethod.invoke(proxy) as? BluetoothDevice
                } catch (e: Exception) {
                    Log.w(TAG, "无法获取活跃设备: ${e.message}")
                    getActiveDeviceFallback(proxy)
                }
            }
            else -> null
        }
    }

    /**
     * Without the reflective method, the first connected device counts as active; e.g. with X and
     * Y connected, X is marked active and Y is not, and with none connected the result is null.
     */
    private fun getActiveDeviceFallback(proxy: BluetoothProfile): BluetoothDevice? {
        return try {
            val connectedDevices = proxy.connectedDevices
            if (connectedDevices.size == 1) {
                connectedDevices.first()
            } else {
                connectedDevices.firstOrNull()
            }
        } catch (e: Exception) {
            Log.w(TAG, "备用方法获取活跃设备失败: ${e.message}")
            null
        }
    }

    /**
     * Start monitoring Bluetooth state changes
     */
    fun startBluetoothStateMonitoring(callback: BluetoothStateCallback) {
        // Set before the registration check, so a repeat call only swaps the receiver of events;
        // the initial state report happens on the first registration only.
        stateCallback = callback
        
        // Only register the receiver once; later calls just replace the callback
        if (bluetoothReceiver == null) {
            bluetoothReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A receiver registered without a handler runs on the main thread, so every
                    // state callback is invoked there.
                    when (intent?.action) {
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            // With ERROR as the default, a missing extra lands in the else branch
                            // and the broadcast is dropped.
                            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                            val bluetoothState = when (state) {
                                BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
                                BluetoothAdapter.STATE_ON -> BluetoothState.ON
                                BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
                                BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
                                else -> null
                            }
                            bluetoothState?.let { stateCallback?.onBluetoothStateChanged(it) }
                        }
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            try {
                                // API 33 added the typed getParcelableExtra overload; older
                                // versions use the deprecated untyped one.
                                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                }
                                device?.let {
                                    val deviceName = try { it.name } catch (e: SecurityException) { 
                                        Log.w(TAG, "无权限访问设备名称: ${e.message}")
                                        null 
                                    }
                                    // Unlike the device query, an unreadable address does not drop
                                    // the event; the literal unknown is sent in its place.
                                    val deviceAddress = try { it.address } catch (e: SecurityException) { 
                                        Log.w(TAG, "无权限访问设备地址: ${e.message}")
                                        "unknown" 
                                    }

                                    stateCallback?.onDeviceConnected(mapOf(
                                        "name" to (deviceName ?: "未知设备"),
                                        "address" to deviceAddress
                                    ))
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "处理设备连接事件失败", e)
                            }
                        }
                        // Same extraction and fallbacks as the connect branch, reported through
                        // onDeviceDisconnected.
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            try {
                                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                                } else {
                                    @Suppress("DEPRECATION")
                                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                                }
                                device?.let {
                                    val deviceName = try { it.name } catch (e: SecurityException) { 
                                        Log.w(TAG, "无权限访问设备名称: ${e.message}")
                                        null 
                                    }
                                    val deviceAddress = try { it.address } catch (e: SecurityException) { 
                                        Log.w(TAG, "无权限访问设备地址: ${e.message}")
                                        "unknown" 
                                    }

                                    stateCallback?.onDeviceDisconnected(mapOf(
                                        "name" to (deviceName ?: "未知设备"),
                                        "address" to deviceAddress
                                    ))
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "处理设备断开事件失败", e)
                            }
                        }
                    }
                }
            }
            
            val filter = IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
            
            // Registered on the helper's context, which stopBluetoothStateMonitoring on the same
            // instance later unregisters from.
            context.registerReceiver(bluetoothReceiver, filter)

            // Runs after registration so the callback learns the current state without waiting for
            // a change.
            reportCurrentBluetoothState()
        }
    }

    /**
     * Without an adapter nothing is reported, so the callback gets no initial state.
     */
    private fun reportCurrentBluetoothState() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            val state = when (adapter.state) {
                BluetoothAdapter.STATE_OFF -> BluetoothState.OFF
                BluetoothAdapter.STATE_ON -> BluetoothState.ON
                BluetoothAdapter.STATE_TURNING_ON -> BluetoothState.TURNING_ON
                BluetoothAdapter.STATE_TURNING_OFF -> BluetoothState.TURNING_OFF
                else -> BluetoothState.UNKNOWN
            }

            stateCallback?.onBluetoothStateChanged(state)
        }
    }
    
    /**
     * Stop monitoring Bluetooth state changes
     */
    fun stopBluetoothStateMonitoring() {
        // Unregisters only when a receiver exists, and clears the reference even if unregistering
        // threw, so a later start registers a fresh receiver.
        bluetoothReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                // Receiver might not be registered
            }
            bluetoothReceiver = null
        }
        // Cleared even when no receiver was registered.
        stateCallback = null
    }
    
    /**
     * Invoked from the receiver; device maps here carry only name and address, without isActive.
     */
    interface BluetoothStateCallback {
        fun onBluetoothStateChanged(state: BluetoothState)
        fun onDeviceConnected(device: Map<String, String>)
        fun onDeviceDisconnected(device: Map<String, String>)
    }

    /**
     * Dispose resources: stop monitoring state changes and release Bluetooth proxies.
     */
    fun dispose() {
        // Monitoring is stopped first; without an adapter there are no cached proxies to close.
        stopBluetoothStateMonitoring()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return

        // Each proxy is set to null whether or not closing it threw, so a second dispose does not
        // close it again.
        a2dpProxy?.let {
            try {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, it)
            } catch (e: Exception) {
                Log.e(TAG, "关闭A2DP代理失败", e)
            }
            a2dpProxy = null
        }

        headsetProxy?.let {
            try {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, it)
            } catch (e: Exception) {
                Log.e(TAG, "关闭HEADSET代理失败", e)
            }
            headsetProxy = null
        }
    }
}
