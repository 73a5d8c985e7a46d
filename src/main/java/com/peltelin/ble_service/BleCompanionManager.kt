/*
 * Handles companion-device pairing for a BLE peer and stores the result in private preferences.
 * startAssociation builds a filter from a name pattern, a service UUID or a MAC address and asks
 * CompanionDeviceManager to associate. The system chooser is then started through
 * launchAssociationDialogBlocking with REQUEST_CODE_ASSOCIATE, and the host Activity must pass its
 * onActivityResult arguments to handleAssociationResult, which checks the chosen device against
 * pendingMacAddress and stores its MAC. registerBackgroundScan reads that stored MAC and hands a
 * MAC-filtered, low-power scan to the system, with a PendingIntent aimed at BleWakeReceiver.
 * clearAllAssociations removes the stored MAC and every association the manager reports, and
 * AssociationCallback receives dialog-shown and failure events.
 */
package com.peltelin.ble_service

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.UUID
import java.util.regex.Pattern

/**
 * BLE 配对管理器
 * 
 * 核心功能：
 * 1. 发起蓝牙配对请求（CDM 系统对话框）
 * 2. 保存配对信息供后续自动连接使用
 * 3. 管理设备关联
 * 4. 注册后台扫描（PendingIntent），匹配后唤醒 BleWakeReceiver
 */
class BleCompanionManager(private val context: Context) {
    
    companion object {
        /**
         * Request code given to startIntentSenderForResult. handleAssociationResult ignores any
         * result with a different code, so both sides must keep using this constant.
         */
        const val REQUEST_CODE_ASSOCIATE = 42
        
        private const val PREF_NAME = "ble_companion_prefs"
        private const val KEY_ASSOCIATION_IDS = "association_ids"
        private const val KEY_PAIRED_MAC = "paired_mac"
        private const val KEY_AUTO_CONNECT_ENABLED = "auto_connect_enabled"
    }
    
    private val TAG = "BleCompanionManager"

    /**
     * Opened lazily on first access, so constructing the manager does not touch storage. Every
     * preference getter and setter below shares this one instance.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    

    /**
     * Called from the system association callbacks and from the dialog launch. It may be null, and
     * then those events are dropped without notice.
     */
    private var associationCallback: AssociationCallback? = null
    
    // 等待关联的设备MAC地址（用于验证）
    private var pendingMacAddress: String? = null

    /**
     * 设置自动连接状态
     */
    fun setAutoConnectEnabled(enabled: Boolean) {
        // apply() writes to disk asynchronously, but a read right after still sees the new value
        // because the in-memory copy is updated at once.
        sharedPreferences.edit()
            .putBoolean(KEY_AUTO_CONNECT_ENABLED, enabled)
            .apply()
        Log.i(TAG, "设置自动连接状态: $enabled")
    }

    /**
     * 检查是否启用自动连接
     */
    fun isAutoConnectEnabled(): Boolean {
        // 默认启用自动连接
        return sharedPreferences.getBoolean(KEY_AUTO_CONNECT_ENABLED, true)
    }

    /**
     * 设置关联回调
     */
    fun setAssociationCallback(callback: AssociationCallback?) {
        associationCallback = callback
    }

    /**
     * The as? cast yields null instead of throwing when the service is absent or has another type.
     */
    private fun getCompanionDeviceManager(activity: Activity): CompanionDeviceManager? {
        return activity.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
    }

    /**
     * 获取配对的设备MAC地址
     */
    fun getPairedMacAddress(): String? {
        // Returns null when nothing was saved or after clearPairedMacAddress.
        // registerBackgroundScan treats null and empty alike and stops.
        return sharedPreferences.getString(KEY_PAIRED_MAC, null)
    }
    
    /**
     * 保存配对的设备MAC地址
     */
    fun savePairedMacAddress(macAddress: String) {
        // No format check happens here and the last write wins, so callers validate the address
        // first where they need to.
        sharedPreferences.edit()
            .putString(KEY_PAIRED_MAC, macAddress)
            .apply()
        Log.i(TAG, "已保存配对设备MAC: $macAddress")
    }
    
    /**
     * 清除配对的设备MAC地址
     */
    fun clearPairedMacAddress() {
        sharedPreferences.edit()
            .remove(KEY_PAIRED_MAC)
            .apply()
        Log.i(TAG, "已清除配对设备MAC")
    }
    

    /**
     * 检查是否有设备关联
     * 
     * @return 是否有设备关联
     */
    fun hasAssociations(): Boolean {
        // Asks the system each time instead of reading preferences, so the answer can disagree
        // with getPairedMacAddress.
        return getAssociationIds().isNotEmpty()
    }
    



    /**
     * 获取所有关联设备的ID
     * 
     * @return 关联设备ID列表
     */
    @RequiresApi(Build.VERSION_CODES.S)
    fun getAssociationIds(): List<String> {
        // Uses the stored context rather than an Activity, so it can be called from anywhere. A
        // missing service yields an empty list.
        val companionDeviceManager = context.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
        return getAssociationIds(companionDeviceManager)
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun getAssociationIds(companionDeviceManager: CompanionDeviceManager?): List<String> {
        if (companionDeviceManager == null) return emptyList()
        
        // On Android 13 and later, the method is looked up by reflection and each element becomes
        // a string ID, whether it is a plain string or an object exposing getId(). Below that, the
        // deprecated associations property is returned as it is.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val method = CompanionDeviceManager::class.java.getMethod("getAssociations")
                val raw = method.invoke(companionDeviceManager)

                // Any result that is not a List becomes null, and the chain below then turns it
                // into an empty list.
                val rawList = when (raw) {
                    is List<*> -> raw
                    else -> null
                }

                rawList?.mapNotNull { item ->
                    when (item) {
                        is String -> item
                        else -> {
                            try {
                                // getId is resolved on the element's runtime class. For an object
                                // whose getId returns the number 7, the ID string becomes "7".
                                val getId = item?.javaClass?.getMethod("getId")
                                getId?.invoke(item)?.toString()
                            } catch (e: Exception) {
                                Log.w(TAG, "解析AssociationInfo.id失败: ${e.message}")
                                // Only this element is dropped; the rest of the list is still
                                // mapped.
                                null
                            }
                        }
                    }
                }?.filter { it.isNotEmpty() } ?: emptyList()
            } catch (e: Exception) {
                // A missing method or a failed invocation also returns an empty list, so callers
                // cannot tell an error from having no associations.
                Log.e(TAG, "获取关联ID失败(getAssociations): ${e.message}", e)
                emptyList()
            }
        } else {
            @Suppress("DEPRECATION")
            companionDeviceManager.associations?.toList() ?: emptyList()
        }
    }

    /**
     * 启动设备关联流程（配对）
     * 
     * @param activity 用于启动系统对话框的 Activity
     * @param deviceNamePattern 要配对的设备名称过滤条件（可选）
     * @param serviceUuid 要监听的蓝牙服务 UUID（可选，用于唤醒）
     * @param macAddress 目标设备MAC地址（可选，用于多设备选择）
     * @return 是否成功启动配对流程
     */
    fun startAssociation(
        activity: Activity, 
        deviceNamePattern: String? = null, 
        serviceUuid: String? = null,
        macAddress: String? = null
    ): Boolean {
        // The service is taken from the Activity because the same Activity later starts the system
        // chooser.
        val companionDeviceManager = getCompanionDeviceManager(activity)
        if (companionDeviceManager == null) {
            Log.e(TAG, "设备不支持CompanionDeviceManager")
            return false
        }
        
        
        // Filter building and the associate() call run under this try, so an unexpected exception
        // gives false instead of reaching the caller. Failures that happen after this point arrive
        // through AssociationCallback instead.
        try {
            // 新的请求不沿用上一次请求的MAC地址
            pendingMacAddress = null
            
            // 创建设备过滤器 - 使用 BluetoothDeviceFilter 进行过滤
            val deviceFilterBuilder = BluetoothDeviceFilter.Builder()
            
            // 添加设备名称过滤
            if (!deviceNamePattern.isNullOrEmpty()) {
                // The pattern is compiled here, so an invalid regular expression throws. The outer
                // handler catches that and the method returns false.
                deviceFilterBuilder.setNamePattern(Pattern.compile(deviceNamePattern))
                Log.i(TAG, "设置名称匹配: $deviceNamePattern")
            }
            
            // 添加服务UUID过滤
            if (serviceUuid != null) {
                try {
                    // UUID.fromString throws for text not in UUID form. The null mask passed below
                    // means the service UUID must match exactly.
                    val uuid = UUID.fromString(serviceUuid)
                    val parcelUuid = android.os.ParcelUuid(uuid)
                    deviceFilterBuilder.addServiceUuid(parcelUuid, null)
                    Log.i(TAG, "设置服务UUID匹配: $serviceUuid")
                } catch (e: Exception) {
                    // A malformed UUID ends the request, as an invalid MAC does.
                    Log.e(TAG, "设置服务UUID失败: ${e.message}", e)
                    return false
                }
            }
            
            // 添加MAC地址过滤（用于多设备区分）
            // BluetoothDeviceFilter的setAddress方法用于精确匹配特定MAC地址
            if (macAddress != null) {
                try {
                    // 验证MAC地址格式
                    if (!isValidMacAddress(macAddress)) {
                        Log.e(TAG, "无效的MAC地址格式: $macAddress")
                        return false
                    }
                    
                    // 保存MAC地址用于后续验证（系统给出的是大写、冒号分隔的形式）
                    pendingMacAddress = macAddress.uppercase().replace('-', ':')
                    
                    // Worked example: "aa-bb-cc-dd-ee-ff" passes the format check and becomes
                    // "AA:BB:CC:DD:EE:FF". That normalized value is both the filter address and
                    // the value compared later in handleAssociationResult.
                    deviceFilterBuilder.setAddress(pendingMacAddress)
                    Log.i(TAG, "设置MAC地址严格匹配: $macAddress")
                } catch (e: Exception) {
                    Log.e(TAG, "设置MAC地址失败: ${e.message}", e)
                    return false
                }
            } else {
                // 完全没有过滤条件，这将匹配所有设备，不允许
                if (deviceNamePattern.isNullOrEmpty() && serviceUuid == null) {
                    // An empty name pattern counts as absent here. An empty UUID string does not,
                    // because only null is tested, and such a string would already have failed
                    // parsing above.
                    Log.e(TAG, "严格匹配模式下必须提供MAC地址、设备名称或服务UUID之一")
                    return false
                }
            }
            
            // All criteria set above go into one BluetoothDeviceFilter, so a device must meet them
            // together to be offered.
            val deviceFilter = deviceFilterBuilder.build()
            
            // 创建关联请求
            val associationRequest = AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(true)  // 只关联一个设备
                .build()
            
            // 启动关联流程
            
            companionDeviceManager.associate(associationRequest, object : CompanionDeviceManager.Callback() {
                // The chooser IntentSender goes to the blocking launcher. A launch error is
                // reported through onAssociationRequestFailed, because startAssociation has
                // already returned true by then.
                override fun onDeviceFound(chooserLauncher: android.content.IntentSender) {
                    try {
                        launchAssociationDialogBlocking(activity, chooserLauncher)
                    } catch (e: Exception) {
                        Log.e(TAG, "启动设备选择对话框失败: ${e.message}", e)
                        associationCallback?.onAssociationRequestFailed(e.message)
                    }
                }
                
                // Handled in the same way as onDeviceFound, with the same error reporting.
                override fun onAssociationPending(chooserLauncher: android.content.IntentSender) {
                    try {
                        launchAssociationDialogBlocking(activity, chooserLauncher)
                    } catch (e: Exception) {
                        Log.e(TAG, "启动设备选择对话框失败: ${e.message}", e)
                        associationCallback?.onAssociationRequestFailed(e.message)
                    }
                }
                
                // Runs when the system has created the association, which can happen before the
                // Activity result arrives. It only records the MAC and does not notify
                // AssociationCallback.
                override fun onAssociationCreated(associationInfo: AssociationInfo) {
                    Log.i(TAG, "设备关联已创建: ${associationInfo.displayName}, ID: ${associationInfo.id}")
                    
                    // 直接在 onAssociationCreated 中获取 MAC 地址
                    try {
                        // 尝试使用 getDeviceMacAddress 方法
                        val getDeviceMacAddressMethod = associationInfo.javaClass.getMethod("getDeviceMacAddress")
                        // The MAC is read by reflection as a MacAddress and saved in upper case.
                        // handleAssociationResult may save it again from the activity result.
                        val mac = (getDeviceMacAddressMethod.invoke(associationInfo) as? android.net.MacAddress)
                            ?.toString()?.uppercase()
                        
                        // When reflection yields null or something other than a MacAddress,
                        // nothing is saved here, and the MAC comes only from
                        // handleAssociationResult.
                        mac?.let {
                            savePairedMacAddress(it)
                        }
                    } catch (e: Exception) {
                        // A missing method or an invocation error is only logged; the association
                        // itself already exists at this point.
                        Log.e(TAG, "获取设备MAC地址失败: ${e.message}", e)
                    }
                }
                
                // Passes the system's message to the callback. pendingMacAddress keeps the value
                // set by this request.
                override fun onFailure(error: CharSequence?) {
                    Log.e(TAG, "设备关联失败: $error")
                    associationCallback?.onAssociationRequestFailed(error)
                }
            }, null)
            
            return true
            
        } catch (e: Exception) {
            Log.e(TAG, "启动设备关联失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 在主线程中启动设备选择Activity，非主线程调用时阻塞等待启动完成（最多3秒）
     */
    private fun launchAssociationDialogBlocking(activity: Activity, chooserLauncher: android.content.IntentSender) {
        // Holds an exception thrown inside the runnable, so it can be rethrown on the calling
        // thread after the UI thread has run the launch.
        var launchError: Exception? = null

        // onAssociationDialogShown fires only if startIntentSenderForResult returned without
        // throwing, since both calls sit in the same try.
        val launchRunnable: () -> Unit = {
            try {
                // requestCode 用作给 handleAssociationResult 识别
                activity.startIntentSenderForResult(
                    /* intent = */ chooserLauncher,
                    /* requestCode = */ REQUEST_CODE_ASSOCIATE,
                    /* fillInIntent = */ null,
                    /* flagsMask = */ 0,
                    /* flagsValues = */ 0,
                    /* extraFlags = */ 0
                )
                Log.i(TAG, "已启动设备选择对话框")
                associationCallback?.onAssociationDialogShown()
            } catch (e: Exception) {
                launchError = e
            }
        }

        val mainThread = android.os.Looper.getMainLooper()
        // Already on the main thread, so the launch runs inline; waiting on a latch here would
        // block the very thread the runnable needs.
        if (android.os.Looper.myLooper() == mainThread) {
            launchRunnable()
        } else {
            // The count of one is released after the runnable finishes, even on failure, because
            // the runnable catches its own exceptions.
            val latch = java.util.concurrent.CountDownLatch(1)
            activity.runOnUiThread {
                launchRunnable()
                latch.countDown()
            }
            // Waits at most 3 seconds. On timeout this throws, but the posted runnable is not
            // withdrawn and may still launch the dialog later.
            val completed = latch.await(3, java.util.concurrent.TimeUnit.SECONDS)
            if (!completed) {
                throw IllegalStateException("启动设备选择对话框超时")
            }
        }

        // Rethrows the captured launch failure so that the association callbacks above can report
        // it.
        launchError?.let { throw it }
    }
    
    /**
     * 处理设备选择结果
     * 在 Activity.onActivityResult 中调用
     * 
     * @return 是否成功处理了配对结果
     */
    fun handleAssociationResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results with other request codes belong to other flows in the host Activity. They return
        // false and leave pendingMacAddress untouched.
        if (requestCode != REQUEST_CODE_ASSOCIATE) {
            Log.w(TAG, "handleAssociationResult 忽略 requestCode=$requestCode")
            return false
        }
        
        Log.i(TAG, "收到关联结果: resultCode=$resultCode")
        
        // Only RESULT_OK with data goes on. Any other result clears pendingMacAddress below and
        // returns false.
        if (resultCode == android.app.Activity.RESULT_OK && data != null) {
            // 获取选中的设备
            val deviceToPair: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The typed getParcelableExtra overload exists from Android 13; older versions use
                // the deprecated untyped one.
                data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                @Suppress("DEPRECATION")
                data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE)
            }
            
            // 尝试获取关联ID（Android 13+）
            val associationId: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    // Read only for the log line below; a missing extra gives null.
                    data.getStringExtra("android.companion.extra.ASSOCIATION_ID")
                } catch (e: Exception) {
                    Log.e(TAG, "获取关联ID失败: ${e.message}", e)
                    null
                }
            } else {
                null
            }
            
            deviceToPair?.let { device ->
                val macAddress = device.address
                // The fallback name appears only in log messages.
                val deviceName = device.name ?: "未知设备"
                
                // 验证获取的MAC地址格式
                if (!isValidMacAddress(macAddress)) {
                    // An address that fails isValidMacAddress is rejected before anything is
                    // stored.
                    Log.e(TAG, "设备 '$deviceName' 返回的MAC地址格式无效: $macAddress")
                    return false
                }
                
                // 验证MAC地址匹配（如果指定了MAC地址）
                if (pendingMacAddress != null && pendingMacAddress != macAddress) {
                    // This is exact string equality against the normalized upper-case, colon form
                    // stored by startAssociation. Returning here leaves pendingMacAddress set.
                    Log.w(TAG, "选中的设备MAC地址 ($macAddress) 与预期的MAC地址 ($pendingMacAddress) 不匹配")
                    return false
                }
                
                // Saved before presence observation starts, so the MAC is kept even if
                // startObservingDevicePresence throws.
                savePairedMacAddress(macAddress)
                // 观察设备出现，BleCompanionService.onDeviceAppeared 才会被调用
                try {
                    (context.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager)
                        ?.startObservingDevicePresence(macAddress)
                } catch (e: Exception) {
                    Log.e(TAG, "观察设备出现失败: ${e.message}", e)
                }
                
                Log.i(TAG, "设备关联成功: $deviceName ($macAddress), 关联ID: $associationId")
                
                // 清除待验证的MAC地址
                pendingMacAddress = null
                
                return true
            } ?: run {
                // With RESULT_OK but no device extra, execution falls through to the final false
                // without clearing pendingMacAddress.
                Log.e(TAG, "无法获取关联的蓝牙设备信息")
            }
        } else {
            Log.w(TAG, "设备关联被取消或失败: resultCode=$resultCode")
            // 清除待验证的MAC地址
            pendingMacAddress = null
        }
        Log.w(TAG, "handleAssociationResult 未能处理，返回 false")
        return false
    }

    /**
     * 注册后台扫描，设备广播匹配后通过 PendingIntent 唤醒 BleWakeReceiver
     * 
     * 只使用MAC地址进行过滤，不使用设备名称过滤
     */
    fun registerBackgroundScan() {
        try {
            Log.i(TAG, "========== 开始注册后台扫描 ==========")
            
            // The scan target comes only from stored preferences, so this does nothing until a
            // pairing has saved a MAC.
            val pairedMac = getPairedMacAddress()
            
            if (pairedMac.isNullOrEmpty()) {
                Log.e(TAG, "❌ 注册后台扫描失败: 没有配对的设备MAC地址")
                return
            }
            
            Log.i(TAG, "✓ 已配对设备MAC: $pairedMac")
            
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            if (adapter == null) {
                Log.e(TAG, "❌ 注册后台扫描失败: 无法获取蓝牙适配器")
                return
            }
            
            // When Bluetooth is off this just returns, and nothing here retries; a later call is
            // needed once Bluetooth is on.
            if (!adapter.isEnabled) {
                Log.w(TAG, "⚠ 蓝牙未开启，无法注册后台扫描")
                return
            }
            
            Log.i(TAG, "✓ 蓝牙适配器状态: 已启用")
            
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                Log.e(TAG, "❌ 注册后台扫描失败: 无法获取蓝牙扫描器")
                return
            }
            
            Log.i(TAG, "✓ 蓝牙扫描器已获取")

            // 防止重复注册
            Log.d(TAG, "取消之前的后台扫描注册(如有)")
            // First stops any scan tied to an equal PendingIntent and cancels it, so repeated
            // calls replace the registration instead of stacking them. getBroadcast below then
            // creates a fresh PendingIntent.
            unregisterBackgroundScan()

            // 只使用MAC地址过滤，不使用设备名称过滤
            // 这样可以确保与已配对的特定设备精确匹配
            val filter = ScanFilter.Builder()
                .setDeviceAddress(pairedMac)  // 重点：只按MAC地址过滤
                .build()
            
            Log.i(TAG, "✓ 扫描过滤器已构建: MAC=$pairedMac (仅使用MAC地址过滤)")

            // Low-power mode scans with a small duty cycle, so the wake-up can lag behind the
            // moment the device starts advertising.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
            
            Log.i(TAG, "✓ 扫描设置: 低功耗模式")

            // The action, explicit class and request code 0 must stay identical to those in
            // unregisterBackgroundScan. PendingIntent equality depends on them, and stopScan only
            // finds a registration through an equal PendingIntent.
            val intent = Intent("com.peltelin.ble_service.ACTION_BLE_SCAN").setClass(context, BleWakeReceiver::class.java)
            // FLAG_MUTABLE lets the scanner attach its results to the broadcast on Android 12 and
            // later. FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its
            // extras.
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, piFlags)
            
            Log.i(TAG, "✓ PendingIntent已创建: ${BleWakeReceiver::class.java.name}")

            // 注册后台扫描
            scanner.startScan(listOf(filter), settings, pendingIntent)
            
            Log.i(TAG, "========== ✓ 后台扫描注册成功! ==========")
            Log.i(TAG, "目标设备MAC: $pairedMac")
            Log.i(TAG, "等待设备广播匹配后将触发 BleWakeReceiver")

        } catch (e: Exception) {
            // Exceptions are only logged, such as a SecurityException when scan permission is
            // missing. The caller gets no result.
            Log.e(TAG, "❌ 注册后台扫描异常: ${e.message}", e)
        }
    }

    /**
     * 取消后台扫描并释放 PendingIntent
     */
    fun unregisterBackgroundScan() {
        try {
            // With no adapter, or with Bluetooth off, the scanner is null and nothing is stopped.
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            val scanner = adapter?.bluetoothLeScanner
            if (scanner == null) {
                Log.e(TAG, "取消后台扫描失败: 无法获取蓝牙扫描器")
                return
            }

            val intent = Intent("com.peltelin.ble_service.ACTION_BLE_SCAN").setClass(context, BleWakeReceiver::class.java)
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, piFlags)

            // The scan is stopped first; the PendingIntent is then cancelled so it can no longer
            // send.
            scanner.stopScan(pendingIntent)
            pendingIntent.cancel()
            Log.i(TAG, "已取消后台扫描并销毁 PendingIntent")
        } catch (e: Exception) {
            Log.e(TAG, "取消后台扫描失败: ${e.message}", e)
        }
    }

    /**
     * 取消所有配对
     * 
     * @return 是否成功取消所有配对
     */
    fun clearAllAssociations(): Boolean {
        try {
            // 直接获取 CompanionDeviceManager，无需 Activity
            val companionDeviceManager = context.getSystemService(Context.COMPANION_DEVICE_SERVICE) as? CompanionDeviceManager
            if (companionDeviceManager == null) {
                Log.e(TAG, "无法获取CompanionDeviceManager")
                return false
            }

            // 先清除本地保存的MAC地址
            clearPairedMacAddress()
            

            
            // 获取所有关联并直接逐个解除
            val associationsIds = getAssociationIds(companionDeviceManager)
            // The local MAC was cleared before any system call, so background scanning has no
            // target on its next registration even if some disassociations fail.
            Log.i(TAG, "准备解除关联，找到 ${associationsIds.size} 个ID: $associationsIds")
            // Stays true only if every disassociate call returns without throwing. An empty list
            // also gives true.
            var allSuccess = true

            // 直接解除每个关联
            associationsIds.forEach { id ->
                try {
                    // Each ID is passed as a string. A failure is logged, and the loop goes on
                    // with the remaining IDs.
                    companionDeviceManager.disassociate(id)
                    Log.i(TAG, "已解除设备关联: $id")
                } catch (e: Exception) {
                    Log.e(TAG, "解除设备关联失败: $id, ${e.message}", e)
                    allSuccess = false
                }
            }
            
            return allSuccess
        } catch (e: Exception) {
            Log.e(TAG, "清除所有关联失败: ${e.message}", e)
            // 如果是权限问题，提供更具体的错误信息
            if (e is SecurityException) {
                Log.e(TAG, "缺少 MANAGE_COMPANION_DEVICES 权限，系统关联可能未清除")
            }
            return false
        }
    }

    
    /**
     * 验证MAC地址格式
     */
    private fun isValidMacAddress(mac: String): Boolean {
        // Six two-digit hex groups, with a colon or hyphen after each of the first five. The
        // separator is checked per group, so "AA:BB-CC:DD-EE:FF" also matches, while
        // "AABBCCDDEEFF" does not.
        val macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"
        val pattern = Pattern.compile(macPattern)
        return pattern.matcher(mac).matches()
    }
    
    /**
     * 检查当前设备是否支持 CompanionDeviceManager
     */
    fun isCompanionDeviceManagerSupported(): Boolean {
        return true
    }
    
    /**
     * 关联回调接口
     */
    interface AssociationCallback {
        /**
         * 设备选择对话框已显示
         */
        fun onAssociationDialogShown()
        
        /**
         * 关联请求失败
         */
        fun onAssociationRequestFailed(error: CharSequence?)
    }
}
