/*
 * Captures microphone PCM on a background thread and hands each read to a callback. When asked, it
 * also turns the stream into a smoothed decibel spectrum. start stops any earlier capture, sizes
 * the buffer and runs a loop that reads, copies and dispatches chunks while isRunning stays true.
 * stop clears that flag, stops the recorder it finds through recorderRef and waits for the thread.
 * The FFT path collects bytes in audioBuffer and windows the newest 2048 samples. It maps the bins
 * into a fixed decibel range and blends each result with smoothedSpectrum, so every spectrum
 * depends on earlier ones.
 */
package com.peltelin.small_websocket

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.jtransforms.fft.DoubleFFT_1D

class AudioIn(
    private val sampleRate: Int = 16_000,
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
    private val chunkMillis: Int = 100,
    private val audioSource: Int = DEFAULT_AUDIO_SOURCE
) {
    
    companion object {
        private const val TAG = "AudioIn"
        private const val DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT
        private const val FFT_SIZE = 2048 // FFT大小
        /**
         * At the default 16 kHz rate each of the 1024 bins spans 16000 / 2048 = 7.8125 Hz.
         */
        private const val FFT_BIN_COUNT = FFT_SIZE / 2 // FFT bin数量
        private const val SMOOTHING = 0.5f // 平滑系数
        private const val MIN_DECIBELS = -100.0 // 最小分贝值
        private const val MAX_DECIBELS = -30.0  // 最大分贝值
    }

    private val isRunning = AtomicBoolean(false)
    private val isStopped = AtomicBoolean(true)

    /**
     * Volatile because the capture thread writes it while stop() reads it on the caller's thread.
     */
    @Volatile
    private var recorderRef: AudioRecord? = null
    private var captureThread: Thread? = null
    
    // FFT相关
    private val fft = DoubleFFT_1D(FFT_SIZE.toLong())
    private val fftBuffer = DoubleArray(FFT_SIZE)
    /**
     * Lasts across analyses and starts at MIN_DECIBELS, so the first spectra rise from -100 dB
     * toward the signal.
     */
    private val smoothedSpectrum = FloatArray(FFT_BIN_COUNT) { MIN_DECIBELS.toFloat() }
    private val windowFunction = FloatArray(FFT_SIZE) { i ->
        // Hamming窗口函数
        (0.54 - 0.46 * cos(2.0 * PI * i / (FFT_SIZE - 1))).toFloat()
    }
    /**
     * Filled and trimmed only on the capture thread.
     */
    private val audioBuffer = mutableListOf<Byte>()
    
    /**
     * 启动基于AudioRecord的实时监听
     */
    @SuppressLint("MissingPermission")
    fun start(
        onChunk: (ByteArray) -> Unit,
        onFFTData: ((FftDataPacket) -> Unit)? = null
    ) {
        Log.i(
            TAG,
            "请求启动麦克风采集 sampleRate=$sampleRate, channelConfig=$channelConfig, audioFormat=$audioFormat, chunkMillis=$chunkMillis, audioSource=${audioSourceName(audioSource)}"
        )
        stop()
        val bytesPerSample = when (audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }

        // With the defaults: 16000 × 2 × 100 / 1000 = 3200 bytes per chunk.
        val chunkSize = (sampleRate * bytesPerSample * chunkMillis) / 1000
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // An unsupported rate, channel or format throws here on the caller's thread, before any
        // flag changes or a thread starts.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            throw IllegalStateException("Unsupported audio configuration")
        }

        // A larger device minimum wins, so a single read can hold more than chunkMillis of audio.
        val bufferSize = max(minBufferSize, chunkSize)

        isRunning.set(true)
        isStopped.set(false)

        captureThread = thread(name = "RealtimeAudioCapture") {
            var recorder: AudioRecord? = null
            try {
                recorder = AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize)
                recorderRef = recorder

                // A failed construction throws into the catch below, which logs it because
                // isRunning is still true; finally then releases the recorder.
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord 初始化失败 state=${recorder.state} bufferSize=$bufferSize")
                    throw IllegalStateException("AudioRecord initialization failed")
                }

                recorder.startRecording()
                Log.i(
                    TAG,
                    "麦克风采集已启动 - source=${audioSourceName(audioSource)}, sampleRate=$sampleRate, bufferSize=$bufferSize, recordingState=${recorder.recordingState}"
                )
                val buffer = ByteArray(bufferSize)
                while (isRunning.get()) {
                    val read = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    if (read > 0) {
                        // Copied so the callback can keep the bytes while buffer is reused by the
                        // next read.
                        val chunk = buffer.copyOf(read)
                        // Callback failures are logged and swallowed, so one failing consumer does
                        // not end capture.
                        runCatching { onChunk(chunk) }
                            .onFailure { throwable ->
                                Log.e(TAG, "分发音频数据失败: ${throwable.message}", throwable)
                            }

                        if (onFFTData != null) {
                            runCatching {
                                // 将新数据添加到缓冲区
                                chunk.forEach { byte -> audioBuffer.add(byte) }
                                
                                // 当缓冲区有足够数据时进行FFT分析
                                if (audioBuffer.size >= FFT_SIZE * 2) { // 16位PCM，所以是FFT_SIZE * 2字节
                                    // Example with 3200-byte reads: 3200 bytes is too few, 6400
                                    // triggers an analysis of the newest 2048 samples, trimming
                                    // leaves 2048 bytes, and the next read brings 5248, which
                                    // triggers the next analysis.
                                    val fftData = performFFTAnalysis(audioBuffer.toByteArray())
                                    onFFTData(fftData)
                                    
                                    // 保持缓冲区大小适中，避免内存泄漏
                                    if (audioBuffer.size > FFT_SIZE) {
                                        // Keeps the newest FFT_SIZE bytes, which is 1024 samples
                                        // or half a window, so the next analysis needs at least
                                        // 2048 more bytes.
                                        val lastN = audioBuffer.takeLast(FFT_SIZE)
                                        audioBuffer.clear()
                                        audioBuffer.addAll(lastN)
                                    }
                                }
                            }.onFailure { throwable ->
                                Log.e(TAG, "FFT分析失败: ${throwable.message}", throwable)
                            }
                        }
                    } else {
                        Log.w(TAG, "读到异常数据 read=$read")
                        // A zero or negative read ends capture through the catch below.
                        throw IllegalStateException("AudioRecord.read returned $read")
                    }
                }
                recorder.stop()
                Log.i(TAG, "麦克风采集已停止")
            } catch (throwable: Throwable) {
                // Once stop() has cleared isRunning, exceptions are treated as teardown and are
                // not logged as errors.
                if (isRunning.get()) {
                    Log.e(TAG, "麦克风采集出现异常: ${throwable.message}", throwable)
                }
            } finally {
                recorderRef = null
                runCatching { recorder?.release() }
                isStopped.set(true)
            }
        }
    }

    fun stop() {
        Log.i(TAG, "收到停止麦克风采集请求")
        isRunning.set(false)
        recorderRef?.let { recorder ->
            runCatching { recorder.stop() }
                .onFailure { throwable ->
                    Log.w(TAG, "提前停止麦克风失败: ${throwable.message}")
                }
        }
        // Waits at most one second; the thread may still be finishing when captureThread is
        // cleared.
        captureThread?.join(1000)
        captureThread = null
    }

    private fun audioSourceName(source: Int): String {
        return when (source) {
            MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
            MediaRecorder.AudioSource.MIC -> "MIC"
            MediaRecorder.AudioSource.VOICE_UPLINK -> "VOICE_UPLINK"
            MediaRecorder.AudioSource.VOICE_DOWNLINK -> "VOICE_DOWNLINK"
            MediaRecorder.AudioSource.VOICE_CALL -> "VOICE_CALL"
            MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
            MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
            MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
            MediaRecorder.AudioSource.REMOTE_SUBMIX -> "REMOTE_SUBMIX"
            MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
            MediaRecorder.AudioSource.VOICE_PERFORMANCE -> "VOICE_PERFORMANCE"
            else -> "UNKNOWN($source)"
        }
    }
    
    /**
     * 执行FFT分析并返回FftDataPacket
     */
    private fun performFFTAnalysis(pcmData: ByteArray): FftDataPacket {
        // An empty input gives a flat spectrum at MIN_DECIBELS and leaves smoothedSpectrum
        // untouched.
        if (pcmData.isEmpty()) {
            // 返回默认的静音频谱数据
            val frequencies = FloatArray(FFT_BIN_COUNT) { MIN_DECIBELS.toFloat() }
            return FftDataPacket(frequencies, sampleRate, FFT_SIZE)
        }
        
        val samplesCount = pcmData.size / 2 // 16位PCM样本数
        // The capture loop only calls with at least FFT_SIZE * 2 bytes, so this branch, which
        // repeats the last smoothed spectrum, is not reached from there.
        if (samplesCount < FFT_SIZE) {
            // 如果样本不足FFT大小，返回之前的平滑值或默认值
            return FftDataPacket(smoothedSpectrum.copyOf(), sampleRate, FFT_SIZE)
        }
        
        // 取最新的FFT_SIZE个样本
        val startIndex = max(0, samplesCount - FFT_SIZE) * 2
        fftBuffer.fill(0.0)
        
        // 转换PCM数据并应用窗口函数
        for (i in 0 until FFT_SIZE) {
            val byteIndex = startIndex + i * 2
            if (byteIndex + 1 < pcmData.size) {
                // 16位PCM转换为归一化浮点数（范围 -1.0 到 1.0）
                val sample = ((pcmData[byteIndex].toInt() and 0xFF) or 
                             ((pcmData[byteIndex + 1].toInt() and 0xFF) shl 8)).toShort().toDouble() / 32768.0
                fftBuffer[i] = sample * windowFunction[i]
            }
        }
        
        // 执行FFT
        fft.realForward(fftBuffer)
        
        // 转换为频谱数据
        val rawMagnitudes = DoubleArray(FFT_BIN_COUNT)
        var globalMaxDb = Double.NEGATIVE_INFINITY
        var globalMinDb = Double.POSITIVE_INFINITY
        
        for (i in 0 until FFT_BIN_COUNT) {
            val real = if (i == 0) fftBuffer[0] else fftBuffer[i * 2]
            val imaginary = if (i == 0) 0.0 else if (i * 2 + 1 < fftBuffer.size) fftBuffer[i * 2 + 1] else 0.0
            
            // 1. 计算幅度（除以 bin 数量）
            val magnitude = sqrt(real * real + imaginary * imaginary) / FFT_BIN_COUNT
            
            // 2. 转换为分贝（20 * log10(magnitude)）
            val db = if (magnitude > 1e-12) {
                // A full-scale sine centred on a bin peaks near 0.54 × 2048 / 2 ≈ 553 after the
                // Hamming window, so its magnitude is about 0.54, or about −5.4 dB.
                20.0 * log10(magnitude)
            } else {
                MIN_DECIBELS
            }
            
            rawMagnitudes[i] = db
            globalMaxDb = max(globalMaxDb, db)
            globalMinDb = min(globalMinDb, db)
        }
        
        // 3. 映射分贝范围并应用平滑化（smoothingTimeConstant * previous + (1 - smoothingTimeConstant) * new）
        val dbOffset = if (globalMaxDb > MAX_DECIBELS) globalMaxDb - MAX_DECIBELS else 0.0
        val dbSpread = globalMaxDb - globalMinDb
        val frequencies = FloatArray(FFT_BIN_COUNT)
        
        // Example: bins from −90 to −5.4 dB spread 84.6, so all drop by 24.6 and −90 becomes
        // −114.6, clamped to −100. Bins from −50 to −40 spread under 20 and are stretched instead:
        // −45 maps to −100 + 0.5 × 70 = −65.
        for (i in 0 until FFT_BIN_COUNT) {
            // 映射到FloatFrequencyData格式（通常为负分贝值）
            // 根据分贝范围确定动态范围，然后拉伸数据
            val mappedDb = if (dbSpread < 20.0) {
                // 动态范围太小，直接映射到最小最大值区间
                val normalizedValue = if (dbSpread > 1e-6) {
                    (rawMagnitudes[i] - globalMinDb) / dbSpread
                } else {
                    // A flat spectrum with no spread maps every bin to MIN_DECIBELS.
                    0.0
                }
                // 映射到 MIN_DECIBELS 到 MAX_DECIBELS
                MIN_DECIBELS + normalizedValue * (MAX_DECIBELS - MIN_DECIBELS)
            } else {
                // 动态范围足够大，整体平移使峰值不超过 MAX_DECIBELS
                rawMagnitudes[i] - dbOffset
            }
            
            val clampedDb = mappedDb.coerceIn(MIN_DECIBELS, MAX_DECIBELS)
            
            // 应用指数平滑
            smoothedSpectrum[i] = SMOOTHING * smoothedSpectrum[i] + (1 - SMOOTHING) * clampedDb.toFloat()
            // With SMOOTHING at 0.5 each value is the mean of the old value and the new one:
            // starting from −100, a bin at −30 shows −65, then −47.5.
            frequencies[i] = smoothedSpectrum[i]
        }
        
        // frequencies is a fresh array, so the packet stays the same when smoothedSpectrum changes
        // later.
        return FftDataPacket(frequencies, sampleRate, FFT_SIZE)
    }
}
