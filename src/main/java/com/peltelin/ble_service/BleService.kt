/*
 * Maintains one process-wide BLE link to a paired companion device; all state and API live in the
 * companion object, and the Service wrapper only posts a foreground notification before calling
 * initialize and connect. initialize hooks LumiDeviceManager to handleDeviceStatus and
 * handleDevicePacket, which route connection states through setConnectionStateAndNotify and split
 * incoming bytes into protocol frames or audio for the registered Callbacks. connect reads the
 * paired MAC from shared preferences and tags each attempt with an incrementing id that disconnect
 * also bumps. Commands are framed by BleProtocol and refused in OTA mode; scans fill an
 * address-keyed cache.
 */
package com.peltelin.ble_service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.peltelin.lumi_device.BleProtocol
import com.peltelin.lumi_device.LumiDeviceManager
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 伴侣设备的 BLE 服务：扫描、连接、自定义协议收发，并把设备数据分发给回调。
 * 对外 API 都在 companion object 中；由 BleCompanionService 启动时以前台服务运行。
 */
class BleService : Service() {

    /**
     * The service is only started, never bound; returning null rejects any bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "BleService 启动: action=${intent?.action}, mac=${intent?.getStringExtra("mac")}")
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not duplicate it, so running this on
        // every start command is harmless.
        manager.createNotificationChannel(
            NotificationChannel(BleConstReexport.CHANNEL_ID, "蓝牙设备", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, BleConstReexport.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("蓝牙设备服务运行中")
            .build()
        // Unlike BleMediaService, this call passes no foreground service type; both services share
        // CHANNEL_ID and FOREGROUND_ID, so they use the same notification slot.
        startForeground(BleConstReexport.FOREGROUND_ID, notification)
        // 设备出现时连接已配对的设备
        if (initialize(applicationContext) && connectionState.value != BleConstReexport.STATE_CONNECTED) {
            connect()
        }
        return START_STICKY
    }

    /**
     * Implementations are invoked on the thread that produced the event, which is not always the
     * main thread: audio and device info come from whatever thread calls handleDevicePacket, and
     * connect can report CONNECTING or ERROR from its caller's thread.
     */
    interface Callback {
        fun onScanResult(devices: List<Map<String, Any?>>)
        fun onConnectionStateChanged(state: Int)
        fun onAudioDataReceived(data: ByteArray, info: AudioFrameInfo)
        fun onWakeupSignalReceived()
        fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any?>)
    }

    /** 表情指令的三个字节（0x06 指令负载） */
    class EmotionCommand(val value1: Int, val value2: Int, val value3: Int) {
        /**
         * toByte keeps only the low 8 bits of each value, so 255 is sent as 0xFF and 256 is sent
         * as 0x00.
         */
        fun toBytes() = byteArrayOf(value1.toByte(), value2.toByte(), value3.toByte())
    }

    companion object {
        private const val TAG = "BleService"
        private const val PREF_NAME = "ble_companion_prefs"
        private const val KEY_PAIRED_MAC = "paired_mac"
        /**
         * Delay before the ConnectionTimeoutCheck for an attempt runs, unless the SDK result
         * arrives first and removes it.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Default limit for disconnectAndWait before its callback is given false.
         */
        private const val DISCONNECT_WAIT_MS = 3_000L

        // 设备上行音频：16 kHz 单声道 Opus，20 ms 一帧
        private val AUDIO_FRAME_INFO = AudioFrameInfo(16000, 1, AudioFormat.ENCODING_OPUS)

        /**
         * Main-looper handler that serializes connect timeouts, scan stops, the heartbeat and the
         * connection-state updates that arrive from SDK callbacks.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Holds one of the BleConstReexport STATE_* values; setConnectionStateAndNotify writes it
         * and also notifies the callbacks.
         */
        val connectionState = MutableStateFlow(BleConstReexport.STATE_DISCONNECTED)
        @Volatile
        var currentConnectedAddress: String? = null
        /**
         * Bumped by each connect and by each disconnect. Each attempt's timeout check is given the
         * id it started with, so any later increment makes that older check stale.
         */
        val activeConnectAttemptId = AtomicInteger(0)
        val lumiDeviceManager = LumiDeviceManager()
        @Volatile
        var isMusicPlaying = false
            private set

        /**
         * The copy-on-write set allows a callback to add or remove callbacks during dispatch, and
         * ignores a second registration of the same instance.
         */
        private val callbacks = CopyOnWriteArraySet<Callback>()
        /**
         * Set once by initialize; while it is null, connect, scanning and the Bluetooth checks all
         * return early.
         */
        private var appContext: Context? = null
        /**
         * While true, the ACL-connected broadcast does not trigger auto-reconnect;
         * isClearingAssociations hands out this same instance so callers can set it directly.
         */
        private val clearingAssociations = AtomicBoolean(false)
        @Volatile
        private var otaMode = false
        @Volatile
        private var wakeupEnabled = true
        /**
         * Keyed by advertising address and insertion-ordered, so onScanResult lists devices in the
         * order they were discovered; every access synchronizes on the map itself.
         */
        private val scannedDevices = LinkedHashMap<String, Map<String, Any?>>()
        private var scanCallback: ScanCallback? = null
        /**
         * A single Runnable instance, so stopScan can cancel the pending timeout with
         * removeCallbacks.
         */
        private val scanTimeout = Runnable { stopScan() }
        private var pendingFrame = ByteArray(0)
        /**
         * A single instance, so start and stop can remove it from the handler queue.
         */
        private val musicHeartbeat = MusicHeartbeatRunnable()

        private val bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // Other adapter states, including turning back on, are ignored here.
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                            Log.i(TAG, "蓝牙已关闭，清理连接")
                            stopScan()
                            lumiDeviceManager.disconnectWhenBluetoothOff()
                        }
                    }
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        val state = connectionState.value
                        // Reconnects only for the stored paired MAC, only when no association
                        // clearing is running, and only when the link is idle (DISCONNECTED or
                        // ERROR). CONNECTING, CONNECTED and DISCONNECTING are left alone, so an
                        // attempt already under way is not duplicated.
                        if (device != null && device.address == pairedMac(context) && !clearingAssociations.get() &&
                            (state == BleConstReexport.STATE_DISCONNECTED || state == BleConstReexport.STATE_ERROR)
                        ) {
                            Log.i(TAG, "已配对设备 ACL 已连接，自动重连: ${device.address}")
                            // A receiver registered without a handler gets its broadcasts on the
                            // main thread, so this task runs there right away.
                            AclReconnectTask().run()
                        }
                    }
                }
            }
        }

        /** 可重复调用；同一个 Context 只初始化一次。没有蓝牙适配器时返回 false。 */
        @Synchronized
        fun initialize(ctx: Context): Boolean {
            // Using the application context makes repeated calls from an Activity or a Service
            // compare equal, and avoids holding a shorter-lived context.
            val context = ctx.applicationContext
            if (appContext === context) return true
            // On failure appContext stays null, so a later call tries again and the APIs that need
            // appContext do nothing.
            if (adapterOf(context) == null) {
                Log.e(TAG, "没有蓝牙适配器，初始化失败")
                return false
            }
            appContext = context
            // The device manager reports connection status and raw notification bytes back through
            // these two functions.
            lumiDeviceManager.init(context, ::handleDeviceStatus, ::handleDevicePacket)
            context.registerReceiver(bluetoothReceiver, IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            })
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Playback changes are delivered on mainHandler.
            audioManager.registerAudioPlaybackCallback(AudioPlaybackListener(audioManager), mainHandler)
            Log.i(TAG, "BleService 初始化完成")
            return true
        }

        /**
         * Returns false when this callback is already registered.
         */
        fun addCallback(callback: Callback): Boolean = callbacks.add(callback)

        fun removeCallback(callback: Callback) {
            callbacks.remove(callback)
        }

        /** 状态事件通道开始监听时立即推送当前连接状态；之后的变化经 Callback 上报 */
        fun setStatusEventEmitter(emitter: ((Map<String, Any?>) -> Unit)?) {
            // Sends one snapshot right away; the emitter itself is not stored.
            emitter?.invoke(mapOf("type" to "connectionStateChanged", "state" to connectionState.value))
        }

        // ==================== 连接 ====================

        /** 连接 BleCompanionManager 保存的已配对设备 */
        fun connect() {
            // Without initialize, connect logs and returns without changing the connection state.
            val context = appContext ?: run {
                Log.e(TAG, "BleService 未初始化，无法连接")
                return
            }
            if (otaMode) {
                Log.w(TAG, "OTA 模式中，跳过连接")
                return
            }
            val mac = pairedMac(context)
            if (mac.isNullOrEmpty()) {
                Log.e(TAG, "没有已配对设备的MAC，无法连接")
                // A missing MAC is reported as STATE_ERROR, so listeners see that the connect
                // failed.
                setConnectionStateAndNotify(BleConstReexport.STATE_ERROR)
                return
            }
            // The attempt gets a fresh id before anything is scheduled. For example, after attempt
            // 3 this one uses 4; a disconnect that raises the counter to 5 makes attempt 4's
            // timeout check stale.
            val attemptId = activeConnectAttemptId.incrementAndGet()
            setConnectionStateAndNotify(BleConstReexport.STATE_CONNECTING)
            val timeout = Runnable { ConnectionTimeoutCheck(attemptId).run() }
            mainHandler.postDelayed(timeout, CONNECT_TIMEOUT_MS)
            Log.i(TAG, "开始连接: $mac (attempt=$attemptId)")
            // The SDK result is moved onto the main handler, the same thread that runs the
            // timeout. So either the timeout is removed before it fires, or it has already run;
            // the two never overlap.
            lumiDeviceManager.connect(context, mac) { result ->
                mainHandler.post {
                    mainHandler.removeCallbacks(timeout)
                    // Success means a numeric code of exactly 1; a missing or non-numeric code
                    // counts as a failure.
                    if ((result["code"] as? Number)?.toInt() == 1) {
                        Log.i(TAG, "连接成功: $mac")
                        currentConnectedAddress = mac
                        setConnectionStateAndNotify(BleConstReexport.STATE_CONNECTED)
                    } else {
                        Log.w(TAG, "连接回调失败: ${result["message"]}")
                        ConnectResultCheck().run()
                    }
                }
            }
        }

        fun disconnect() {
            // 作废进行中的连接尝试，其超时检查不再生效
            activeConnectAttemptId.incrementAndGet()
            // DISCONNECTING is announced only when leaving a non-idle state.
            if (connectionState.value != BleConstReexport.STATE_DISCONNECTED) {
                setConnectionStateAndNotify(BleConstReexport.STATE_DISCONNECTING)
            }
            lumiDeviceManager.disconnect {
                mainHandler.post {
                    // Once the SDK reports completion, DISCONNECTED is set only if the SDK no
                    // longer reports a connection; otherwise the state stays as it was.
                    if (!isSdkActuallyConnectedSafely()) setConnectionStateAndNotify(BleConstReexport.STATE_DISCONNECTED)
                }
            }
        }

        /** 断开并等待状态变为 0，超时回调 false */
        fun disconnectAndWait(timeoutMs: Long = DISCONNECT_WAIT_MS, onComplete: (Boolean) -> Unit) {
            disconnect()
            // The check starts its clock now, with timeoutMs as the limit, and runs on the main
            // handler, the same thread that applies disconnect's final state.
            mainHandler.post(WaitForDisconnectCheck(onComplete, System.currentTimeMillis(), timeoutMs))
        }

        fun isConnected(): Boolean = connectionState.value == BleConstReexport.STATE_CONNECTED

        /**
         * Leaving CONNECTED always stops the heartbeat, even when the state repeats; restarting it
         * and notifying callbacks happen only on a real change. For example, CONNECTING to
         * CONNECTING returns silently, while CONNECTING to CONNECTED with music playing restarts
         * the heartbeat and then notifies.
         */
        fun setConnectionStateAndNotify(state: Int) {
            val previous = connectionState.value
            connectionState.value = state
            if (state != BleConstReexport.STATE_CONNECTED) stopMusicHeartbeat()
            if (previous == state) return
            Log.i(TAG, "连接状态变化: $previous -> $state")
            if (state == BleConstReexport.STATE_CONNECTED && isMusicPlaying) startMusicHeartbeat()
            callbacks.forEach { it.onConnectionStateChanged(state) }
        }

        /**
         * Any exception from the SDK query is logged and treated as not connected.
         */
        fun isSdkActuallyConnectedSafely(): Boolean = try {
            lumiDeviceManager.isConnected()
        } catch (e: Exception) {
            Log.e(TAG, "查询SDK连接状态失败: ${e.message}", e)
            false
        }

        /** PbManager 的状态 JSON；没有 state 的（裸 BaseResponse）不处理 */
        private fun handleDeviceStatus(status: Map<String, Any?>) {
            val state = (status["state"] as? Number)?.toInt() ?: return
            // The address falls back to the last connected address, then to an empty string.
            val address = status["address"] as? String ?: currentConnectedAddress ?: ""
            mainHandler.post {
                // CONNECTED is applied directly; every other state goes through
                // ConnectionStateChangeHandler together with the address, on the main handler.
                if (state == BleConstReexport.STATE_CONNECTED) {
                    setConnectionStateAndNotify(state)
                } else {
                    ConnectionStateChangeHandler(state, address).run()
                }
            }
        }

        // ==================== 设备数据 ====================

        /**
         * 以 AA/BB/CC 开头的数据按长度切成帧（一次通知可含多帧，被截断的帧等下一次通知补齐），
         * 其余数据是音频。
         */
        @Synchronized
        private fun handleDevicePacket(bytes: ByteArray) {
            // A leftover partial frame is put in front of the new bytes; for example, 3 pending
            // bytes plus a 10-byte notification give 13 bytes to parse. The buffer is then emptied
            // and refilled only if this data ends in another partial frame.
            val data = if (pendingFrame.isEmpty()) bytes else pendingFrame + bytes
            pendingFrame = ByteArray(0)
            if (data.isEmpty()) return
            // Only the first byte decides the path: a buffer that does not start with a frame
            // header goes to the callbacks whole, as audio.
            if (!BleProtocol.isCustomFrameHeader(data[0])) {
                callbacks.forEach { it.onAudioDataReceived(data, AUDIO_FRAME_INFO) }
                return
            }
            var offset = 0
            while (offset < data.size) {
                // Bytes after a complete frame that do not start another header are dropped, not
                // passed on as audio.
                if (!BleProtocol.isCustomFrameHeader(data[offset])) {
                    Log.w(TAG, "丢弃帧后无法识别的 ${data.size - offset} 字节")
                    return
                }
                // A frame is 4 bytes (header, id, length, CRC) plus the payload length stored in
                // byte 2. For example, a length byte of 0x05 needs 9 bytes; if only 6 have
                // arrived, they are kept for the next notification. The size < 4 test runs first,
                // so byte 2 is never read past the end of the buffer.
                if (data.size - offset < 4 || data.size - offset < 4 + (data[offset + 2].toInt() and 0xFF)) {
                    pendingFrame = data.copyOfRange(offset, data.size)
                    return
                }
                // Masking with 0xFF reads the length as unsigned, so bytes 0x80 to 0xFF mean 128
                // to 255 instead of negative numbers.
                val end = offset + 4 + (data[offset + 2].toInt() and 0xFF)
                handleFrame(data.copyOfRange(offset, end))
                offset = end
            }
        }

        private fun handleFrame(frame: ByteArray) {
            // The last byte is the CRC over all the bytes before it; a mismatch drops only this
            // frame, and handleDevicePacket goes on to the next one.
            if (BleProtocol.calcCrc(frame.copyOfRange(0, frame.size - 1)) != frame.last()) {
                Log.w(TAG, "CRC 校验失败，丢弃帧: ${BleProtocol.toUnsignedList(frame)}")
                return
            }
            // Layout: byte 0 is the header, byte 1 the id, byte 2 the length, then the payload,
            // and finally the CRC, which is left out of the payload.
            val id = frame[1].toInt() and 0xFF
            val payload = frame.copyOfRange(3, frame.size - 1)
            // Response frames reach onDeviceInfoReceived with the id as infoType. Notification
            // frames do too, except the AI-conversation id, which becomes a wakeup signal. Any
            // other header is logged and ignored.
            when (frame[0]) {
                BleProtocol.RESPONSE_HEADER -> {
                    val response = BleProtocol.parseResponse(id, payload)
                    callbacks.forEach { it.onDeviceInfoReceived(id, response.data) }
                }
                BleProtocol.NOTIFY_HEADER -> {
                    val notification = BleProtocol.parseNotification(id, payload)
                    if (id == BleConstReexport.NOTIFY_AI_CONVERSATION) {
                        Log.i(TAG, "收到唤醒词通知 (wakeup=$wakeupEnabled)")
                        if (wakeupEnabled) callbacks.forEach { it.onWakeupSignalReceived() }
                    } else {
                        callbacks.forEach { it.onDeviceInfoReceived(id, notification.data) }
                    }
                }
                else -> Log.w(TAG, "忽略设备发来的请求帧: 0x${Integer.toHexString(id)}")
            }
        }

        // ==================== 查询与扫描 ====================

        fun getDeviceInfo(mac: String): Map<String, Any?>? = synchronized(scannedDevices) {
            // Looks up the advertising address first, then the mac field parsed from the
            // manufacturer data, so either identifier finds the entry.
            scannedDevices[mac] ?: scannedDevices.values.firstOrNull { it["mac"] == mac }
        }

        /** 扫描缓存中的设备；名称为空时返回全部 */
        fun getDeviceInfos(name: String): List<Map<String, Any?>> = synchronized(scannedDevices) {
            scannedDevices.values.filter { name.isEmpty() || it["name"] == name }
        }

        /**
         * Like the other request functions, this returns only whether the packet was handed to the
         * device manager; any reply arrives later as a response frame through
         * onDeviceInfoReceived.
         */
        fun requestDeviceId(): Boolean = sendCommand(BleConstReexport.CMD_GET_PRODUCT_ID)

        fun requestDeviceVersion(): Boolean = sendCommand(BleConstReexport.CMD_GET_VERSION)

        fun requestBatteryInfo(): Boolean = sendCommand(BleConstReexport.CMD_GET_BATTERY_INFO)

        fun requestSyncSummary(): Boolean = sendCommand(BleConstReexport.CMD_SYNC_SUMMARY)

        /**
         * Comparing with true turns a missing context or adapter (null) into false.
         */
        fun isBluetoothOn(): Boolean = appContext?.let { adapterOf(it)?.isEnabled } == true

        /** 蓝牙已开启且（Android 12 起）已授予扫描和连接权限 */
        fun isBluetoothReady(): Boolean {
            val context = appContext ?: return false
            if (!isBluetoothOn()) return false
            // Below Android 12 only the adapter state matters, because BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT became runtime permissions in API 31.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).all {
                    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                }
        }

        fun startScanWithManufacturerData(
            deviceName: String?,
            manufacturerId: Int?,
            manufacturerDataPrefix: ByteArray?,
            timeoutMs: Int
        ): Boolean {
            val scanner = appContext?.let { adapterOf(it) }?.takeIf { it.isEnabled }?.bluetoothLeScanner
            if (scanner == null) {
                Log.e(TAG, "蓝牙未开启或未初始化，无法扫描")
                return false
            }
            // The previous scan and its timeout are stopped and the cache is cleared first, so
            // results from two scans never mix.
            stopScan()
            synchronized(scannedDevices) { scannedDevices.clear() }
            // With no name and no manufacturer id, the filter has no criteria and matches every
            // advertiser.
            val filter = ScanFilter.Builder().apply {
                if (!deviceName.isNullOrEmpty()) setDeviceName(deviceName)
                if (manufacturerId != null) setManufacturerData(manufacturerId, manufacturerDataPrefix ?: ByteArray(0))
            }.build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) = handleScanResult(result)

                // On failure, scanCallback stays set, so stopScan and the timeout still clear it.
                override fun onScanFailed(errorCode: Int) {
                    Log.e(TAG, "扫描失败: $errorCode")
                }
            }
            scanCallback = callback
            Log.i(TAG, "开始扫描: name=$deviceName, manufacturerId=$manufacturerId, timeout=${timeoutMs}ms")
            scanner.startScan(listOf(filter), settings, callback)
            // For example, a timeoutMs of 10000 stops the scan 10 s later; 0 stops it on the next
            // pass of the main loop.
            mainHandler.postDelayed(scanTimeout, timeoutMs.toLong())
            return true
        }

        fun stopScan(): Boolean {
            // The timeout is removed even when no scan is active; the function returns false only
            // when there was no callback to stop.
            mainHandler.removeCallbacks(scanTimeout)
            val callback = scanCallback ?: return false
            scanCallback = null
            // If the adapter is gone by now, the stop call is skipped, but scanCallback has
            // already been cleared.
            appContext?.let { adapterOf(it) }?.bluetoothLeScanner?.stopScan(callback)
            Log.i(TAG, "扫描已停止")
            return true
        }

        /** 新设备出现时把当前扫描列表交给回调 */
        private fun handleScanResult(result: ScanResult) {
            val record = result.scanRecord
            val info = mutableMapOf<String, Any?>(
                "name" to (record?.deviceName ?: result.device.name),
                "address" to result.device.address,
                "rssi" to result.rssi
            )
            // The protocol fields are added only when the manufacturer data parses.
            BleProtocol.parseManufacturerData(record?.let { manufacturerAdStructure(it) })?.let {
                info["cid"] = it.cid
                info["bid"] = it.bid
                info["pid"] = it.pid
                info["btState"] = it.btState
                info["mac"] = it.mac
                info["license"] = it.license
                info["deviceType"] = it.deviceType
                info["raw"] = it.raw
            }
            val devices = synchronized(scannedDevices) {
                // A known address has its entry replaced with fresh RSSI and data, but the
                // function returns before notifying, so callbacks get a list only when a new
                // address appears.
                if (scannedDevices.put(result.device.address, info) != null) return
                // The values are copied under the lock, so callbacks iterate a snapshot outside
                // it.
                scannedDevices.values.toList()
            }
            callbacks.forEach { it.onScanResult(devices) }
        }

        /** 厂商数据还原成广播中的 AD 结构：[len][0xFF][cid 小端][data] */
        private fun manufacturerAdStructure(record: ScanRecord): ByteArray? {
            // When several company ids are present, only the first entry is used.
            val all = record.manufacturerSpecificData
            if (all == null || all.size() == 0) return null
            val cid = all.keyAt(0)
            val data = all.valueAt(0)
            // The length byte counts the type byte, the two cid bytes and the data. For example,
            // cid 0x1234 with 5 data bytes gives 0x08, 0xFF, 0x34, 0x12, then the data.
            return byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), cid.toByte(), (cid shr 8).toByte()) + data
        }

        // ==================== 控制指令 ====================

        fun setVolume(level: Int) = sendCommand(BleConstReexport.CMD_SET_VOLUME, level)

        /**
         * Boolean switches are sent as a single byte, 1 for on and 0 for off.
         */
        fun setMotorSwitch(enabled: Boolean) = sendCommand(BleConstReexport.CMD_MOTOR_SWITCH, enabled.toInt())

        fun setGyroscopeSwitch(enabled: Boolean) = sendCommand(BleConstReexport.CMD_GYROSCOPE_SWITCH, enabled.toInt())

        fun setRemoteMotor(action: Int) = sendCommand(BleConstReexport.CMD_REMOTE_MOTOR, action)

        fun setBrightness(level: Int) = sendCommand(BleConstReexport.CMD_CONTROL_BRIGHTNESS, level)

        fun setAutoPowerSwitch(enabled: Boolean) = sendCommand(BleConstReexport.CMD_AUTO_POWER_SWITCH, enabled.toInt())

        /**
         * The primary command alone gives a 3-byte payload; adding a secondary makes it 6 bytes.
         */
        fun controlEmotion(primary: EmotionCommand, secondary: EmotionCommand?): Boolean =
            sendPacket(BleConstReexport.CMD_CONTROL_EMOTION, primary.toBytes() + (secondary?.toBytes() ?: ByteArray(0)))

        fun setMusicExpression(expressionId: Int) = sendCommand(BleConstReexport.CMD_SET_MUSIC_EXPRESSION, expressionId)

        fun setMusicHeadStyle(style: Int) = sendCommand(BleConstReexport.CMD_MUSIC_HEAD_STYLE, style)

        fun controlMusicBeat(enabled: Boolean) = sendCommand(BleConstReexport.CMD_CONTROL_MUSIC_BEAT, enabled.toInt())

        fun setRandomExpressionInterval(interval: Int) =
            sendCommand(BleConstReexport.CMD_RANDOM_EXPRESSION_INTERVAL, interval)

        /**
         * Sends a two-byte payload: direction, then angle.
         */
        fun controlMotion(direction: Int, angle: Int) = sendCommand(BleConstReexport.CMD_CONTROL_MOTION, direction, angle)

        fun factoryReset() = sendCommand(BleConstReexport.CMD_FACTORY_RESET)

        fun notifyBluetoothConnected() =
            sendCommand(BleConstReexport.CMD_BLUETOOTH_CONNECTED, BleConstReexport.BT_STATE_CONNECTED)

        fun closeAiDialog() = sendCommand(BleConstReexport.CMD_CLOSE_AI_DIALOG)

        /** payload 中的数字按字节发送；expectResponse 为空时按协议表判断 */
        fun sendProtocolCommand(commandId: Int, payload: List<Any?>, expectResponse: Boolean? = null): Boolean {
            val expect = expectResponse ?: BleProtocol.expectsResponse(commandId)
            Log.d(TAG, "发送协议指令 0x${Integer.toHexString(commandId)} payload=$payload expectResponse=$expect")
            // Each element must be a non-null Number and is cut to its low byte, so 300 is sent as
            // 0x2C; a null or a non-number throws out of this method.
            return sendPacket(commandId, ByteArray(payload.size) { (payload[it] as Number).toInt().toByte() })
        }

        private fun Boolean.toInt() = if (this) 1 else 0

        /**
         * The ints become one byte each; for example, setVolume(5) sends the payload 0x05.
         */
        private fun sendCommand(commandId: Int, vararg payload: Int): Boolean =
            sendPacket(commandId, ByteArray(payload.size) { payload[it].toByte() })

        private fun sendPacket(commandId: Int, payload: ByteArray): Boolean {
            if (otaMode) {
                Log.w(TAG, "OTA 模式中，不发送指令 0x${Integer.toHexString(commandId)}")
                return false
            }
            // The return value is whether the device manager accepted the framed packet.
            val sent = lumiDeviceManager.sendCustomPacket(BleProtocol.buildPacket(commandId, payload))
            if (!sent) Log.w(TAG, "指令 0x${Integer.toHexString(commandId)} 发送失败")
            return sent
        }

        // ==================== 标志与其它 ====================

        /** 关闭时设备的唤醒词不再上报 */
        fun setWakeup(wakeup: Boolean) {
            // Volatile because the flag is read on the thread that delivers device packets.
            wakeupEnabled = wakeup
            Log.i(TAG, "唤醒开关: $wakeup")
        }

        fun removeBond(macAddress: String): Boolean = try {
            // The !! turns a missing context or adapter into an exception, which the catch logs
            // and maps to false, just like a failure of the reflective removeBond call.
            val device = appContext?.let { adapterOf(it) }!!.getRemoteDevice(macAddress)
            device.javaClass.getMethod("removeBond").invoke(device) as Boolean
        } catch (e: Exception) {
            Log.e(TAG, "解除绑定失败: $macAddress, ${e.message}")
            false
        }

        /** OTA 期间不自动连接，也不发送自定义指令 */
        fun setOtaMode(enterOta: Boolean) {
            // Entering OTA mode does not disconnect or cancel an attempt already under way; it
            // only blocks later connect and sendPacket calls.
            otaMode = enterOta
            Log.i(TAG, "OTA 模式: $enterOta")
        }

        fun installWatchFace(filePath: String): Boolean {
            // The install runs later on the main handler; true means only that the task was
            // queued.
            mainHandler.post { InstallWatchFaceTask(filePath).run() }
            return true
        }

        fun installWatchPackage(filePath: String): Boolean {
            mainHandler.post { InstallWatchPackageTask(filePath).run() }
            return true
        }

        /**
         * Returns the live flag itself, not a copy of its value.
         */
        fun isClearingAssociations(): AtomicBoolean = clearingAssociations

        /** 音乐播放且设备已连接时每 10 秒发一次心跳 */
        fun handleMusicPlayingChanged(playing: Boolean) {
            // A repeated value is ignored. Stopping the heartbeat also covers the case where
            // playback starts while disconnected.
            if (isMusicPlaying == playing) return
            isMusicPlaying = playing
            Log.i(TAG, "音乐播放状态: $playing")
            if (playing && isConnected()) startMusicHeartbeat() else stopMusicHeartbeat()
        }

        private fun startMusicHeartbeat() {
            // Removing before posting leaves at most one queued copy of the runnable when the
            // heartbeat starts.
            mainHandler.removeCallbacks(musicHeartbeat)
            mainHandler.post(musicHeartbeat)
        }

        fun stopMusicHeartbeat() {
            mainHandler.removeCallbacks(musicHeartbeat)
        }

        /**
         * Returns null when the Bluetooth system service or its adapter is missing.
         */
        private fun adapterOf(context: Context): BluetoothAdapter? =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

        /**
         * Returns null when no device has been paired; connect treats null and empty the same way.
         */
        private fun pairedMac(context: Context): String? =
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PAIRED_MAC, null)
    }
}
