/*
 * Records microphone PCM with AudioRecord on its own thread and cuts it into fixed 10 ms frames
 * for onFrame. start sets isRunning, takes a partial wake lock, sizes the frames and spawns the
 * thread; the thread builds, drives and releases the recorder. stop clears isRunning, stops the
 * recorder through recorderRef so a blocked read returns, waits up to one second for the thread,
 * and then releases the wake lock. isRunning is the flag both threads watch, and the thread's
 * finally clears it so start can run again.
 */
package com.peltelin.webrtc

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * 基于 [AudioRecord] 的系统麦克风采集器：固定 10ms 帧切片、单线程读取 + 投递。
 *
 * @param context Android 上下文（用于 [android.os.PowerManager] WakeLock）
 * @param sampleRate 采样率
 * @param channels 声道数（1=mono，其他=stereo）
 * @param frameDurationMs 帧时长（毫秒）；当前帧切分固定为 10ms
 * @param audioSource MediaRecorder.AudioSource，默认 7（VOICE_COMMUNICATION）
 * @param onFrame 帧回调，参数为 PCM 16-bit 字节数组（帧长 = (sampleRate / 100) * channels * 2）
 * @param onError 错误回调
 */
class SystemMicCapturer(
    private val context: Context,
    private val sampleRate: Int,
    private val channels: Int,
    private val frameDurationMs: Int = 10,
    private val audioSource: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION, // 默认语音通信源
    private val onFrame: (ByteArray) -> Unit,
    private val onError: (Throwable) -> Unit = {}
) {
    companion object {
        private const val TAG = "SystemMicCapturer"
    }

    private val isRunning = AtomicBoolean(false)
    // The flag is read once per read batch, so a change takes effect from the next batch.
    private val isMuted = AtomicBoolean(false)

    @Volatile
    private var recorderRef: AudioRecord? = null
    private var captureThread: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * 互斥启动保护：
     * - 防止重复调用 start()
     * - 线程安全：getAndSet 保证原子性
     */
    fun start() {
        // getAndSet returns the previous value, so only the first of two racing callers gets past
        // this point.
        if (isRunning.getAndSet(true)) {
            Log.d(TAG, "start() ignored: capturer already running")
            return
        }

        // 获取 WakeLock，后台录音时保持 CPU 运行
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Lumi:SystemMicCapturer"
            ).apply {
                // 不使用引用计数，手动管理
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "WakeLock acquired for background recording")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to acquire WakeLock: ${e.message}")
            // 不阻断录音启动，但记录警告
        }

        // For example, 48000 Hz stereo gives 480 * 2 = 960 samples, or 1920 bytes. Integer
        // division truncates, so 22050 Hz gives 220 samples per channel, slightly under 10 ms.
        val samplesPerFrame = (sampleRate / 100) * channels // 每 10ms 的样本数
        val bytesPerFrame = samplesPerFrame * 2 // s16le
        // Only a count of exactly 1 selects mono. Any other value selects stereo.
        val channelConfig = if (channels == 1) {
            AudioFormat.CHANNEL_IN_MONO
        } else {
            AudioFormat.CHANNEL_IN_STEREO
        }

        // 计算最小缓冲区大小
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            channelConfig,
            AudioFormat.ENCODING_PCM_16BIT
        )

        // A failed getMinBufferSize returns one of these error codes instead of a size.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // The flag is cleared and the wake lock released before the error callback, so start()
            // may be called again.
            isRunning.set(false)
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            onError(IllegalStateException("Unsupported AudioRecord configuration"))
            return
        }

        // 缓冲区取最小缓冲区与每帧样本数 8 倍中的较大者
        val recordBufferSize = max(minBufferSize, samplesPerFrame * 8)

        // The recorder is built on this thread, so errors from its constructor also end in the
        // catch below and reach onError.
        captureThread = thread(name = "SystemMicCapturer", start = true) {
            var localRecorder: AudioRecord? = null
            try {
                localRecorder = AudioRecord(
                    audioSource, // 默认 VOICE_COMMUNICATION
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    recordBufferSize
                )

                // The recorder is published before startRecording, so stop may call stop() on it
                // before recording has begun. stop wraps that call in runCatching.
                recorderRef = localRecorder

                if (localRecorder.state != AudioRecord.STATE_INITIALIZED) {
                    throw IllegalStateException(
                        "AudioRecord initialization failed, state=${localRecorder.state}"
                    )
                }

                val recordBuffer = ByteArray(recordBufferSize)
                // Holds the bytes after the last whole frame of the previous read, so frames stay
                // contiguous across reads.
                var carryOver = ByteArray(0)

                localRecorder.startRecording()
                Log.i(
                    TAG,
                    "System mic capture started (sampleRate=$sampleRate, channels=$channels, " +
                        "frameBytes=$bytesPerFrame)"
                )

                while (isRunning.get()) {
                    // READ_BLOCKING waits until the buffer is full, or until the recorder is
                    // stopped or fails.
                    val readBytes = localRecorder.read(recordBuffer, 0, recordBufferSize, AudioRecord.READ_BLOCKING)

                    // A zero or negative result is a clean exit when stop caused it. Otherwise it
                    // is turned into an error for the catch.
                    if (readBytes <= 0) {
                        if (!isRunning.get()) {
                            break
                        }
                        throw IllegalStateException("AudioRecord.read returned $readBytes")
                    }

                    // For example, 100 carried bytes plus 1280 read bytes give 1380. With 320-byte
                    // frames, four frames (1280 bytes) are sent and 100 bytes carry over.
                    var combined = ByteArray(carryOver.size + readBytes)
                    if (carryOver.isNotEmpty()) {
                        System.arraycopy(carryOver, 0, combined, 0, carryOver.size)
                    }
                    System.arraycopy(recordBuffer, 0, combined, carryOver.size, readBytes)

                    // When muted, reading continues and zero-filled frames of the same size are
                    // sent, so frame timing does not change.
                    val muted = isMuted.get()
                    var offset = 0
                    while (offset + bytesPerFrame <= combined.size) {
                        val frame = if (muted) {
                            ByteArray(bytesPerFrame)
                        } else {
                            ByteArray(bytesPerFrame).also { out ->
                                System.arraycopy(combined, offset, out, 0, bytesPerFrame)
                            }
                        }
                        // An exception from the callback is logged and dropped, and slicing
                        // continues with the next frame.
                        runCatching { onFrame(frame) }.onFailure { error ->
                            Log.w(TAG, "Dispatch frame failed: ${error.message}", error)
                        }
                        offset += bytesPerFrame
                    }
                    carryOver = if (offset < combined.size) {
                        ByteArray(combined.size - offset).also { leftover ->
                            System.arraycopy(combined, offset, leftover, 0, leftover.size)
                        }
                    } else {
                        ByteArray(0)
                    }
                }

                // Only a normal loop exit reaches this line. Error paths leave recorder cleanup to
                // finally.
                localRecorder.stop()
            } catch (error: Throwable) {
                // Errors raised after stop has cleared the flag are not reported, for example a
                // read that fails because stop stopped the recorder.
                if (isRunning.get()) {
                    Log.e(TAG, "System mic capture failed: ${error.message}", error)
                    onError(error)
                }
            } finally {
                // This runs on every exit. It releases the recorder and clears isRunning, but
                // leaves the wake lock for stop to release.
                recorderRef = null
                runCatching { localRecorder?.release() }
                isRunning.set(false)
                Log.i(TAG, "System mic capture stopped")
            }
        }
    }

    /**
     * 停止逻辑：
     * 1. set running=false → 采集循环在下一次检查时退出
     * 2. recorder.stop() → 让阻塞中的 read() 返回
     * 3. join(1000) → 最多等待 1 秒让采集线程退出
     * 4. 释放 WakeLock；AudioRecord 由采集线程自行释放
     */
    fun stop() {
        if (!isRunning.get()) {
            // A capture thread that ended by itself still leaves its wake lock to release here.
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
            return
        }

        Log.d(TAG, "Stopping system mic capturer")

        // Step 1: 标记停止
        isRunning.set(false)

        // Step 2: stop() 让阻塞中的 read() 返回
        recorderRef?.let { recorder ->
            runCatching { recorder.stop() }.onFailure { error ->
                Log.w(TAG, "AudioRecord stop failed: ${error.message}")
            }
        }

        // Step 3: 最多等待 1 秒让采集线程退出
        captureThread?.join(1_000)
        // The field is cleared even if the join timed out. A thread still running then finishes by
        // itself and releases its recorder in finally.
        captureThread = null

        // Step 4: 释放 WakeLock
        wakeLock?.let { wl ->
            if (wl.isHeld) {
                wl.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null

        // Step 5: 清除 AudioRecord 引用
        recorderRef = null
    }

    /**
     * 是否静音（静音时仍持续 read，但回调全零帧）。
     */
    fun setMuted(muted: Boolean) {
        // Takes effect at the next read batch. Frames already being sliced from the current batch
        // keep the old setting.
        isMuted.set(muted)
    }
}
