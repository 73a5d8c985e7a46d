package com.peltelin.agent_service

import android.content.Context
import android.util.Log
import com.peltelin.ble_service.AudioFrameInfo
import com.peltelin.ble_service.BleService

/**
 * BleAudioIn
 *
 * Android 平台专属的 BLE 音频输入管理器。
 *
 * 封装 [BleService]，负责：
 * - 连接状态通知
 * - 音频数据接收
 * - 唤醒信号通知
 * - 设备信息上报
 * - 扫描结果上报
 * - 状态检查（连接状态）
 *
 * ## 使用示例
 *
 * ```kotlin
 * // 1. 创建输入管理器
 * val bleAudioIn = BleAudioIn(
 *     context = context,
 *     onAudio = { data, frameInfo ->
 *         // 处理音频数据
 *     },
 *     onWakeup = {
 *         // 处理唤醒信号
 *     },
 *     connectionStateListener = { state ->
 *         // 处理连接状态变化
 *     },
 *     onDeviceInfo = { infoType, data ->
 *         // 处理设备信息
 *     }
 * )
 *
 * // 2. 初始化 BLE
 * val initialized = bleAudioIn.initialize()
 * if (!initialized) {
 *     return
 * }
 *
 * // 3. 检查连接状态
 * if (bleAudioIn.isConnected()) {
 *     // ...
 * }
 *
 * // 4. 释放资源
 * bleAudioIn.dispose()
 * ```
 */
class BleAudioIn(
    private val context: Context,
    private val onAudio: (data: ByteArray, frameInfo: AudioFrameInfo) -> Unit,
    private val onWakeup: () -> Unit,
    private val connectionStateListener: (state: Int) -> Unit,
    private val onDeviceInfo: (infoType: Int, infoData: Map<String, Any?>) -> Unit,
    private val onScanResult: ((devices: List<Map<String, Any?>>) -> Unit)? = null,
) : BleService.Callback {

    private var isInitialized = false

    companion object {
        private const val TAG = "BleAudioIn"
    }

    /**
     * 初始化 BLE 服务
     *
     * 初始化 BleService 并注册回调接收器。
     *
     * **参数**：无
     *
     * **返回值**：
     * - [Boolean] - true 表示初始化成功，false 表示失败
     *
     * **日志输出**：
     * - [BleAudioIn] 开始初始化
     * - BleService.initialize() 失败
     * - BleService.addCallback() 返回值
     * - 初始化完成
     */
    fun initialize(): Boolean {
        // Repeated calls after success return true without touching BleService again, so the
        // callback is never registered twice while this flag holds.
        if (isInitialized) return true

        Log.d(TAG, "BleAudioIn 开始初始化...")

        // 初始化 BleService
        val initResult = BleService.initialize(context)
        // On failure the flag stays false and no callback is registered, so a later call retries
        // the whole sequence.
        if (!initResult) {
            Log.e(TAG, "BleService.initialize() 返回 false，BLE 音频初始化失败")
            return false
        }

        // 注册回调
        val callbackAdded = BleService.addCallback(this)
        // The result of addCallback is only logged; initialization still counts as successful even
        // when it reports false.
        Log.d(TAG, "BleService.addCallback() 返回 $callbackAdded")

        // Set only after BleService initialized and the callback was offered, so
        // isConnected-independent callers can rely on it.
        isInitialized = true
        Log.i(TAG, "BLE 音频输入初始化完成，回调已注册")

        return true
    }


    /**
     * 检查 BLE 设备是否已连接
     *
     * **参数**：无
     *
     * **返回值**：
     * - [Boolean] - true 表示已连接，false 表示未连接
     */
    fun isConnected(): Boolean = BleService.isConnected()

    /**
     * 释放所有资源
     *
     * 解除回调绑定并标记未初始化。
     *
     * **参数**：无
     *
     * **返回值**：无
     */
    fun dispose() {
        // After dispose, initialize can run again and will re-register this same instance.
        BleService.removeCallback(this)
        isInitialized = false
    }

    // ── BleService.Callback 接口回调 ─────────────────────

    /**
     * 接收到设备扫描结果
     *
     * [BleService.Callback] 接口实现方法。扫描结果直接传递给 [onScanResult]（若已设置）。
     *
     * **参数**：
     * @param devices [List<Map<String, Any?>>] - 当前扫描到的设备列表
     *
     * **返回值**：无
     */
    override fun onScanResult(devices: List<Map<String, Any?>>) {
        // When no scan listener was given, scan results are silently dropped.
        onScanResult?.invoke(devices)
    }

    /**
     * BLE 连接状态变化回调
     *
     * [BleService.Callback] 接口实现方法。当 BLE 连接状态发生变化时触发。
     *
     * @param state [Int] - 连接状态码
     *
     * **返回值**：无
     */
    override fun onConnectionStateChanged(state: Int) {
        connectionStateListener(state)
    }

    /**
     * 接收到音频数据
     *
     * [BleService.Callback] 接口实现方法。BLE 设备发送的音频数据通过本回调到达。
     *
     * @param data [ByteArray] - 音频字节数据
     * @param info [AudioFrameInfo] - 音频帧元数据
     *
     * **返回值**：无
     *
     * **处理流程**：
     * 1. 忽略空数据
     * 2. 将音频数据和元数据传递给 [onAudio] 回调处理
     */
    override fun onAudioDataReceived(data: ByteArray, info: AudioFrameInfo) {
        // Empty frames are dropped here, so onAudio always receives at least one byte.
        if (data.isNotEmpty()) {
            onAudio(data, info)
        }
    }

    /**
     * 接收到设备唤醒信号
     *
     * [BleService.Callback] 接口实现方法。
     *
     * **参数**：无
     *
     * **返回值**：无
     *
     * **处理流程**：
     * 1. 直接通知上层唤醒事件
     */
    override fun onWakeupSignalReceived() {
        onWakeup()
    }

    /**
     * 接收到设备信息
     *
     * [BleService.Callback] 接口实现方法。
     *
     * @param infoType [Int] - 信息类型标识符
     * @param infoData [Map<String, Any?>] - 该信息类型的具体数据
     *
     * **返回值**：无
     *
     * **处理流程**：
     * 1. 将信息类型和数据直接传递给 [onDeviceInfo] 回调
     */
    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any?>) {
        onDeviceInfo(infoType, infoData)
    }
}
