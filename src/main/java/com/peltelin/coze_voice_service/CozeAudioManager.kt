/*
 * Captures mono 16-bit PCM at 24 kHz from the microphone in 20 ms frames and passes each frame to
 * a callback. It also plays queued PCM chunks of the same format through a streaming AudioTrack.
 * startCapture opens an AudioRecord and launches captureLoop on a shared IO scope. enqueueAudio
 * feeds a blocking queue and starts playback when needed, and playbackLoop drains that queue and
 * reports completion once it has stayed empty for 200 ms. AtomicBoolean flags gate both loops and
 * make repeated start and stop calls no-ops, and release stops both sides before cancelling the
 * scope.
 */
package com.peltelin.coze_voice_service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Audio manager for Coze voice service.
 * Handles microphone capture, PCM audio processing, and AudioTrack playback.
 */
class CozeAudioManager(private val context: Context) {

    companion object {
        private const val TAG = "CozeAudioManager"
        
        // Audio configuration constants
        const val INPUT_SAMPLE_RATE = 24000
        const val OUTPUT_SAMPLE_RATE = 24000
        const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
        const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
        const val AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val FRAME_DURATION_MS = 20
        /**
         * 24000 * 20 / 1000 = 480 samples per frame.
         */
        const val FRAME_SIZE_SAMPLES = (INPUT_SAMPLE_RATE * FRAME_DURATION_MS) / 1000
        /**
         * 480 samples * 2 bytes = 960 bytes per frame.
         */
        const val FRAME_SIZE_BYTES = FRAME_SIZE_SAMPLES * 2 // 16-bit = 2 bytes per sample
    }

    /**
     * Exists only between a successful startCapture and stopCapture.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Created lazily by initPlayback and kept across stop and start until release.
     */
    private var audioTrack: AudioTrack? = null

    
    private var captureJob: Job? = null
    /**
     * captureLoop polls this flag to exit, and stopCapture clears it with getAndSet so a second
     * stop does nothing.
     */
    private val isCapturing = AtomicBoolean(false)
    /**
     * Muted frames are still read from the recorder but dropped, so the microphone stays open.
     */
    private var isMicMuted = AtomicBoolean(false)
    
    /**
     * Unbounded queue, written by enqueueAudio on the caller's thread and polled by playbackLoop
     * on an IO thread.
     */
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private var playbackJob: Job? = null
    private val isPlaying = AtomicBoolean(false)
    
    private var isSpeakerPhone = true
    
    /**
     * SupervisorJob keeps a failing capture loop from cancelling the playback loop, and the
     * reverse.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Capture data and loop errors arrive on IO threads, while start errors arrive on the thread
     * that called start.
     */
    var callback: AudioCallback? = null

    interface AudioCallback {
        fun onAudioCaptured(pcmData: ByteArray)
        fun onCaptureError(error: String)
        fun onPlaybackStarted()
        fun onPlaybackComplete()
        fun onPlaybackError(error: String)
    }

    /**
     * Start capturing audio from microphone.
     */
    fun startCapture(): Boolean {
        // Returns false when capture is already running, unlike startPlayback, which returns true
        // when playback is already running.
        if (isCapturing.get()) {
            Log.w(TAG, "Already capturing")
            return false
        }

        val bufferSize = AudioRecord.getMinBufferSize(INPUT_SAMPLE_RATE, CHANNEL_IN, AUDIO_ENCODING)
        // getMinBufferSize reports an unsupported format through these negative codes instead of
        // throwing.
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid buffer size for AudioRecord")
            callback?.onCaptureError("Invalid audio configuration")
            return false
        }

        // Use 4x buffer size
        val actualBufferSize = maxOf(bufferSize * 4, FRAME_SIZE_BYTES * 4)

        // A SecurityException means the microphone permission is not granted; any other exception
        // is reported with its message.
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                INPUT_SAMPLE_RATE,
                CHANNEL_IN,
                AUDIO_ENCODING,
                actualBufferSize
            )

            // A failed AudioRecord can be constructed without throwing, so its state is checked
            // and the native object is released before returning.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord initialization failed")
                audioRecord?.release()
                audioRecord = null
                callback?.onCaptureError("AudioRecord initialization failed")
                return false
            }

            audioRecord?.startRecording()
            // Set before the loop is launched, otherwise captureLoop would see false and exit at
            // once.
            isCapturing.set(true)

            captureJob = scope.launch {
                captureLoop()
            }

            Log.i(TAG, "Audio capture started")
            return true

        } catch (e: SecurityException) {
            Log.e(TAG, "No permission to record audio", e)
            callback?.onCaptureError("No microphone permission")
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start capture", e)
            callback?.onCaptureError(e.message ?: "Unknown error")
            return false
        }
    }

    /**
     * Stop capturing audio.
     */
    fun stopCapture() {
        if (!isCapturing.getAndSet(false)) {
            return
        }

        // Cancellation is cooperative and does not interrupt a read already blocking, so the
        // cleared flag and stop() also end the loop.
        captureJob?.cancel()
        captureJob = null

        try {
            audioRecord?.stop()
            audioRecord?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping audio record", e)
        }

        // Cleared even when stop or release threw, so captureLoop then reads 0 through the null
        // fallback.
        audioRecord = null
        Log.i(TAG, "Audio capture stopped")
    }

    /**
     * Set microphone mute state.
     */
    fun setMicMuted(muted: Boolean) {
        isMicMuted.set(muted)
        Log.d(TAG, "Mic muted: $muted")
    }

    /**
     * Initialize AudioTrack for playback.
     */
    fun initPlayback(): Boolean {
        // A track that already exists is reused, and after stopPlayback it is only paused.
        if (audioTrack != null) {
            return true
        }

        val bufferSize = AudioTrack.getMinBufferSize(OUTPUT_SAMPLE_RATE, CHANNEL_OUT, AUDIO_ENCODING)
        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid buffer size for AudioTrack")
            return false
        }

        // The floor is 960 * 8 = 7680 bytes, so a minimum size of 1500 still yields max(6000,
        // 7680) = 7680.
        val actualBufferSize = maxOf(bufferSize * 4, FRAME_SIZE_BYTES * 8)

        try {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val audioFormat = AudioFormat.Builder()
                .setEncoding(AUDIO_ENCODING)
                .setSampleRate(OUTPUT_SAMPLE_RATE)
                .setChannelMask(CHANNEL_OUT)
                .build()

            // MODE_STREAM lets playbackLoop push chunks with write() while the track plays.
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(audioAttributes)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(actualBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            Log.i(TAG, "AudioTrack initialized")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize AudioTrack", e)
            return false
        }
    }

    /**
     * Start playback.
     */
    fun startPlayback(): Boolean {
        if (isPlaying.get()) {
            return true
        }

        // initPlayback reports no callback errors itself, so its failure is reported here.
        if (audioTrack == null && !initPlayback()) {
            callback?.onPlaybackError("Failed to initialize playback")
            return false
        }

        try {
            audioTrack?.play()
            // Set before launching playbackLoop, whose loop condition checks it.
            isPlaying.set(true)

            playbackJob = scope.launch {
                playbackLoop()
            }

            // Fires on the caller's thread before any audio has been written.
            callback?.onPlaybackStarted()
            Log.i(TAG, "Playback started")
            return true

        } catch (e: Exception) {
            Log.e(TAG, "Failed to start playback", e)
            callback?.onPlaybackError(e.message ?: "Unknown error")
            return false
        }
    }

    /**
     * Stop playback.
     */
    fun stopPlayback() {
        if (!isPlaying.getAndSet(false)) {
            return
        }

        playbackJob?.cancel()
        playbackJob = null

        // Cleared after cancelling the loop, so pending chunks are dropped rather than played at
        // the next start.
        audioQueue.clear()

        try {
            // Pause then flush discards audio already buffered in the track, and the track is kept
            // for a later startPlayback.
            audioTrack?.pause()
            audioTrack?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping playback", e)
        }

        Log.i(TAG, "Playback stopped")
    }

    /**
     * Enqueue PCM data for playback.
     */
    fun enqueueAudio(pcmData: ByteArray) {
        if (!isPlaying.get()) {
            // If this start fails, the chunk is still queued and stays there until a later start
            // or clear.
            startPlayback()
        }
        // offer on an unbounded LinkedBlockingQueue does not reject the chunk.
        audioQueue.offer(pcmData)
    }

    /**
     * Interrupt playback (barge-in).
     */
    fun interruptPlayback() {
        // Unlike stopPlayback, this leaves the track playing and the loop running, so later
        // enqueued audio plays at once after a barge-in. flush() only drops audio on a paused
        // track, so the track is paused for it and then played again.
        audioQueue.clear()
        audioTrack?.apply {
            pause()
            flush()
            if (isPlaying.get()) play()
        }
        Log.d(TAG, "Playback interrupted")
    }

    /**
     * Set speaker phone mode.
     */
    fun setSpeakerPhone(enabled: Boolean) {
        isSpeakerPhone = enabled
        // This changes the device's routing through AudioManager and is not a property of this
        // AudioTrack.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = enabled
        Log.d(TAG, "Speaker phone: $enabled")
    }

    /**
     * Release all resources.
     */
    fun release() {
        // Stopping first clears both flags, so each loop exits at its next check before the track
        // is released.
        stopCapture()
        stopPlayback()

        try {
            audioTrack?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing audio track", e)
        }

        audioTrack = null
        // Cancels any loop coroutine still running in the scope.
        scope.cancel()

        Log.i(TAG, "Audio manager released")
    }

    private suspend fun captureLoop() {
        // One buffer is reused for every read, sized to one 480-sample frame.
        val buffer = ShortArray(FRAME_SIZE_SAMPLES)
        
        while (isCapturing.get() && coroutineContext.isActive) {
            try {
                // Blocks until up to 480 samples are read; a null recorder gives 0, and the loop
                // just repeats.
                val readCount = audioRecord?.read(buffer, 0, buffer.size) ?: 0

                if (readCount > 0) {
                    if (!isMicMuted.get()) {
                        // Convert ShortArray to ByteArray
                        val byteBuffer = ByteBuffer.allocate(readCount * 2).order(ByteOrder.LITTLE_ENDIAN)
                        // Each sample is written low byte first, so 0x1234 becomes 0x34, 0x12, and
                        // a partial read of 300 samples yields 600 bytes.
                        for (i in 0 until readCount) {
                            byteBuffer.putShort(buffer[i])
                        }
                        // A fresh array is sent for each frame, so the callback may keep it.
                        callback?.onAudioCaptured(byteBuffer.array())
                    }
                } else if (readCount < 0) {
                    // Negative counts are AudioRecord error codes, and they end the loop.
                    Log.e(TAG, "AudioRecord read error: $readCount")
                    callback?.onCaptureError("Read error: $readCount")
                    break
                }
            } catch (e: Exception) {
                // An exception raised while stopCapture tears the recorder down arrives with the
                // flag already false, so it ends the loop without reporting.
                if (isCapturing.get()) {
                    Log.e(TAG, "Error in capture loop", e)
                    callback?.onCaptureError(e.message ?: "Unknown error")
                }
                break
            }
        }
    }

    private suspend fun playbackLoop() {
        // Set by each write, so completion is reported once per run of audio, not on every idle pass
        var played = false
        while (isPlaying.get() && coroutineContext.isActive) {
            try {
                // The 100 ms timeout lets the loop recheck isPlaying and cancellation even when no
                // audio arrives.
                val data = audioQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                if (data != null) {
                    // A blocking write in stream mode, so the pace of the loop follows the
                    // playback rate.
                    val written = audioTrack?.write(data, 0, data.size) ?: 0
                    if (written < 0) {
                        Log.e(TAG, "AudioTrack write error: $written")
                    }
                    // Set even when the write failed, so a run of audio still ends with a
                    // completion report.
                    played = true
                }

                // Check if playback is complete (no data for 200ms after queue empty)
                if (played && audioQueue.isEmpty()) {
                    // A suspension point, so cancelling the job here throws CancellationException
                    // into the catch below.
                    delay(200)
                    // Any chunk that arrives during the wait keeps the run going. If the last
                    // chunk is written and 200 ms pass with no new data, completion fires once,
                    // and clearing played keeps idle polls from repeating it.
                    if (audioQueue.isEmpty() && isPlaying.get()) {
                        played = false
                        callback?.onPlaybackComplete()
                    }
                }
            } catch (e: InterruptedException) {
                // poll throws this if the IO thread is interrupted while waiting.
                break
            } catch (e: Exception) {
                // A cancelled job is teardown, even when new audio has already restarted playback.
                if (isPlaying.get() && e !is CancellationException) {
                    Log.e(TAG, "Error in playback loop", e)
                    callback?.onPlaybackError(e.message ?: "Unknown error")
                }
                break
            }
        }
    }
}
