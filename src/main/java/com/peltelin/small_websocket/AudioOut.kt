/*
 * Plays PCM chunks through an Android AudioTrack on its own worker thread and reports a loudness
 * level and a smoothed spectrum for each chunk. write() adds chunks to a queue guarded by a shared
 * lock and starts the worker if none is alive. The worker takes chunks in order, computes the RMS
 * level and, once enough bytes have built up, a 2048-point FFT. It then invokes the callbacks and
 * writes the bytes to the track. stop() posts a null marker so the worker exits and releases the
 * track, and write() does nothing until prepare() runs again; interrupt() only drops pending data.
 */
package com.peltelin.small_websocket

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.LinkedList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import org.jtransforms.fft.DoubleFFT_1D

/**
 * Construction only stores settings; no thread or AudioTrack exists until prepare() or the first
 * write().
 */
class AudioOut(
    private val sampleRate: Int = 16000,
    // 声道掩码，例如 CHANNEL_OUT_MONO
    private val channelConfig: Int = AudioFormat.CHANNEL_OUT_MONO,
    // 控制样本格式：PCM_16BIT、PCM_8BIT、PCM_FLOAT
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
    // 音频电平更新回调（0.0-1.0）
    private val onAudioLevelUpdate: ((Float) -> Unit)? = null,
    // FFT分析数据回调
    private var onFFTDataUpdate: ((FftDataPacket) -> Unit)? = null
) {

    private var worker: Thread? = null
    /**
     * Chunks shared between write() callers and the worker, guarded by lock; elements are nullable
     * so that null can act as the end marker posted by stop().
     */
    private val queue = LinkedList<ByteArray?>()
    /**
     * Monitor for queue: the worker waits on it while the queue is empty, and write(), stop() and
     * interrupt() notify it after changing the queue.
     */
    private val lock = Object()
    /**
     * Set by stop() and reset by prepare(); volatile because write() reads it on caller threads.
     */
    @Volatile private var stopped = false
    
    // FFT分析相关
    private val fft = DoubleFFT_1D(FFT_SIZE.toLong())
    /**
     * Reused array for each in-place FFT; it is touched only from the worker thread.
     */
    private val fftBuffer = DoubleArray(FFT_SIZE)
    /**
     * Last smoothed dB per bin, carried from one FFT to the next; starting at MIN_DECIBELS makes
     * the first frames rise gradually from the floor.
     */
    private val smoothedSpectrum = FloatArray(FFT_BIN_COUNT) { MIN_DECIBELS.toFloat() }
    /**
     * Hamming coefficients computed once: 0.08 at both ends and near 1.0 in the middle.
     */
    private val windowFunction = FloatArray(FFT_SIZE) { i -> 
        // Hamming窗函数
        (0.54 - 0.46 * cos(2.0 * PI * i / (FFT_SIZE - 1))).toFloat()
    }
    /**
     * Raw bytes gathered across chunks until an FFT window is full; synchronized on itself because
     * stop() and interrupt() clear it from other threads.
     */
    private val audioBuffer = mutableListOf<Byte>()

    // 快速构造：直接传入音频电平回调
    constructor(
        sampleRate: Int,
        onAudioLevel: (Float) -> Unit
    ) : this(sampleRate, onAudioLevelUpdate = onAudioLevel)

    /**
     * Returns at once; the AudioTrack is built on the new thread, which drains queue until it
     * meets the null marker or an error.
     */
    fun prepare() {
        // Idempotent while a worker runs; a worker that has ended (stop(), a failed start or an
        // error while playing) no longer counts, so a later write() starts a new one.
        if (worker?.isAlive == true) return
        stopped = false
        worker = thread(name = "AudioOut") {
            val bytesPerSample = when (audioFormat) {
                AudioFormat.ENCODING_PCM_16BIT -> 2
                AudioFormat.ENCODING_PCM_8BIT -> 1
                AudioFormat.ENCODING_PCM_FLOAT -> 4
                else -> 2
            }

            val targetBufferSize = bytesPerSample * sampleRate * OUTPUT_BUFFER_MS / 1000

            // 计算缓冲区大小（字节）
            val minBufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                audioFormat
            )
            val bufferSize = max(minBufferSize, targetBufferSize)

            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()

            val format = AudioFormat.Builder()
                .setEncoding(audioFormat)
                .setSampleRate(sampleRate)
                .setChannelMask(channelConfig)
                .build()

            val track = AudioTrack(
                attributes,
                format,
                bufferSize,
                AudioTrack.MODE_STREAM,
                android.media.AudioManager.AUDIO_SESSION_ID_GENERATE
            )

            // On failure the worker ends; queued data waits for the worker the next write()
            // starts.
            val playStartError = runCatching { track.play() }.exceptionOrNull()
            if (playStartError != null) {
                Log.e(TAG, "启动AudioTrack失败: ${playStartError.message}", playStartError)
                track.release()
                return@thread
            }
            
            // 设置音量，失败时只记录警告
            runCatching { 
                track.setVolume(1.0f) // 范围 0.0-1.0
            }.onFailure { e ->
                Log.w(TAG, "设置音量失败: ${e.message}")
            }

            try {
                while (true) {
                    // The while re-checks after each wake-up, so a notify from interrupt() on an
                    // empty queue sends the worker back to waiting.
                    val data = synchronized(lock) {
                        while (queue.isEmpty()) {
                            lock.wait()
                        }
                        queue.removeFirst()
                    }

                    // null 表示停止信号
                    if (data == null) {
                        Log.i(TAG, "收到停止信号，结束音频播放线程")
                        break
                    }

                    if (data.isEmpty()) {
                        continue
                    }

                    // 计算音频电平（在播放前计算）
                    val audioLevel = calculateAudioLevel(data)
                    
                    // 处理缓冲区和FFT分析
                    val fftPacket = processAndAnalyze(data)
                    
                    // 更新音频电平
                    onAudioLevelUpdate?.invoke(audioLevel)
                    
                    // 更新FFT数据
                    if (fftPacket != null) {
                        // Callbacks run on the worker thread; a slow callback delays playback and
                        // an exception from one ends this worker (the next write() starts another).
                        onFFTDataUpdate?.invoke(fftPacket)
                    }

                    // Both callbacks have already fired for this chunk before any of it reaches
                    // the track.
                    var offset = 0
                    // A write may accept fewer bytes than offered, so offset advances until the
                    // whole chunk is in.
                    while (offset < data.size) {
                        val written = track.write(
                            data,
                            offset,
                            data.size - offset,
                            AudioTrack.WRITE_BLOCKING
                        )

                        // Zero or a negative error code would leave offset stuck; throwing sends
                        // control through the finally, which releases the track and ends this
                        // worker.
                        if (written <= 0) {
                            throw IllegalStateException("AudioTrack.write 返回 $written")
                        }

                        offset += written
                    }
                }
            } catch (throwable: Throwable) {
                Log.e(TAG, "播放线程异常: ${throwable.message}", throwable)
            } finally {
                // runCatching lets release() run even if stop() or flush() throws.
                runCatching { 
                    track.stop()
                    track.flush()
                }.onFailure { e ->
                    Log.w(TAG, "停止或清空AudioTrack失败: ${e.message}")
                }
                track.release()
                Log.i(TAG, "AudioTrack资源已释放")
            }
        }
    }

    /**
     * Returns without effect after stop() until prepare() runs, and ignores empty arrays. The
     * array is queued by reference, so the caller must not change it afterwards.
     */
    fun write(pcm: ByteArray) {
        if (stopped) return
        if (pcm.isEmpty()) return

        // Unsynchronised check; concurrent first writes could race, though prepare() itself
        // returns early while a worker runs.
        if (worker?.isAlive != true) {
            prepare()
        }

        synchronized(lock) {
            queue.add(pcm)
            lock.notifyAll()
        }
    }

    fun stop() {
        // Set first so that write() calls arriving during shutdown are ignored rather than queued
        // behind the marker.
        stopped = true
        val thread = worker
        synchronized(lock) {
            queue.clear()
            if (thread != null) {
                queue.add(null)
            }
            lock.notifyAll()
        }
        // The wait is bounded; if the worker is still in a blocking write after 2 s, stop()
        // returns anyway.
        thread?.join(2000)
        worker = null
        // This second clear removes whatever is left after the wait, including a marker the worker
        // has not taken.
        synchronized(lock) {
            queue.clear()
        }
        synchronized(audioBuffer) {
            audioBuffer.clear()
        }
    }

    /**
     * Ends no thread: a chunk already being written still plays, and later write() calls keep
     * working.
     */
    fun interrupt() {
        synchronized(lock) {
            queue.clear()
            lock.notifyAll()
        }
        synchronized(audioBuffer) {
            audioBuffer.clear()
        }
    }
    
    fun setFFTCallback(callback: ((FftDataPacket) -> Unit)?) {
        onFFTDataUpdate = callback
    }

    
    /**
     * RMS of little-endian signed 16-bit samples divided by 32768. For example, if every sample is
     * 16384, the result is 0.5. A trailing odd byte is ignored.
     */
    private fun calculateAudioLevel(pcmData: ByteArray): Float {
        if (pcmData.isEmpty()) return 0f
        
        var sum = 0.0
        val sampleCount = pcmData.size / 2 // 假设16位PCM
        
        if (sampleCount == 0) return 0f
        
        // 计算 RMS（均方根）
        for (i in 0 until sampleCount) {
            val byteIndex = i * 2
            // Low byte first: 0x00, 0x80 forms 0x8000, which toShort() turns into -32768.
            val sample = (pcmData[byteIndex].toInt() and 0xFF) or
                         ((pcmData[byteIndex + 1].toInt() and 0xFF) shl 8)
            val signedSample = sample.toShort().toDouble()
            sum += signedSample * signedSample
        }
        
        val rms = sqrt(sum / sampleCount)
        // 归一化到0-1范围（16位PCM的最大值是32768）
        val normalizedLevel = (rms / 32768.0).toFloat()
        
        // 使用线性映射，限制到0-1范围
        return normalizedLevel.coerceIn(0f, 1f)
    }
    
    /**
     * Returns null, so no FFT callback fires, until at least FFT_SIZE * 2 bytes (2048 samples) are
     * held.
     */
    private fun processAndAnalyze(chunk: ByteArray): FftDataPacket? {
        val fftInput: ByteArray
        synchronized(audioBuffer) {
            // 将新数据添加到缓冲区
            chunk.forEach { audioBuffer.add(it) }
            
            // 如果缓冲区还不够FFT分析，返回null
            if (audioBuffer.size < FFT_SIZE * 2) {
                return null
            }
            
            fftInput = audioBuffer.toByteArray()
            
            // 生成FFT数据后，只保留缓冲区末尾的 FFT_SIZE 字节
            val removeSize = (audioBuffer.size - FFT_SIZE).coerceAtLeast(0)
            if (removeSize > 0) {
                val remaining = audioBuffer.subList(removeSize, audioBuffer.size).toList()
                audioBuffer.clear()
                audioBuffer.addAll(remaining)
            } else {
                audioBuffer.clear()
            }
        }
        
        return performFFTAnalysis(fftInput)
    }
    
    /**
     * Bin k sits near k * sampleRate / 2048 Hz, about 7.8 Hz per bin at 16000 Hz.
     */
    private fun performFFTAnalysis(pcmData: ByteArray): FftDataPacket {
        if (pcmData.isEmpty()) {
            return FftDataPacket(
                data = FloatArray(FFT_BIN_COUNT) { MIN_DECIBELS.toFloat() },
                sampleRate = sampleRate,
                fftSize = FFT_SIZE
            )
        }
        
        // 转换PCM数据到浮点数组，并应用窗口函数
        val sampleCount = pcmData.size / 2
        // Returns a copy, so a packet never shares smoothedSpectrum.
        if (sampleCount < FFT_SIZE) {
            // 数据不够，返回上次的频谱数据
            return FftDataPacket(
                data = smoothedSpectrum.copyOf(),
                sampleRate = sampleRate,
                fftSize = FFT_SIZE
            )
        }
        
        // 取最新的FFT_SIZE个样本（从缓冲区末尾开始）
        val startIdx = maxOf(0, sampleCount - FFT_SIZE) * 2 // 字节偏移
        
        // 清零并重新填充FFT缓冲区
        fftBuffer.fill(0.0)
        
        // Reads the newest samples: a 5000-byte input holds 2500 samples, so reading starts at
        // sample 452, which is byte 904.
        for (i in 0 until FFT_SIZE) {
            val sampleIdx = startIdx + i * 2
            if (sampleIdx + 1 < pcmData.size) {
                // 读取16-bit PCM样本并归一化到 [-1, 1]
                val sample = ((pcmData[sampleIdx].toInt() and 0xFF) or
                             ((pcmData[sampleIdx + 1].toInt() and 0xFF) shl 8)).toShort()
                val normalized = sample.toDouble() / 32768.0
                
                // 应用窗口函数
                fftBuffer[i] = normalized * windowFunction[i]
            }
        }
        
        // 执行FFT
        fft.realForward(fftBuffer)
        
        // 计算幅度谱
        val magnitudes = DoubleArray(FFT_BIN_COUNT)
        var globalMin = Double.POSITIVE_INFINITY
        var globalMax = Double.NEGATIVE_INFINITY
        
        for (i in 0 until FFT_BIN_COUNT) {
            // 计算复数的模
            val real: Double
            val imag: Double
            
            // realForward stores the real DC term at index 0 and the real Nyquist term at index 1;
            // bin k then has its real part at 2k and its imaginary part at 2k+1, so bin 0 has no
            // imaginary part.
            if (i == 0) {
                real = fftBuffer[0]
                imag = 0.0
            } else {
                val idx = 2 * i
                real = fftBuffer[idx]
                imag = if (idx + 1 < fftBuffer.size) fftBuffer[idx + 1] else 0.0
            }
            
            // 计算幅度并按频率bin数归一化
            val magnitude = sqrt(real * real + imag * imag) / FFT_BIN_COUNT
            
            // 转换为 dB
            magnitudes[i] = if (magnitude > 1e-12) {
                20.0 * kotlin.math.log10(magnitude)
            } else {
                // Magnitudes at or below 1e-12 skip log10 and go straight to the floor.
                MIN_DECIBELS
            }
            
            // 更新全局min/max用于自适应
            if (magnitudes[i] > globalMax) globalMax = magnitudes[i]
            if (magnitudes[i] < globalMin) globalMin = magnitudes[i]
        }
        
        // 自适应动态范围：根据实际信号范围调整
        val actualRange = globalMax - globalMin
        // 信号超过目标最大值时，整体下移到目标范围内
        val offset = if (globalMax > MAX_DECIBELS) {
            // If the peak is -10 dB, the offset is 20, so a -60 dB bin becomes -80 dB.
            globalMax - MAX_DECIBELS
        } else {
            0.0
        }
        
        // 归一化到 dB 范围并应用平滑
        val normalized = FloatArray(FFT_BIN_COUNT)
        
        for (i in 0 until FFT_BIN_COUNT) {
            // If the spread is under 20 dB, it is stretched over the whole 70 dB range instead.
            // For example, with min -80 and max -70, a -75 dB bin maps to 0.5 and so to -65 dB,
            // and a flat spectrum maps to MIN_DECIBELS.
            val raw: Double = if (actualRange < 20.0) {
                // 动态范围太小，线性拉伸到目标范围以确保有可视化效果
                val normalizedValue = if (actualRange > 1e-6) {
                    (magnitudes[i] - globalMin) / actualRange
                } else {
                    // 完全平坦的情况
                    0.0
                }
                MIN_DECIBELS + normalizedValue * (MAX_DECIBELS - MIN_DECIBELS)
            } else {
                // 正常范围，直接使用dB值
                magnitudes[i] - offset
            }
            
            // 限制到目标范围
            val clamped = raw.coerceIn(MIN_DECIBELS, MAX_DECIBELS).toFloat()
            
            // 时间平滑：smoothedValue = k * previousValue + (1 - k) * currentValue
            val previousValue = smoothedSpectrum[i]
            // With SMOOTHING 0.5, a bin that jumps from -100 to -30 reports -65, then -47.5 on the
            // next frame.
            val smoothed = previousValue * SMOOTHING + clamped * (1 - SMOOTHING)
            normalized[i] = smoothed
            smoothedSpectrum[i] = smoothed
        }
        
        return FftDataPacket(
            data = normalized,
            sampleRate = sampleRate,
            fftSize = FFT_SIZE
        )
    }

    companion object {
        private const val TAG = "AudioOut"
    }
}

private const val OUTPUT_BUFFER_MS = 60

/**
 * processAndAnalyze needs twice this many bytes of 16-bit audio before it produces a spectrum.
 */
private const val FFT_SIZE = 2048
private const val FFT_BIN_COUNT = FFT_SIZE / 2 // 1024

// 频谱输出的 dB 范围
private const val MIN_DECIBELS = -100.0
private const val MAX_DECIBELS = -30.0

// 时间平滑因子
private const val SMOOTHING = 0.5f
