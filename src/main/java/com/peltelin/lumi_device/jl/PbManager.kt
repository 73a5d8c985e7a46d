/*
 * Connects a host layer to a BLE watch. It scans for devices whose advertising data carries a MAC
 * address, connects to one, routes incoming packets to the watch or OTA handler, and runs
 * watch-face and firmware updates. Results go back as JSON strings, built from BaseResponse or
 * plain maps, through callbacks kept in callBackStack under a command name, plus bleStatusCallback
 * for connection state. initScanner must run first, since it creates the scanner and OtaManager. A
 * connection counts as ready only once passJlAuth runs, which creates the WatchThemeManager that
 * the theme methods need. Scan, connection and OTA share mutable state on this object, and
 * disconnected() resets most of it.
 */
package com.peltelin.lumi_device.jl

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import android.util.SparseArray
import com.google.gson.Gson
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import com.jieli.jl_rcsp.util.JL_Log
import com.peltelin.lumi_device.jl.core.BleCommonErrorCallback
import com.peltelin.lumi_device.jl.core.BleDevice
import com.peltelin.lumi_device.jl.core.BlePeripheral
import com.peltelin.lumi_device.jl.core.BlePeripheralCallback
import com.peltelin.lumi_device.jl.core.BleScanner
import com.peltelin.lumi_device.jl.core.GattStatus
import com.peltelin.lumi_device.jl.core.HciStatus
import com.peltelin.lumi_device.jl.core.PhyType
import com.peltelin.lumi_device.jl.core.SimpleBluetoothLeDeviceStore
import com.peltelin.lumi_device.jl.jieLi.JLWatchManager
import com.peltelin.lumi_device.jl.models.BaseResponse
import com.peltelin.lumi_device.jl.models.CustomThemeData
import com.peltelin.lumi_device.jl.models.DeviceItem
import com.peltelin.lumi_device.jl.ota.OtaManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PbManager {
    private const val SDK_VERSION = "2025.06.08-1.0.6"

    /**
     * Holds matched devices under the MAC read from their advertising payload, which can differ
     * from the address the scan reports; connectByMac and the OTA target lookup both search it by
     * that MAC.
     */
    private var mDeviceStore = SimpleBluetoothLeDeviceStore()

    /**
     * Maps a command name such as "startScan", "connectBle", "disconnect" or "performWatchOta" to
     * the host callback that receives that command's JSON result. Storing again under the same
     * name replaces the earlier callback, so only the latest caller of a command is answered. Only
     * dispatchScanResults removes its entry.
     */
    val callBackStack = mutableMapOf<String, (String) -> Unit>()
    private var mContext: Context? = null
    val gsonInstance = Gson()
    private var _mErrorCallback: BleCommonErrorCallback? = null
    /**
     * The active connection, or null when there is none. Host calls and BLE callbacks both write
     * it; initScanner, connectByMac (for a stale unconnected peripheral), disconnected and
     * disconnectWhenBluetoothOff reset it.
     */
    @Volatile
    private var blePeripheral: BlePeripheral? = null
    /**
     * Device that connectWithMac will open; it must be set first, because connectWithMac
     * dereferences it with !!. It also serves as the fallback address in connection status events.
     */
    private var selectedDevice: BluetoothDevice? = null
    /**
     * Receives every payload from onReceiveResponse unchanged; registerCustomPacketListener sets
     * or clears it.
     */
    private var customPacketListener: ((ByteArray) -> Unit)? = null
    /**
     * Sees each raw JL packet before it is routed to JLWatchManager or the OTA manager.
     */
    private var jlPacketListener: ((ByteArray) -> Unit)? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    var bleStatusCallback: ((String) -> Unit)? = null

    /**
     * Set to the app's internal files directory in initScanner before the Bluetooth check, then
     * passed to WatchThemeManager in passJlAuth; reading it before initScanner throws
     * UninitializedPropertyAccessException.
     */
    lateinit var baseFileUrl: File

    private var jlCustomSuffix = "WATCH5"
    private var jlDialMarketSuffix = "WATCH6"



    /**
     * Service-data UUIDs checked in this order when no known manufacturer ID yields an address;
     * the first six bytes of the matching entry are taken as the MAC.
     */
    private const val SERVICE_FIRST = "00008505-0000-1000-8000-00805F9B34FB"
    private const val SERVICE_SECOND = "00003802-0000-1000-8000-00805F9B34FB"
    /**
     * True only after initScanner finds a Bluetooth adapter and builds the scanner and OtaManager;
     * it stays false when the adapter is missing.
     */
    val isSdkInitialized: Boolean
        get() = sdkState

    private var bleScanner: BleScanner? = null
    private var sdkState: Boolean = false
    /**
     * MAC the reconnect scan looks for. It is compared with the store's payload-derived MACs,
     * which the parsers below format as upper-case, colon-separated hex.
     */
    var otaReconnectAddress = ""
    fun isDeviceConnected(): Boolean = blePeripheral?.isConnected() ?: false
    /**
     * Holds the latest startOta callback; OTA events report through it as (code, progress,
     * message).
     */
    var progressCallback: ((Int, Int, String) -> Unit)? = null

    /**
     * Exists only between passJlAuth and the next disconnection.
     */
    private var watchThemeManager: WatchThemeManager? = null
    private var otaManager: OtaManager? = null
    /**
     * Guards onMtuChanged so JLWatchManager.setUpDevice runs once per connection; disconnected
     * resets it so the next connection sets up again.
     */
    private var isDeviceSetup = false
    fun isInOta(): Boolean = otaManager?.isOtaProcess() ?: false
    /**
     * Set by onJLServiceFound; nothing here resets it to false.
     */
    var isJLieWatch = false

    /**
     * Non-null only while scanForTargetDevice is looking for a device by MAC. While it is set,
     * handleSearchResults sends no interim lists, and handleBleScanResult looks up the target
     * instead of dispatching a list.
     */
    var reScanCallback: ((BluetoothDevice) -> Unit)? = null

    /**
     * Set once a scan's final list has been sent. Afterwards new advertisements are still buffered
     * but no longer parsed or reported, until the next startScan, scanForTargetDevice or
     * disconnect clears it.
     */
    private var hasDispatchedScanResult = false
    /**
     * Registered with OtaManager in initScanner. Status 1 counts as connected. It answers
     * whichever callback is stored under "initOtaModule", and on success only while OtaManager
     * reports isOTA() as true. initOtaModule itself replies through its own parameter and does not
     * store anything under this key.
     */
    private val otaEventCallback = object : BtEventCallback() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            val cmdFunction = callBackStack["initOtaModule"]
            if (status == 1) {
                // 连接成功
                if (otaManager?.isOTA() != true) return
                val response = BaseResponse(
                    0, message = "Init OTA SDK Success",
                )
                cmdFunction?.invoke(gsonInstance.toJson(response))
            } else {
                // 连接失败，初始化失败
                JL_Log.d("PbManager", "Connection failed with status: $status")
                val response = BaseResponse(1, message = "Init OTA SDK failed")
                cmdFunction?.invoke(gsonInstance.toJson(response))
            }
        }
    }
    /**
     * Posts scan lists to the main thread, since scanner callbacks may arrive on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Latest ScanResult per Bluetooth address, kept only for signals stronger than -90 dBm; a
     * newer advertisement from the same address replaces the old one. Its size is the total
     * reported in the final scan message.
     */
    private var scanResultTempArray = HashMap<String, ScanResult>()

    /**
     * Drops any earlier peripheral, then builds the scanner and OtaManager. It answers code 0 when
     * there is no adapter and code 1 with the SDK version otherwise. sdkState becomes true only
     * after the success callback has run, so a check of isSdkInitialized inside that callback
     * still sees false.
     */
    fun initScanner(context: Context, callback: (String) -> Unit) {
        this.mContext = context
        blePeripheral = null
        bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        baseFileUrl = context.filesDir
        if (bluetoothAdapter == null) {
            val response = BaseResponse(
                code = 0, message = "Bluetooth not available"
            )
            callback(gsonInstance.toJson(response))
            return
        }
        // BleScanner gets the adapter, the per-result callback and a completion lambda;
        // handleBleScanResult runs only from that lambda.
        bleScanner = BleScanner(bluetoothAdapter!!, leScanCallback) {
            handleBleScanResult()
        }
        otaManager = OtaManager(context).also { it.registerBluetoothCallback(otaEventCallback) }
        val response = BaseResponse(
            code = 1, message = "SDK initialized successfully, version: $SDK_VERSION"
        )
        callback(gsonInstance.toJson(response))
        sdkState = true
    }

    fun setDesiredMtuSize(size: Int) {
        // Writes a value shared by the BlePeripheral class, not one tied to a single connection.
        BlePeripheral.MAX_MTU = size
    }

    fun setUpBleStatusListener(callback: (String) -> Unit) {
        bleStatusCallback = callback
    }

    /**
     * 初始化 OTA 模块
     */
    fun initOtaModule(callback: (String) -> Unit) {
        // Requires an active connection, because blePeripheral!! throws if there is none. The OTA
        // flag is set first, so that JL packets after auth and all connection changes are routed
        // to OtaManager.
        otaManager?.setOtaProcess(true)
        otaManager?.setUpBlePeripheral(blePeripheral!!)
        otaManager?.initOTASdk()
        // The mandatory-update query runs 500 ms after initOTASdk. A success from it means the
        // device requires an update and is reported as code -1; an error is treated as a normal
        // start with code 1.
        MainScope().launch {
            delay(500)
            otaManager?.queryMandatoryUpdate(
                object : IActionCallback<TargetInfoResponse> {
                    override fun onSuccess(targetInfo: TargetInfoResponse?) {
                        val response = BaseResponse(
                            code = -1, message = "Init OTA SDK Success, need force update"
                        )
                        callback(gsonInstance.toJson(response))
                    }

                    override fun onError(error: BaseError?) {
                        JL_Log.d("PbManager", error?.message)
                        val response = BaseResponse(
                            code = 1, message = "Init OTA SDK Success"
                        )
                        callback(gsonInstance.toJson(response))
                    }

                }

            )
        }
    }

    /**
     * 退出 OTA 模块
     */
    fun deInitOtaModule(callback: (String) -> Unit) {
        // Clears the OTA flag, so packets and connection states go back to JLWatchManager, and
        // detaches the peripheral from OtaManager; the connection itself stays open.
        otaManager?.setOtaProcess(false)
        otaManager?.clearBlePeripheral()
        val response = BaseResponse(
            code = 1, message = "OTA Module de-initialized successfully"
        )
        callback(gsonInstance.toJson(response))
    }

    /**
     * Starts a scan with timeout 10 that looks for the device whose payload MAC equals mac, and
     * hands it to callback when found. Failures go to the "performWatchOta" entry that startOta
     * registers. Reaching the limit resets maxOtaRetry to 3, so a later OTA starts with a fresh
     * budget; a successful find leaves the counter where it is.
     */
    fun scanForTargetDevice(mac: String, callback: (BluetoothDevice) -> Unit) {
        if (maxOtaRetry <= 0) {
            val cmdFunction = callBackStack["performWatchOta"]
            if (cmdFunction != null) {
                val response = BaseResponse(
                    code = 0, message = "Max OTA retry limit reached"
                )
                cmdFunction(gsonInstance.toJson(response))
            }
            maxOtaRetry = 3
            return
        }
        if (bleScanner == null) {
            val cmdFunction = callBackStack["performWatchOta"]
            val response = BaseResponse(
                code = 0, message = "Bluetooth not available or SDK not initialized"
            )
            cmdFunction?.invoke(gsonInstance.toJson(response))
            return
        } else {
            // Same reset as startScan, but it stores the target and callback instead of a
            // "startScan" callback, so the end of the scan runs the target lookup.
            mDeviceStore.clear()
            hasDispatchedScanResult = false
            otaReconnectAddress = mac
            reScanCallback = callback
            scanResultTempArray.clear()
            bleScanner?.startScan(10)
        }
    }

    /**
     * Clears earlier results and sets reScanCallback to null, so a pending OTA reconnect lookup is
     * abandoned and this scan ends with a device list. The host gets an interim list whenever a
     * new match appears and one final list when the scanner finishes.
     */
    fun startScan(timeOut: Int, callback: (String) -> Unit) {
        // 检查 SDK 和蓝牙状态
        if (bleScanner == null) {
            val response = BaseResponse(
                code = 0, message = "Bluetooth not available or SDK not initialized"
            )
            callback(gsonInstance.toJson(response))
            return
        }
        Log.i("PbManager", "startScan called with timeout: $timeOut")
        hasDispatchedScanResult = false
        scanResultTempArray.clear()
        mDeviceStore.clear()

        reScanCallback = null
        callBackStack["startScan"] = callback
        bleScanner?.startScan(timeOut)
    }

    fun stopScan() {
        // Delegates to BleScanner; it neither dispatches nor clears results itself.
        bleScanner?.stopScan()
    }


    /**
     * Looks up mac first among scanned devices, which are stored under the MAC from their
     * advertising payload, then falls back to the adapter's remote device with that address. A
     * live connection is reported as success at once, and a stale unconnected peripheral is
     * dropped without a disconnect call. Otherwise the answer arrives later through "connectBle",
     * from passJlAuth, sendBandFailedSignal or connectFailed.
     */
    fun connectByMac(context: Context, mac: String, callback: (String) -> Unit) {

        callBackStack["connectBle"] = callback
        val device =
            mDeviceStore.getDeviceByMac()(mac)?.bleDevice ?: bluetoothAdapter?.getRemoteDevice(mac)
        // Set even when device is null; connectWithMac is reached only when it is not.
        selectedDevice = device
        if (device != null) {
            if (blePeripheral != null) {
                if (blePeripheral?.isConnected() == true) {
                    val response = BaseResponse(
                        code = 1,
                        message = "Already connected to device",
                        data = device.address
                    )
                    callback(gsonInstance.toJson(response))
                    return
                } else {
                    Log.w("PbManager", "检测到残留的 blePeripheral 但未连接，进行清理后重连")
                    blePeripheral = null
                }

            }
            connectWithMac(context)
        } else {
            val response = BaseResponse(
                code = 0, message = "Device not available"
            )
            callback(gsonInstance.toJson(response))
        }
    }


    /**
     * Clears the OTA reconnect target first, so a rescan in progress ends with a list rather than
     * a reconnect. With no peripheral it answers code 0 at once; otherwise the answer comes from
     * blePeripheralCallback.disconnected through the "disconnect" entry.
     */
    fun disconnect(callback: (String) -> Unit) {
        callBackStack["disconnect"] = callback
        reScanCallback = null
        otaReconnectAddress = ""
        hasDispatchedScanResult = false
        scanResultTempArray.clear()
        if (blePeripheral == null) {
            val response = BaseResponse(
                code = 0, message = "Bluetooth not connected"
            )
            callback(gsonInstance.toJson(response))
            return
        }
        blePeripheral?.disconnect()
    }

    /**
     * Synchronized on PbManager, so concurrent calls of this method run one at a time.
     */
    @Synchronized
    fun disconnectWhenBluetoothOff() {
        Log.i("PbManager", "蓝牙关闭，强制断开并清理 GATT 资源")
        reScanCallback = null
        otaReconnectAddress = ""
        hasDispatchedScanResult = false
        scanResultTempArray.clear()
        val peripheralToCleanup = blePeripheral
        blePeripheral = null  // 立即置 null，后续用局部变量清理
        // Each step is wrapped separately, so a failing GATT cleanup still lets the host receive
        // the BluetoothOff state 0.
        try {
            peripheralToCleanup?.disconnectWhenBluetoothOff()  // 用局部变量调用
        } catch (e: Exception) {
            Log.e("PbManager", "清理 GATT 异常: ${e.message}", e)
        }
        try {
            bleStatusCallback?.invoke(
                gsonInstance.toJson(
                    mapOf(
                        "state" to 0,
                        "stateStr" to "BluetoothOff"
                    )
                )
            )
        } catch (e: Exception) {
            Log.e("PbManager", "状态通知异常: ${e.message}", e)
        }
    }

    /**
     * Sends the final list once per scan. The count in the message is totalCount, the number of
     * buffered advertisers above -90 dBm, not the number of matched devices: with 7 buffered
     * addresses of which 3 carried a known MAC, data holds 3 entries and the message says 7.
     * Removing "startScan" afterwards stops later interim updates from reaching the host.
     */
    private fun dispatchScanResults() {
        if (hasDispatchedScanResult) return
        hasDispatchedScanResult = true
        val callback = callBackStack["startScan"]
        val response = buildScanResultResponse(totalCount = scanResultTempArray.size)
        // With allowEmpty left true the builder never returns null here, so an empty scan still
        // yields a reply with an empty list.
        if (callback != null && response != null) {
            mainHandler.post {
                callback(gsonInstance.toJson(response))
            }
        }
        callBackStack.remove("startScan")
    }

    /**
     * Interim update: it posts the whole current list, not only the new device, and skips an empty
     * list. It leaves hasDispatchedScanResult and the callback in place, so the final list still
     * follows.
     */
    private fun notifyScanResultsUpdate() {
        if (hasDispatchedScanResult) return
        val callback = callBackStack["startScan"] ?: return
        val response = buildScanResultResponse(allowEmpty = false) ?: return
        mainHandler.post {
            callback(gsonInstance.toJson(response))
        }
    }

    /**
     * Converts stored items to BleDevice with a cleaned name, trying the stored name before the
     * Bluetooth device's own name. Returns null only when allowEmpty is false and nothing matched.
     */
    private fun buildScanResultResponse(
        totalCount: Int? = null,
        allowEmpty: Boolean = true
    ): BaseResponse<List<BleDevice>>? {
        val devices = mDeviceStore.getDeviceList()
        val data = devices.map {
            val safeName = sanitizeDeviceName(it.name, it.bleDevice.name)
            BleDevice(name = safeName, mac = it.mac, rssi = it.rssi)
        }
        if (!allowEmpty && data.isEmpty()) {
            return null
        }
        val count = totalCount ?: data.size
        return BaseResponse(
            code = 1, message = "未过滤设备数量$count", data = data
        )
    }

    /**
     * Runs when the scanner finishes. It first passes every buffered result through
     * handleSearchResults again, then either resolves the OTA reconnect target or dispatches the
     * final list.
     */
    private fun handleBleScanResult() {
        if (hasDispatchedScanResult) {
            Log.w("PbManager", "handleBleScanResult called but results already dispatched")
            return
        }
        // Each buffered result is the newest one for its address; a device already stored triggers
        // an interim update here only if its name has just become valid.
        for (scanResult in scanResultTempArray.values) {
            if (scanResult.scanRecord != null) {
                handleSearchResults(scanResult.scanRecord!!, scanResult.rssi, scanResult.device)
            }

        }
        JL_Log.d("PbManager", "Scan results: ${scanResultTempArray.size} devices found")
        // 检查最终结果
        if (reScanCallback != null) {
            Log.i(
                "PbManager", "reScanCallback is set, checking for target device: $otaReconnectAddress"
            )
            val device = mDeviceStore.getDeviceByMac()(otaReconnectAddress)
            if (device != null) {
                reScanCallback?.invoke(device.bleDevice)
                // Cleared after invoking, so the end of any later scan dispatches a list instead.
                reScanCallback = null
                return
            }
            JL_Log.d("PBManager", "Device not found in scan results")
            // Retries are counted here and checked in scanForTargetDevice. With the starting value
            // of 3, the third failed lookup reports the limit.
            maxOtaRetry = maxOtaRetry - 1
            // reScanCallback is still non-null here, because it is cleared only when the target is
            // found, so the !! holds.
            scanForTargetDevice(otaReconnectAddress, reScanCallback!!)
            return

        }
        Log.i("PbManager", "handleBleScanResult called ${mDeviceStore.getDeviceList()}")
        // 搜索结束，返回扫描列表
        dispatchScanResults()
    }

    private var maxOtaRetry = 3
    /**
     * Buffers results above -90 dBm by address and, until the final list is sent, parses each one
     * at once so interim lists can go out. Weaker results are dropped entirely and count neither
     * as devices nor toward the total.
     */
    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.let {
                if (it.rssi > -90) {
                    scanResultTempArray[it.device.address] = it
                    if (!hasDispatchedScanResult) {
                        it.scanRecord?.let { scanRecord ->
                            handleSearchResults(scanRecord, it.rssi, it.device)
                        }
                    }
                }
            }
        }

        // A failed scan is only logged; this handler sends no JSON reply.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // 处理错误。错误信息码在 ScanCallback 中定义。

            val errorMessage = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "SCAN_FAILED_ALREADY_STARTED"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"
                SCAN_FAILED_INTERNAL_ERROR -> "SCAN_FAILED_INTERNAL_ERROR"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "SCAN_FAILED_FEATURE_UNSUPPORTED"
                else -> "UNKNOWN_ERROR($errorCode)"
            }
            Log.e("PbManager", "BLE scan failed: $errorMessage")
        }
    }

    /**
     * 处理扫描结果
     */

    private fun handleSearchResults(
        scanRecord: ScanRecord,
        rssi: Int,
        device: BluetoothDevice
    ) {
        // Only records with manufacturer data are examined, even when the address would come from
        // service data. The MAC found in the payload, not device.address, becomes the store key.
        if (scanRecord.manufacturerSpecificData != null) {
            val manufacturerIds = listOf(
                0x8505, 0x0105, 0x05D6
            )
            var findResult = searchInManufacture(
                manufacturerIds, scanRecord.manufacturerSpecificData
            )
            // Service data is consulted only when no manufacturer entry gave an address.
            if (findResult == "" && scanRecord.serviceData != null) {
                val serviceUuids = listOf(
                    SERVICE_FIRST, SERVICE_SECOND
                )
                findResult = searchInService(serviceUuids, scanRecord.serviceData!!)
            }
            var deviceName = device.name
            if (deviceName == null) {
                // 如果 device.name 为空，使用 scanRecord.deviceName
                deviceName = scanRecord.deviceName
            }
            if (findResult != "") {
                // 格式化设备名称，去除前后空格
                val formattedDeviceName = deviceName?.trim()
                val existedDevice = mDeviceStore.getDeviceByMac()(findResult)
                // A valid fresh name wins; otherwise the stored name is kept, so a later
                // advertisement without a name does not erase a known one.
                val resolvedName = sanitizeDeviceName(formattedDeviceName, existedDevice?.name)
                // True only when a device that had no usable name gets one. Stored "Unknown" with
                // new "Band 5" gives true; stored "Band 5" with new "Band 6" gives false, although
                // the stored name still becomes "Band 6".
                val nameChanged = !isValidDeviceName(existedDevice?.name) &&
                    isValidDeviceName(resolvedName)
                if (nameChanged) {
                    Log.i("PbManager", "设备(${findResult}) 名称更新为: ${resolvedName}")
                }
                // addDevice receives the item with the latest RSSI on every advertisement, but the
                // host is told only about new devices or newly named ones.
                val shouldNotify = existedDevice == null || nameChanged
                val deviceWithRssi = DeviceItem(resolvedName, findResult, rssi, device)
                mDeviceStore.addDevice(deviceWithRssi)
                if (reScanCallback == null && shouldNotify) {
                    notifyScanResultsUpdate()
                }
            }
        }
    }

    private fun hasDeviceWithValidName(): Boolean {
        return mDeviceStore.getDeviceList().any { device ->
            isValidDeviceName(device.name)
        }
    }

    /**
     * Returns the first candidate that is non-blank and not "unknown" in any letter case, trimmed,
     * or "Unknown" if none qualifies. Example: (null, "  Band ") gives "Band"; ("unknown", "")
     * gives "Unknown".
     */
    private fun sanitizeDeviceName(vararg candidates: String?): String {
        for (candidate in candidates) {
            if (isValidDeviceName(candidate)) {
                return candidate!!.trim()
            }
        }
        return "Unknown"
    }

    /**
     * Blank, null and "unknown" in any letter case count as no name. "Unknown" is also the
     * placeholder sanitizeDeviceName returns, so a placeholder is never taken for a real name.
     */
    private fun isValidDeviceName(name: String?): Boolean {
        val trimmed = name?.trim()
        if (trimmed.isNullOrEmpty()) return false
        return !trimmed.equals("unknown", ignoreCase = true)
    }

    /**
     * Reads a six-byte MAC from the first listed manufacturer ID that is present with enough data.
     * For 0x05D6 the address sits in bytes 6 to 11 in reverse order: if those bytes are 11 22 33
     * 44 55 66 the result is "66:55:44:33:22:11". For the other IDs it is bytes 0 to 5 as they
     * stand. An ID that is present but too short is skipped and the next is tried; with no match
     * the result is an empty string.
     */
    private fun searchInManufacture(
        checkList: List<Int>, checkData: SparseArray<ByteArray>
    ): String {
        var findResult = ""
        for (search in checkList) {
            if (checkData.indexOfKey(search) >= 0) {
                val value = checkData.get(search)
                val requiredSize = if (search == 0x05D6) 12 else 6
                if (value != null && value.size >= requiredSize) {
                    if (search == 0x05D6) {
                        var addressBytes = value.copyOfRange(6, 12)
                        addressBytes.reverse()
                        // Java's %02X formats a Byte as unsigned, so a byte of -1 prints as FF and
                        // every pair has two digits.
                        findResult = addressBytes.joinToString(":") { "%02X".format(it) }

                    } else {
                        var addressBytes = value.copyOfRange(0, 6)
                        findResult = addressBytes.joinToString(":") { "%02X".format(it) }
                    }
                    break
                }

            }
        }

        return findResult
    }

    /**
     * Gives the same output format. The first listed UUID whose service data has at least six
     * bytes supplies bytes 0 to 5 in order; ParcelUuid equality lets a freshly built key find the
     * record's entry.
     */
    private fun searchInService(
        checkList: List<String>, checkData: Map<ParcelUuid, ByteArray>
    ): String {
        var findResult = ""
        for (search in checkList) {
            val searchUUID = UUID.fromString(search)
            if (checkData.containsKey(ParcelUuid(searchUUID))) {
                val value = checkData[ParcelUuid(searchUUID)]
                if (value != null && value.size > 5) {
                    var addressBytes = value.copyOfRange(0, 6)
                    findResult = addressBytes.joinToString(":") { "%02X".format(it) }
                    break
                }
            }
        }

        return findResult
    }

    /**
     * Passed to every BlePeripheral built in connectWithMac; it turns link events into host
     * replies and routes incoming data.
     */
    private val blePeripheralCallback = object : BlePeripheralCallback {

        private fun commonSuccessResponse(myMessage: String, cmdName: String) {
            val response = BaseResponse(
                code = 1, message = myMessage, data = "Success"
            )
            val cmdFunction = callBackStack[cmdName]
            cmdFunction?.invoke(gsonInstance.toJson(response))
        }

        override fun onReceiveResponse(data: ByteArray) {
            customPacketListener?.invoke(data)
        }


        // Auth state is checked before OTA mode: until JL auth passes, all data goes to
        // JLWatchManager even during OTA, and only after auth does OTA mode send it to OtaManager.
        override fun onReceiveJLResponse(device: BluetoothDevice, rawData: ByteArray) {
            jlPacketListener?.invoke(rawData)
            // 处理 JL 响应
            if (!JLWatchManager.shared.isAuthPass) {
                // 处理连接数据
                JLWatchManager.shared.notifyReceivedData(rawData)
            } else if (otaManager?.isOtaProcess() == true) {
                // 在 OTA 进程中，使用 OTA 特定处理
                otaManager?.onReceiveDeviceData(device, rawData)
            } else {
                // 使用标准 JL 手表处理
                JLWatchManager.shared.notifyReceivedData(rawData)
            }

        }

        // During OTA, JLWatchManager is not told of state changes.
        override fun onConnectStatus(device: BluetoothDevice, status: Int) {
            // 处理连接状态变化
            if (otaManager?.isOtaProcess() == true) {
                // 在 OTA 进程中，使用 OTA 特定处理
                otaManager?.notifyConnectionState(
                    device,
                    status
                )
            } else {
                // 使用标准 JL 手表处理
                JLWatchManager.shared.notifyConnectionState(device, status)
            }
        }

        override fun connected(peripheral: BlePeripheral) {
            return


        }

        // The first MTU result of each connection starts JL setup whatever its status, and in OTA
        // mode it also marks the device as prepared for the OTA SDK.
        override fun onMtuChanged(
            peripheral: BlePeripheral, mtu: Int, status: GattStatus
        ) {
            if (!isDeviceSetup) {
                isDeviceSetup = true
                JLWatchManager.shared.setUpDevice(peripheral)
                // OTA 重连后告知 OTA SDK 设备已就绪
                if (otaManager?.isOtaProcess() == true) otaManager?.changeToPreparedState()

            }

        }


        // Reports code 0 through "connectBle", then sends the status listener the same response
        // followed by a state 4 event. The address falls back to selectedDevice and then to an
        // empty string.
        override fun connectFailed(peripheral: BlePeripheral, status: HciStatus) {
            val response = BaseResponse(
                0, message = "Connect failed", null
            )
            val cmdFunction = callBackStack["connectBle"]
            cmdFunction?.invoke(gsonInstance.toJson(response))
            val address = peripheral.getMDevice().address ?: selectedDevice?.address ?: ""
            bleStatusCallback?.invoke(gsonInstance.toJson(response))
            bleStatusCallback?.invoke(
                gsonInstance.toJson(
                    mapOf(
                        "type" to "connectionStateChanged",
                        "state" to 4,
                        "stateStr" to "Connection Error",
                        "address" to address
                    )
                )
            )

        }

        override fun connecting(peripheral: BlePeripheral) {
            return
        }

        override fun disconnecting(peripheral: BlePeripheral) {
            return
        }


        // Resets per-connection state so the next connect starts clean: peripheral, reconnect
        // target, scan buffers, setup flag, theme manager, OTA link and JL auth. The "disconnect"
        // entry is answered with code 0 on every disconnection, requested or not, and is not
        // removed, so later drops reach it too. The status listener gets the response, then a
        // state 0 event.
        override fun disconnected(peripheral: BlePeripheral, status: HciStatus) {
            blePeripheral?.clearServicesCache()
            blePeripheral = null
            reScanCallback = null
            otaReconnectAddress = ""
            hasDispatchedScanResult = false
            scanResultTempArray.clear()
            isDeviceSetup = false
            watchThemeManager = null
            // OTA mode itself is not cleared here, so after a disconnection during OTA the next
            // connection is again opened in OTA mode.
            otaManager?.clearBlePeripheral()
            JLWatchManager.shared.changeAuthState(false)
            val address =
                peripheral.getMDevice().address ?: selectedDevice?.address ?: ""
            val response = BaseResponse(
                0, message = "Disconnected", null
            )
            val cmdFunction = callBackStack["disconnect"]
            cmdFunction?.invoke(gsonInstance.toJson(response))
            bleStatusCallback?.invoke(gsonInstance.toJson(response))
            bleStatusCallback?.invoke(
                gsonInstance.toJson(
                    mapOf(
                        "type" to "connectionStateChanged",
                        "state" to 0,
                        "stateStr" to "Disconnected",
                        "address" to address
                    )
                )
            )


        }

        override fun onNotificationStateUpdate(
            peripheral: BlePeripheral,
            characteristic: BluetoothGattCharacteristic,
            status: GattStatus
        ) {
            super.onNotificationStateUpdate(peripheral, characteristic, status)
        }


        override fun onCharacteristicUpdate(
            peripheral: BlePeripheral,
            value: ByteArray,
            characteristic: BluetoothGattCharacteristic,
            status: GattStatus
        ) {
            super.onCharacteristicUpdate(peripheral, value, characteristic, status)
        }


        override fun onDescriptorRead(
            peripheral: BlePeripheral,
            value: ByteArray,
            descriptor: BluetoothGattDescriptor,
            status: GattStatus
        ) {
            super.onDescriptorRead(peripheral, value, descriptor, status)
        }


        override fun onConnectionUpdated(
            peripheral: BlePeripheral,
            interval: Int,
            latency: Int,
            timeout: Int,
            status: GattStatus
        ) {
            super.onConnectionUpdated(peripheral, interval, latency, timeout, status)
        }


        override fun onReadRemoteRssi(
            peripheral: BlePeripheral, rssi: Int, status: GattStatus
        ) {
            super.onReadRemoteRssi(peripheral, rssi, status)
        }


        override fun onPhyUpdate(
            peripheral: BlePeripheral,
            txType: PhyType,
            rxType: PhyType,
            status: GattStatus
        ) {
            super.onPhyUpdate(peripheral, txType, rxType, status)
        }


        override fun onJLServiceFound() {
            // Set once a JL service is found; nothing here resets it.
            isJLieWatch = true
        }
    }

    /**
     * Requires selectedDevice. When OTA mode is on, the new peripheral is marked as in OTA before
     * connect. The result arrives only through blePeripheralCallback, since the error and timeout
     * handlers given here do nothing.
     */
    fun connectWithMac(context: Context) {
        blePeripheral = BlePeripheral(
            context, selectedDevice!!, blePeripheralCallback, object : BleCommonErrorCallback {
                override fun onError(error: String) {

                }

                override fun onTimeout() {
                }
            }
        )
        if (otaManager?.isOtaProcess() == true) {
            blePeripheral!!.setInOta(true)
        }
        blePeripheral?.connect()

    }

    /**
     * 添加新的手表主题
     */
    fun addNewWatchTheme(
        filePath: String, progress: (Int) -> Unit, callback: (String) -> Unit
    ) {
        // A WatchThemeManager exists only after passJlAuth ran with a peripheral present, and
        // disconnected clears it; these logs record both conditions.
        Log.i("PbManager", "收到表盘安装请求: $filePath")
        Log.i(
            "PbManager",
            "SDK状态: sdkInitialized=$isSdkInitialized, deviceConnected=${isDeviceConnected()}"
        )
        Log.i(
            "PbManager",
            "WatchThemeManager状态: ${if (watchThemeManager == null) "未初始化(null)" else "已初始化"}"
        )
        Log.i(
            "PbManager",
            "JL认证状态: ${JLWatchManager.shared.isAuthPass}"
        )

        // Without it the request fails with code 0 at once, and progress is never called.
        if (watchThemeManager == null) {
            Log.e("PbManager", "WatchThemeManager 未初始化,可能原因:")
            Log.e("PbManager", "  1. JL 认证未通过 (isAuthPass=${JLWatchManager.shared.isAuthPass})")
            Log.e("PbManager", "  2. 设备未连接 (blePeripheral=${blePeripheral != null})")
            Log.e("PbManager", "  3. passJlAuth() 未被调用")
            val response = BaseResponse(
                0, message = "Watch theme manager not initialized - JL auth may not have passed", null
            )
            callback(gsonInstance.toJson(response))
            return
        }
        Log.i("PbManager", "开始表盘安装流程")
        watchThemeManager?.addNewWatchTheme(filePath, progress, callback)
    }

    fun addWatchBackground(
        request: String,
        progress: (Int) -> Unit,
        callback: (String) -> Unit
    ) {
        if (watchThemeManager == null) {
            val response = BaseResponse(
                code = 0, message = "Watch theme manager not initialized", data = null
            )
            callback(gsonInstance.toJson(response))
            return
        }

        // request is a JSON object that Gson maps onto CustomThemeData. Parsing comes after the
        // manager check, so a missing manager is reported before any parse error.
        val data = gsonInstance.fromJson(request, CustomThemeData::class.java)

        watchThemeManager?.addWatchBackground(
            data, progress, callback
        )
    }

    fun updateWatchResource(
        zipPath: String, progress: (Int, Int, Float) -> Unit, callback: (String) -> Unit
    ) {
        if (watchThemeManager == null) {
            val response = BaseResponse(
                code = 0, message = "Watch theme manager not initialized", data = null
            )
            callback(gsonInstance.toJson(response))
            return
        }

        // Forwards zipPath and both callbacks unchanged, under the same precondition as the other
        // theme calls.
        watchThemeManager?.updateWatchResource(zipPath, progress, callback)
    }

    /**
     * Progress codes used below: 11 with a percentage while sending, 1 with 100 on completion, 0
     * with a message on error, and 2 when OtaManager or a peripheral is missing. An empty path
     * answers (0, 0, message) at once.
     */
    fun startOta(binPath: String, callback: (Int, Int, String) -> Unit) {
        if (binPath.isEmpty()) {
            callback(0, 0, "文件为空")
            return
        }
        progressCallback = callback
        // 重连扫描达到上限或蓝牙不可用时，经 performWatchOta 报告为 OTA 错误
        callBackStack["performWatchOta"] = { callback(0, 0, gsonInstance.fromJson(it, BaseResponse::class.java).message) }
        // With no OtaManager the path is not set, and startOtaProcess then reports code 2, since
        // it checks otaManager.
        otaManager?.bluetoothOption?.apply {
            setFirmwareFilePath(binPath)

        }
        // startOtaProcess runs 500 ms later on the main dispatcher, with a new MainScope for each
        // call.
        MainScope().launch {
            delay(500)
            startOtaProcess()
        }


    }


    /**
     * Used when the device has to reconnect during OTA. Once the target is found it becomes
     * selectedDevice, and a new peripheral is created in OTA mode and handed to OtaManager;
     * onMtuChanged later calls changeToPreparedState. mContext must have been set by initScanner,
     * and connectWithMac has just assigned blePeripheral before the !!.
     */
    private fun reconnectProcess() {
        scanForTargetDevice(
            otaReconnectAddress
        ) { device ->
            selectedDevice = device
            connectWithMac(mContext!!)
            otaManager?.setUpBlePeripheral(blePeripheral!!)
        }
    }


    /**
     * Needs both OtaManager and a peripheral, otherwise it reports code 2. The callbacks keep the
     * OTA flag in step, set on start and cleared on stop or error, so packet routing returns to
     * JLWatchManager afterwards.
     */
    private fun startOtaProcess() {
        if (otaManager != null && blePeripheral != null) {
            otaManager?.startOTA(object : IUpgradeCallback {
                override fun onStartOTA() {
                    otaManager?.setOtaProcess(true)
                }

                override fun onNeedReconnect(address: String?, forced: Boolean) {
                    // 需要重连
                    otaReconnectAddress = address ?: ""
                    reconnectProcess()
                }

                override fun onProgress(type: Int, progress: Float) {
                    // type is ignored and the float is truncated, so 99.9 is sent as 99.
                    progressCallback?.invoke(11, progress.toInt(), "")

                }

                override fun onStopOTA() {
                    otaManager?.setOtaProcess(false)

                    progressCallback?.invoke(1, 100, "OTA完成")
                }

                override fun onError(error: BaseError?) {
                    otaManager?.setOtaProcess(false)
                    // A null error clears OTA mode but sends nothing to the host.
                    if (error != null) {
                        progressCallback?.invoke(0, 0, error.message)
                    }
                }

                override fun onCancelOTA() {
                }
            })
        } else {
            progressCallback?.invoke(2, 0, "蓝牙未初始化")
        }
    }


    fun registerCustomPacketListener(listener: ((ByteArray) -> Unit)?) {
        // Passing null removes the listener.
        customPacketListener = listener
    }


    fun registerJlPacketListener(listener: ((ByteArray) -> Unit)?) {
        jlPacketListener = listener
    }


    fun sendCustomPacket(packet: ByteArray): Boolean {
        // Returns false when there is no peripheral, otherwise the result of writeCustomRequest.
        return blePeripheral?.writeCustomRequest(packet) ?: false

    }

    /**
     * Builds the WatchThemeManager only if a peripheral still exists, but reports connection
     * success through "connectBle" and a state 2 event either way. This state event carries no
     * address, unlike the failure and disconnect events.
     */
    fun passJlAuth() {
        if (blePeripheral != null) {
            watchThemeManager = WatchThemeManager(
                baseFileUrl, blePeripheral!!, jlCustomSuffix, jlDialMarketSuffix
            )

        }

        val response = BaseResponse(
            code = 1, message = "Connect Success", data = null
        )
        callBackStack["connectBle"]?.invoke(gsonInstance.toJson(response))
        val dict = mapOf(
            "type" to "connectionStateChanged",
            "state" to 2,
            "stateStr" to "Connected",
        )
        bleStatusCallback?.invoke(gsonInstance.toJson(dict))
    }

    /**
     * Reports auth failure as code 0 on "connectBle" and a state 4 event; the connection itself is
     * left open.
     */
    fun sendBandFailedSignal() {
        val response = BaseResponse(
            code = 0, message = "Auth Failed", data = null
        )
        callBackStack["connectBle"]?.invoke(gsonInstance.toJson(response))
        val dict = mapOf(
            "type" to "connectionStateChanged",
            "state" to 4,
            "stateStr" to "Error",
        )
        bleStatusCallback?.invoke(gsonInstance.toJson(dict))
    }

}
