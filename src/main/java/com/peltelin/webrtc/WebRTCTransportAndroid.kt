/*
 * Runs a single WebRTC session that carries audio plus a data channel, with an HTTP signaling
 * server on the other end. initialize builds a PeerConnectionFactory on a dedicated HandlerThread,
 * wrapped around an external audio device module; that module is fed by a system-mic capturer or a
 * BLE PCM bridge. connect then fetches ICE servers, builds the peer connection, the local audio
 * track and the data channel, POSTs an offer to /api/offer and applies the answer. Local ICE
 * candidates are queued and sent to the same endpoint with PATCH once the server has returned a
 * connection id, and a single flush coroutine at a time drains the queue. The observer classes at
 * the end turn the SDP callbacks into suspend functions, and the AudioManager is put in
 * communication mode on connect and restored on the main looper after disconnect. disconnect
 * disposes the factory, so each new session needs initialize or ensurePeerConnectionFactory to run
 * again before connect.
 */
package com.peltelin.webrtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule

/**
 * WebRTC transport for Android using org.webrtc.
 */
class WebRTCTransportAndroid(private val context: Context) : PeerConnection.Observer, DataChannel.Observer {

  /**
   * Callbacks for session events and data-channel text. They can arrive on WebRTC, IO, scheduler
   * or capture threads, so implementations must not assume the main thread.
   */
  interface Listener {
    fun onConnected()
    fun onDisconnected()
    fun onError(message: String)
    fun onMessage(json: String)

    /**
     * type is "input" for captured or BLE microphone PCM and "output" for PCM the external module
     * reports for playback; data is the raw frame with its sample rate and channel count.
     */
    fun onFftFrame(type: String, data: ByteArray, sampleRate: Int, channels: Int)
  }

  companion object {
    private const val TAG = "WebRTCTransport"
    /**
     * Delay between disconnect and restoring the saved AudioManager mode and routing; a connect
     * within this window cancels the pending restore.
     */
    private const val AUDIO_STATE_RESTORE_DELAY_MS = 1200L
    /**
     * Period of the "ping:N" heartbeat sent while the data channel is open.
     */
    private const val PING_INTERVAL_MS = 1000L
    /**
     * Short delay before a flush, so candidates gathered within about 30 ms of each other go out
     * in one PATCH.
     */
    private const val CANDIDATE_FLUSH_DELAY_MS = 30L
    /**
     * Back-off used for the next flush after a PATCH batch fails.
     */
    private const val CANDIDATE_RETRY_DELAY_MS = 1_000L
  }

  /**
   * Read at each callback site, so replacing it mid-session redirects later events; null silences
   * them.
   */
  private var listener: Listener? = null
  private val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .writeTimeout(15, TimeUnit.SECONDS)
    .build()

  private var eglBase: EglBase? = null

  private var peerConnectionFactory: PeerConnectionFactory? = null
  private var peerConnection: PeerConnection? = null
  private var dataChannel: DataChannel? = null
  /**
   * Monitor held while the peer connection is used to create offers, set descriptions or open the
   * data channel, and while it is disposed and nulled, so those steps never see a half-disposed
   * connection.
   */
  private val pcLock = Any()
  private var localAudioTrack: AudioTrack? = null
  private var audioSource: AudioSource? = null
  private var audioManager: AudioManager? = null
  /**
   * These two hold the AudioManager state saved in configureCommunicationMode; restoreAudioState
   * writes them back.
   */
  private var wasBluetoothScoOn = false
  private var wasOnSpeaker = false
  private var authToken: String? = null
  private var userId: String? = null
  private var apiBaseUrl: String = ""
  private var roleId: String? = null
  private var targetLanguage: String = ""

  /**
   * Filled from the offer response ("pc_id" or "connection_id"); while it is null, candidates stay
   * queued instead of being PATCHed.
   */
  internal var connectionId: String? = null
  private var audioDeviceModule: AudioDeviceModule? = null
  /**
   * Same object as audioDeviceModule when set, kept under its own type for PCM push, playback
   * interruption and shutdown.
   */
  private var externalAudioModule: ExternalAudioDeviceModuleWrapper? = null
  private var blePcmBridge: BlePcmBridge? = null
  private var systemMicCapturer: SystemMicCapturer? = null
  /**
   * Tracks whether the system mic capturer has been started through setSystemCaptureEnabled,
   * making enable and disable idempotent.
   */
  private var internalCaptureEnabled = false
  private var micMuted = false
  /**
   * True only while this transport has Bluetooth SCO routing in effect; restoreAudioState calls
   * stopBluetoothSco only when it is set.
   */
  private var bluetoothScoActive = false
  /**
   * Local candidates waiting for the PATCH endpoint. Producers are onIceCandidate and failed
   * batches; the single flush coroutine consumes it.
   */
  internal val pendingCandidates = ConcurrentLinkedQueue<IceCandidate>()
  /**
   * Set while a flush coroutine is running; compareAndSet in scheduleCandidateFlush keeps at most
   * one running.
   */
  internal val flushingCandidates = AtomicBoolean(false)
  /**
   * Makes onDisconnected fire once per session even though both disconnect and the
   * CLOSED/DISCONNECTED connection states report it; connect resets it.
   */
  private val disconnectedNotified = AtomicBoolean(false)
  /**
   * The restore runnable currently posted on audioRestoreHandler, kept so it can be removed;
   * writes happen under audioRestoreLock.
   */
  @Volatile
  private var pendingAudioRestoreTask: Runnable? = null
  /**
   * Audio restores run on the main looper, so they outlive the RTC HandlerThread that disconnect
   * quits.
   */
  private val audioRestoreHandler = Handler(Looper.getMainLooper())
  private val audioRestoreLock = Any()
  private var rtcThread: HandlerThread? = null
  private var rtcHandler: Handler? = null
  /**
   * Extra request_data fields from connect params; fields already set by sendOfferToServer take
   * precedence over them.
   */
  private var requestDataOverrides: Map<String, Any?>? = null
  /**
   * Copy of the request_data sent with the offer, repeated in every candidate PATCH.
   */
  private var lastRequestData: JSONObject? = null
  /**
   * Pending waiter of awaitIceGatheringComplete; read and cleared under this object's monitor and
   * resumed outside it.
   */
  internal var iceGatheringContinuation: CancellableContinuation<Unit>? = null
  /**
   * Stays false from cleanupServerConnection until the offer response arrives, so no PATCH is
   * attempted before the server knows the connection.
   */
  internal var trickleIceEnabled: Boolean = false
  private var pingTask: ScheduledFuture<*>? = null
  /**
   * Only touched by the single scheduler thread after start, so pings are numbered 1, 2, 3… from
   * each heartbeat start.
   */
  private var pingCounter: Long = 0
  // The scheduler's thread ends once no heartbeat is scheduled, so a disconnected transport keeps none.
  private val pingScheduler by lazy {
    ScheduledThreadPoolExecutor(1).apply { setKeepAliveTime(1, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
  }

  fun setListener(listener: Listener?) { this.listener = listener }

  /**
   * True between a successful initialize and disconnect, which nulls the factory.
   */
  fun hasPeerConnectionFactory(): Boolean {
    return peerConnectionFactory != null
  }

  /**
   * Idempotent entry point callers can use before each connect.
   */
  fun ensurePeerConnectionFactory(options: Map<String, Any?>) {
    if (!hasPeerConnectionFactory()) {
      initialize(options)
    }
  }

  /**
   * Uses a plain config with a dummy pbuffer surface, because no video surface exists but WebRTC
   * still needs a current EGL context on this thread. A second call only makes the existing
   * context current again and logs a failure instead of throwing.
   */
  private fun ensureEglContext() {
    var base = eglBase
    if (base == null) {
      base = EglBase.create(null, EglBase.CONFIG_PLAIN)
      base.createDummyPbufferSurface()
      base.makeCurrent()
      eglBase = base
      Log.d(TAG, "Created dummy EGL context for WebRTC")
    } else {
      try {
        base.makeCurrent()
      } catch (e: IllegalStateException) {
        Log.w(TAG, "Failed to make existing EGL context current: ${e.message}")
      }
    }
  }

  /**
   * No-op when no capturer exists, which is the case before initialize and after disconnect. The
   * current mute flag is applied before start so the first frames respect it.
   */
  fun setSystemCaptureEnabled(enabled: Boolean) {
    val capturer = systemMicCapturer ?: return
    if (enabled) {
      if (!internalCaptureEnabled) {
        capturer.setMuted(micMuted)
        capturer.start()
        internalCaptureEnabled = true
        Log.d(TAG, "System mic capturer enabled")
      }
    } else {
      if (internalCaptureEnabled) {
        capturer.stop()
        internalCaptureEnabled = false
        Log.d(TAG, "System mic capturer disabled")
      }
    }
  }

  /**
   * Runs synchronously on the RTC thread, so any exception is rethrown to the caller wrapped by
   * runOnRtcThreadSync. An existing factory makes the call a no-op.
   */
  fun initialize(options: Map<String, Any?>) {
    Log.i(TAG, "Initialize WebRTC (system audio) - audio mode will be configured on connect()")
    if (peerConnectionFactory != null) {
      return
    }

    // The thread must exist before the sync call, otherwise the block would run on the caller's
    // thread and the EGL context would be made current there.
    ensureRtcThread()
    runOnRtcThreadSync {
      try {
        // 确保有 EGL 上下文（即使不需要视频也需要）
        ensureEglContext()

        // 初始化 WebRTC（使用默认配置，不启用视频编解码器）
        PeerConnectionFactory.initialize(
          PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )

        // Stops and drops any capturer, bridge and audio modules left from an earlier initialize,
        // so one set of audio objects feeds the new factory.
        setSystemCaptureEnabled(false)
        systemMicCapturer?.stop()
        systemMicCapturer = null
        blePcmBridge?.reset()
        blePcmBridge = null

        externalAudioModule?.shutdown()
        externalAudioModule?.release()
        externalAudioModule = null
        audioDeviceModule?.release()
        audioDeviceModule = null

        // 48 kHz mono with at most 200 ms queued; writeAudioData derives its 10 ms frame size from
        // these values (960 bytes).
        val config = ExternalAudioConfig(
          sampleRate = 48000,
          channels = 1,
          maxQueueMs = 200
        )

        // The module's playback tap reports PCM as "output" frames to the listener.
        val externalModule = ExternalAudioDeviceModuleWrapper.create(config) { pcm, sampleRate, channels ->
          listener?.onFftFrame("output", pcm, sampleRate, channels)
        }
        externalAudioModule = externalModule
        audioDeviceModule = externalModule

        // The bridge looks the module up through a provider lambda, so it reads
        // externalAudioModule at each use rather than holding this instance.
        blePcmBridge = BlePcmBridge(
          moduleProvider = { externalAudioModule },
          onPcmFrame = { pcm, sampleRate, channels ->
            listener?.onFftFrame("input", pcm, sampleRate, channels)
          }
        ).apply {
          setMuted(micMuted)
        }

        // Capture frames are pushed through writeAudioData, which slices them into 10 ms frames
        // for the external module.
        val capturer = SystemMicCapturer(
          context = context,
          sampleRate = externalModule.config.sampleRate,
          channels = externalModule.config.channels,
          onFrame = { frame ->
            if (!micMuted) {
              // Muted frames are dropped here; writeAudioData would otherwise push silence for
              // them.
              writeAudioData(frame)
            }
          },
          onError = { err ->
            Log.e(TAG, "System mic capture error: ${err.message}", err)
          }
        )
        capturer.setMuted(micMuted)
        systemMicCapturer = capturer

        // ⚠️ CRITICAL: 必须在 initialize 时创建 PeerConnectionFactory
        // 没有 PeerConnectionFactory，所有网络连接都无法建立！
        peerConnectionFactory = PeerConnectionFactory.builder()
          .setAudioDeviceModule(audioDeviceModule!!)
          .createPeerConnectionFactory()

        Log.i(TAG, "PeerConnectionFactory created using custom external ADM")
      } catch (e: Exception) {
        // Clears the factory so hasPeerConnectionFactory stays false and a later initialize
        // retries from scratch.
        peerConnectionFactory = null
        Log.e(TAG, "Failed to create PeerConnectionFactory", e)
        throw e
      }
    }
  }

  fun updateAuth(token: String?, uid: String?) {
    authToken = token
    userId = uid
  }

  /**
   * Validation and state reset run on the caller's thread; the nine signaling steps then run in a
   * GlobalScope IO coroutine, and failures there reach the listener only as onError. connect does
   * not build the factory itself.
   */
  fun connect(params: Map<String, Any?>) {
    Log.i(TAG, "WebRTCTransport.connect() called with params: ${params.mapValues { if (it.key == "authToken") "***" else it.value }}")
    // Re-arms the one-shot disconnect notification for this session.
    disconnectedNotified.set(false)
    apiBaseUrl = (params["apiUrl"] as? String)?.trim().orEmpty()
    // An empty or missing apiUrl ends the call before any server state is cleared.
    if (apiBaseUrl.isEmpty()) {
      Log.e(TAG, "Error: apiUrl is required")
      listener?.onError("apiUrl is required")
      return
    }

    // Reset any state from a previous server connection before starting a new session.
    cleanupServerConnection()

    targetLanguage = (params["targetLanguage"] as? String)?.trim().orEmpty()
    // Blank role ids become null, so whitespace-only input fails the check below.
    roleId = (params["roleId"] as? String)?.trim().takeUnless { it.isNullOrEmpty() }
    if (roleId.isNullOrEmpty()) {
      Log.e(TAG, "Error: roleId is required")
      listener?.onError("roleId is required")
      return
    }
    (params["authToken"] as? String)?.let { if (it.isNotBlank()) authToken = it }
    (params["userId"] as? String)?.let { if (it.isNotBlank()) userId = it }
    // Only String-keyed entries of a Map survive; any other value gives null overrides.
    requestDataOverrides = extractRequestData(params["requestData"])

    Log.i(TAG, "===== Starting WebRTC Connection =====")
    Log.i(TAG, "API URL: $apiBaseUrl")
    Log.i(TAG, "Target Language: $targetLanguage")
    Log.i(TAG, "Role ID: $roleId")
    Log.i(TAG, "Has Auth Token: ${authToken != null}")
    Log.i(TAG, "User ID: ${userId ?: "none"}")

    // Everything below runs off the caller thread, and the step helpers that use
    // runOnRtcThreadSync block this IO thread until the RTC thread finishes.
    GlobalScope.launch(Dispatchers.IO) {
      try {
        // Configure audio for communication mode (bluetooth if connected)
        configureCommunicationMode()

        Log.d(TAG, "[Step 1/9] Fetching ICE servers...")
        val iceServers = fetchIceServers()
        Log.i(TAG, "[Step 1/9] ✓ ICE servers fetched: ${iceServers.size} servers")

        Log.d(TAG, "[Step 2/9] Creating peer connection...")
        createPeerConnection(iceServers)
        // createPeerConnection swallows its errors and returns with a null connection, so the
        // failure is detected here.
        if (peerConnection == null) {
          throw Exception("Failed to create PeerConnection - PeerConnectionFactory may not be properly initialized")
        }
        Log.i(TAG, "[Step 2/9] ✓ Peer connection created")

        Log.d(TAG, "[Step 3/9] Creating local audio track...")
        createLocalAudioTrack()
        Log.i(TAG, "[Step 3/9] ✓ Local audio track created")

        Log.d(TAG, "[Step 4/9] Creating data channel...")
        createDataChannel()
        Log.i(TAG, "[Step 4/9] ✓ Data channel created")

        Log.d(TAG, "[Step 5/9] Creating offer...")
        // withTimeout cancels the suspended createOffer after 10 s; the resulting
        // TimeoutCancellationException is turned into an ordinary Exception so the outer catch
        // reports it.
        val offer = try {
          withTimeout(10_000) { createOffer() }
        } catch (e: TimeoutCancellationException) {
          Log.e(TAG, "[Step 5/9] ✗ Offer creation timed out after 10 seconds!")
          throw Exception("Offer creation timed out - PeerConnection might not be initialized properly")
        }
        Log.i(TAG, "[Step 5/9] ✓ Offer created")

        Log.d(TAG, "[Step 6/9] Setting local description...")
        setLocalDescription(offer)
        Log.i(TAG, "[Step 6/9] ✓ Local description set")

        // Prefers the description stored by the connection, falling back to the offer object if
        // none is set.
        val localDescription = peerConnection?.localDescription ?: offer

        // The offer goes out without waiting for gathering; candidates found so far stay in
        // pendingCandidates, because connectionId is still null and trickle is off.
        Log.d(TAG, "[Step 6.5/9] Skipping ICE gather wait (Trickle ICE enabled)")

        Log.d(TAG, "[Step 7/9] Sending offer to server...")
        val answer = sendOfferToServer(localDescription)
        Log.i(TAG, "[Step 7/9] ✓ Answer received from server")

        Log.d(TAG, "[Step 8/9] Setting remote description...")
        setRemoteDescription(answer)
        Log.i(TAG, "[Step 8/9] ✓ Remote description set")

        Log.d(TAG, "[Step 9/9] Flushing pending ICE candidates...")
        // Now that connectionId and trickleIceEnabled come from the answer, the queue built up
        // during steps 2–8 can be sent.
        flushPendingCandidates("post-answer")
        Log.i(TAG, "[Step 9/9] ✓ ICE candidates flushed")

        Log.i(TAG, "===== WebRTC Connection Process Completed =====")
      } catch (e: Exception) {
        Log.e(TAG, "===== WebRTC Connection FAILED =====")
        Log.e(TAG, "Error: ${e.message}")
        Log.e(TAG, "Stack trace:", e)
        // No teardown happens here; the partly built connection stays until disconnect.
        listener?.onError("WebRTC connect failed: ${e.message}")
      }
    }
  }

  /**
   * Sends text as a UTF-8, non-binary message. A missing or non-open channel is reported through
   * onError instead of throwing.
   */
  fun sendMessage(json: String) {
    val channel = dataChannel
    if (channel == null) {
      listener?.onError("DataChannel not open")
      return
    }
    if (channel.state() == DataChannel.State.OPEN) {
      val data = json.toByteArray(Charsets.UTF_8)
      val buf = ByteBuffer.wrap(data)
      channel.send(DataChannel.Buffer(buf, false))
    } else {
      listener?.onError("DataChannel not open")
    }
  }

  /**
   * The flag is stored before anything else, so frames already in flight on the capture path see
   * it. The track is toggled on the RTC thread, while the capturer and BLE bridge are told
   * directly.
   */
  fun setMicMuted(muted: Boolean) {
    micMuted = muted
    runOnRtcThread {
      localAudioTrack?.setEnabled(!micMuted)
    }
    systemMicCapturer?.setMuted(muted)
    blePcmBridge?.setMuted(muted)
  }

  /**
   * Restarts cleanly: any earlier task is cancelled and the counter reset before the first ping,
   * which fires immediately (delay 0), then every second.
   */
  private fun startPingHeartbeat() {
    stopPingHeartbeat()
    pingCounter = 0
    pingTask = pingScheduler.scheduleAtFixedRate(
      {
        try {
          val channel = dataChannel
          if (channel != null && channel.state() == DataChannel.State.OPEN) {
            // Ticks while the channel is not open send nothing and do not advance the counter.
            pingCounter += 1
            val payload = "ping:$pingCounter".toByteArray(Charsets.UTF_8)
            channel.send(DataChannel.Buffer(ByteBuffer.wrap(payload), false))
          }
        } catch (e: Exception) {
          Log.w(TAG, "Failed to send ping: ${e.message}")
        }
      },
      0,
      PING_INTERVAL_MS,
      TimeUnit.MILLISECONDS
    )
    Log.d(TAG, "Ping heartbeat started (interval=${PING_INTERVAL_MS}ms)")
  }

  /**
   * cancel(false) lets a ping already in progress finish; it can be called when no heartbeat is
   * running.
   */
  private fun stopPingHeartbeat() {
    pingTask?.cancel(false)
    pingTask = null
    Log.d(TAG, "Ping heartbeat stopped")
  }

  /**
   * Uses the external module's playback when there is one, otherwise the shared speaker output.
   */
  fun interruptPlayback() {
    externalAudioModule?.interruptPlayback() ?: SharedAudioOutput.speaker.interrupt()
  }

  /**
   * Plays PCM through the shared speaker output directly, not through the WebRTC audio module.
   */
  fun playPcm(data: ByteArray, sampleRate: Int, channels: Int) {
    SharedAudioOutput.speaker.play(data, sampleRate, channels)
  }

  /**
   * Runs on the caller's thread. The order is heartbeat, gathering waiter, capture, data channel,
   * peer connection, audio source, factory, audio modules, server state, notification, audio
   * restore, RTC thread, EGL.
   */
  fun disconnect() {
    Log.i(TAG, "Disconnecting WebRTC session")
    stopPingHeartbeat()
    // The waiter is taken under the monitor and resumed outside it, as in onIceGatheringChange, so
    // only one of them resumes it.
    val gatheringCont = synchronized(this) {
      val cont = iceGatheringContinuation
      iceGatheringContinuation = null
      cont
    }
    // Lets a pending awaitIceGatheringComplete return true instead of waiting for its timeout.
    gatheringCont?.resume(Unit)
    setSystemCaptureEnabled(false)
    systemMicCapturer?.stop()
    runCatching {
      dataChannel?.unregisterObserver()
      dataChannel?.close()
    }
    // Taken under pcLock, so an offer or description call queued on the RTC thread either runs
    // before disposal or finds the connection null.
    synchronized(pcLock) {
      // dispose() closes the connection first, then frees it; it goes before the factory's.
      runCatching { peerConnection?.dispose() }
      peerConnection = null
    }
    // The bridge reads the module through its provider, so it is reset before the module below is
    // shut down.
    blePcmBridge?.reset()
    blePcmBridge = null
    audioSource?.dispose()
    audioSource = null
    localAudioTrack = null
    // The factory is disposed after its peer connection and audio source. A later connect needs
    // ensurePeerConnectionFactory or initialize to build a new one.
    peerConnectionFactory?.dispose()
    peerConnectionFactory = null
    externalAudioModule?.shutdown()
    audioDeviceModule?.release()
    audioDeviceModule = null
    externalAudioModule = null
    systemMicCapturer = null
    internalCaptureEnabled = false

    // Clears connection id, trickle flag and queued candidates, so a flush coroutine started later
    // finds no connection id.
    cleanupServerConnection()
    notifyDisconnectedOnce()
    // Posted with the default delay; it does nothing when connect never configured audio.
    scheduleAudioStateRestore()
    // Nulled before the thread quits, so later runOnRtcThread calls (for example from setMicMuted)
    // run inline instead of posting to a dead looper.
    rtcHandler = null
    rtcThread?.quitSafely()
    rtcThread = null
    // The next session starts unmuted; already-created capture objects are gone at this point.
    micMuted = false
    
    // 清理 EGL 上下文（虽然不需要视频，但之前创建了）
    eglBase?.let { egl ->
      eglBase = null
      try {
        egl.release()
      } catch (e: Exception) {
        // 忽略重复释放错误
        Log.w(TAG, "EglBase 释放失败（可能已释放）: ${e.message}")
      }
    }
  }

  /**
   * Turn speakerphone on or off
   */
  fun setSpeakerPhone(enabled: Boolean) {
    // No-op until connect has fetched the AudioManager.
    audioManager?.isSpeakerphoneOn = enabled
    Log.i(TAG, "Speaker phone ${if (enabled) "enabled" else "disabled"}")
  }

  /**
   * Toggle between speakerphone and earpiece
   */
  fun toggleSpeakerPhone() {
    // No-op until connect has fetched the AudioManager; the new state is the negation of the
    // current one.
    audioManager?.let {
      val newState = !it.isSpeakerphoneOn
      it.isSpeakerphoneOn = newState
      Log.i(TAG, "Speaker phone toggled to: ${it.isSpeakerphoneOn}")
    }
  }

  /**
   * Bluetooth wins when any Bluetooth output exists; otherwise, or if enabling SCO throws, the
   * speaker is used.
   */
  private fun routeAudioToPreferredDevice() {
    val manager = audioManager ?: return
    // A2DP-only devices count too, so SCO is requested even when only an A2DP output is listed.
    if (hasBluetoothOutput(manager)) {
      try {
        if (!manager.isBluetoothScoOn) {
          manager.startBluetoothSco()
        }
        manager.isBluetoothScoOn = true
        bluetoothScoActive = true
        manager.isSpeakerphoneOn = false
        Log.i(TAG, "Bluetooth SCO route enabled")
      } catch (e: Exception) {
        // The fallback leaves bluetoothScoActive false so the later restore does not call
        // stopBluetoothSco.
        bluetoothScoActive = false
        manager.isSpeakerphoneOn = true
        Log.w(TAG, "Failed to enable Bluetooth SCO: ${e.message}")
      }
    } else {
      // Without Bluetooth the route goes to the speaker, not the earpiece.
      bluetoothScoActive = false
      try {
        manager.isSpeakerphoneOn = true
        Log.i(TAG, "Speaker route enabled for communication mode")
      } catch (e: Exception) {
        Log.w(TAG, "Failed to enable speaker route: ${e.message}")
      }
    }
  }
  
  /**
   * 配置系统音频为通话模式，支持蓝牙设备
   */
  private fun configureCommunicationMode() {
    // Removes a restore still pending from an earlier disconnect, so it cannot reset the mode
    // after this session has set it.
    cancelAudioStateRestore()
    val manager = audioManager ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager = manager

    // Saved before the mode change so the restore puts back these speaker and SCO flags.
    wasOnSpeaker = manager.isSpeakerphoneOn
    wasBluetoothScoOn = manager.isBluetoothScoOn

    // Communication mode is set before routing, so the SCO and speaker changes apply to this mode.
    manager.mode = AudioManager.MODE_IN_COMMUNICATION
    Log.i(TAG, "Communication mode configured")
    routeAudioToPreferredDevice()
  }
  
  /**
   * 延迟恢复系统音频状态
   */
  private fun scheduleAudioStateRestore(delayMs: Long = AUDIO_STATE_RESTORE_DELAY_MS) {
    // The AudioManager is captured into the task, so the restore works even if a later connect
    // reassigns it.
    val manager = audioManager ?: return
    val task = Runnable { restoreAudioState(manager) }
    synchronized(audioRestoreLock) {
      // Keeps at most one restore posted; a second disconnect replaces the first task rather than
      // stacking two.
      pendingAudioRestoreTask?.let { audioRestoreHandler.removeCallbacks(it) }
      pendingAudioRestoreTask = task
      audioRestoreHandler.postDelayed(task, delayMs)
    }
  }

  /**
   * Removes the posted restore without running it.
   */
  private fun cancelAudioStateRestore() {
    synchronized(audioRestoreLock) {
      pendingAudioRestoreTask?.let { audioRestoreHandler.removeCallbacks(it) }
      pendingAudioRestoreTask = null
    }
  }

  /**
   * Clears the pending reference first, so a cancel arriving afterwards has nothing to remove.
   */
  private fun restoreAudioState(manager: AudioManager) {
    synchronized(audioRestoreLock) {
      pendingAudioRestoreTask = null
    }
    try {
      // Only stops SCO that routeAudioToPreferredDevice turned on; bluetoothScoActive is cleared
      // in finally, so a failed stop still resets it.
      if (bluetoothScoActive) {
        manager.stopBluetoothSco()
      }
      manager.isBluetoothScoOn = wasBluetoothScoOn
    } catch (e: Exception) {
      Log.w(TAG, "Failed to disable Bluetooth SCO: ${e.message}")
    } finally {
      bluetoothScoActive = false
    }
    // Runs after the SCO block, so the speaker flag and normal mode are restored even if the SCO
    // calls threw.
    manager.isSpeakerphoneOn = wasOnSpeaker
    manager.mode = AudioManager.MODE_NORMAL
    Log.i(TAG, "Audio state restored")
  }

  /**
   * Checks current output devices for an SCO or A2DP type.
   */
  private fun hasBluetoothOutput(manager: AudioManager): Boolean {
    return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
      it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
    }
  }

  // Suspend wrappers
  internal suspend fun createOffer(): SessionDescription = suspendCancellableCoroutine { cont ->
    Log.d(TAG, "createOffer() - Starting...")
    // Posted to the RTC thread; the continuation is completed by CreateOfferObserver on success or
    // failure, or at once when there is no peer connection.
    runOnRtcThread {
      synchronized(pcLock) {
        val pc = peerConnection
        if (pc != null) {
          // Asks to receive audio but not video, and keeps DTLS-SRTP key agreement enabled.
          val constraints = MediaConstraints()
          constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
          constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
          constraints.optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
          pc.createOffer(CreateOfferObserver(cont), constraints)
        } else {
          Log.e(TAG, "createOffer() - ERROR: PeerConnection is null!")
          cont.resumeWithException(Exception("PeerConnection is null"))
        }
      }
    }
  }

  /**
   * Blocks until the RTC thread has built the connection. A null factory or any exception leaves
   * peerConnection null, and connect turns that into an error.
   */
  private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
    runOnRtcThreadSync {
      // peerConnection is left untouched here; after disconnect it is already null, so connect
      // fails at its check.
      if (peerConnectionFactory == null) {
        Log.e(TAG, "createPeerConnection() - ERROR: PeerConnectionFactory is null!")
        return@runOnRtcThreadSync
      }

      // Unified Plan with a single bundled transport and RTCP mux required; a jitter buffer of up
      // to 100 packets with fast accelerate; gathering keeps running after the first complete
      // pass.
      val config = PeerConnection.RTCConfiguration(iceServers).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        iceTransportsType = PeerConnection.IceTransportsType.ALL
        audioJitterBufferMaxPackets = 100 // 增加抖动缓冲
        audioJitterBufferFastAccelerate = true
        // 开启持续的 ICE 收集
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
      }

      try {
        // 使用标准的 createPeerConnection，不传递额外参数
        peerConnection = peerConnectionFactory?.createPeerConnection(config, this)
        
        // 如果失败，尝试最小配置
        if (peerConnection == null) {
          // The retry keeps only the SDP semantics and transport type, dropping bundle, mux,
          // jitter-buffer and gathering settings.
          Log.e(TAG, "createPeerConnection() - Failed, retrying with minimal config")
          val minimalConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.ALL
          }
          peerConnection = peerConnectionFactory?.createPeerConnection(minimalConfig, this)
        }
        
        if (peerConnection != null) {
          Log.i(TAG, "✓ PeerConnection created successfully")
        } else {
          Log.e(TAG, "✗ Failed to create PeerConnection after all attempts")
        }
      } catch (e: Exception) {
        // Swallowed and logged; the caller only sees the null connection.
        Log.e(TAG, "createPeerConnection() - Exception: ${e.message}", e)
        peerConnection = null
      }
    }
  }

  /**
   * Disposes any earlier source and builds a new source and track from the factory. The track
   * starts enabled only when micMuted is false, and is added to the peer connection when one
   * exists.
   */
  private fun createLocalAudioTrack() {
    runOnRtcThreadSync {
      if (peerConnectionFactory == null) {
        Log.e(TAG, "createLocalAudioTrack() - PeerConnectionFactory is null")
        return@runOnRtcThreadSync
      }

      // 释放旧的音频源
      audioSource?.dispose()

      // Asks for echo cancellation, noise suppression and automatic gain control on the source.
      val constraints = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("echoCancellation", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("noiseSuppression", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("autoGainControl", "true"))
      }

      audioSource = peerConnectionFactory?.createAudioSource(constraints)
      // The track label and stream id are fixed strings used as they are.
      localAudioTrack = peerConnectionFactory?.createAudioTrack("ARDAMSa0", audioSource)
      // Applies a mute set before connect, since setMicMuted only toggled a track that did not
      // exist yet.
      localAudioTrack?.setEnabled(!micMuted)

      // 添加到 PeerConnection
      localAudioTrack?.let { track ->
        peerConnection?.addTrack(track, listOf("ARDAMS"))
      }

      Log.i(TAG, "Audio track created using external audio device module")
    }
  }

  /**
   * Creates an ordered channel labelled "data" under pcLock and registers this class as its
   * observer; it is a no-op when the peer connection is null.
   */
  private fun createDataChannel() {
    runOnRtcThreadSync {
      synchronized(pcLock) {
        val pc = peerConnection ?: return@runOnRtcThreadSync
        // Ordered delivery keeps JSON messages and pings in send order.
        val init = DataChannel.Init().apply { ordered = true }
        dataChannel = pc.createDataChannel("data", init)
        dataChannel?.registerObserver(this)
      }
    }
  }

  /**
   * Rewrites the Opus parameters of the offer SDP. Example: for "a=rtpmap:111 opus/48000/2", pt is
   * "111"; an existing "a=fmtp:111 ..." line is replaced whole, otherwise the new fmtp line is
   * inserted right after the rtpmap line.
   */
  private fun modifySdpForOpus(sdp: String): String {
    // 1. 提取 Opus 的 Payload Type (通常是 111，但也可能是其他值)
    val match = Regex("a=rtpmap:(\\d+) opus/48000/2").find(sdp)
    // Only the first matching rtpmap line is used; an SDP with no Opus rtpmap is returned
    // unchanged.
    if (match != null) {
      val pt = match.groupValues[1]
      
      // 2. 准备 Opus 参数
      // minptime=10: 允许打包 10ms 的数据
      // useinbandfec=1: 开启带内前向纠错
      // maxaveragebitrate=16000: 平均码率上限 16kbps
      // stereo=0: 单声道
      val fmtpValue = "a=fmtp:$pt minptime=10;useinbandfec=1;maxaveragebitrate=16000;stereo=0;sprop-stereo=0;cbr=1"

      // 3. 查找并替换已有的 fmtp 或者是插入新的
      val fmtpMatch = Regex("a=fmtp:$pt.*").find(sdp)
      // String.replace swaps every occurrence of the matched text, and ".*" stops at the line end,
      // so the CRLF after the old fmtp line is kept.
      return if (fmtpMatch != null) {
        // 替换现有的 fmtp 行
        sdp.replace(fmtpMatch.value, fmtpValue)
      } else {
        // 如果没有 fmtp 行，则在 rtpmap 后面插入
        sdp.replace(match.value, "${match.value}\r\n$fmtpValue")
      }
    }
    Log.w(TAG, "Opus codec not found in SDP")
    return sdp
  }

  /**
   * Adds the session-level trickle option once. Example: "v=0…t=0 0\r\nm=audio…" becomes "…t=0
   * 0\r\na=ice-options:trickle\r\nm=audio…"; without a "t=0 0" line it is appended at the end.
   */
  private fun ensureTrickleIce(sdp: String): String {
    val attr = "a=ice-options:trickle"
    return when {
      sdp.contains(attr) -> sdp
      // replaceFirst touches only the first timing line.
      sdp.contains("t=0 0") -> sdp.replaceFirst("t=0 0", "t=0 0\r\n$attr")
      else -> "$sdp\r\n$attr"
    }
  }

  /**
   * Suspends until SetLocalDescriptionObserver reports, or fails at once when the connection was
   * disposed.
   */
  private suspend fun setLocalDescription(offer: SessionDescription) = suspendCancellableCoroutine<Unit> { cont ->
    runOnRtcThread {
      synchronized(pcLock) {
        val pc = peerConnection
        if (pc != null) {
          pc.setLocalDescription(SetLocalDescriptionObserver(cont), offer)
        } else {
          cont.resumeWithException(Exception("PeerConnection was closed"))
        }
      }
    }
  }

  /**
   * Same pattern as setLocalDescription, applied to the server's answer.
   */
  private suspend fun setRemoteDescription(answer: SessionDescription) = suspendCancellableCoroutine<Unit> { cont ->
    runOnRtcThread {
      synchronized(pcLock) {
        val pc = peerConnection
        if (pc != null) {
          pc.setRemoteDescription(SetRemoteDescriptionObserver(cont), answer)
        } else {
          cont.resumeWithException(Exception("PeerConnection was closed"))
        }
      }
    }
  }

  /**
   * Creates the thread only when thread or handler is missing, so repeated initialize calls share
   * one thread until disconnect quits it.
   */
  private fun ensureRtcThread() {
    if (rtcThread != null && rtcHandler != null) {
      return
    }
    val thread = HandlerThread("WebRTCThread")
    thread.start()
    rtcThread = thread
    rtcHandler = Handler(thread.looper)
    Log.d(TAG, "RTC HandlerThread started")
  }

  /**
   * Fire-and-forget: runs inline when there is no RTC handler or the caller is already on the RTC
   * looper, and posts otherwise.
   */
  private fun runOnRtcThread(block: () -> Unit) {
    val handler = rtcHandler
    if (handler == null) {
      block()
      return
    }
    // Comparing loopers avoids posting from the RTC thread to itself, which would delay the block
    // behind queued work.
    if (Looper.myLooper() == handler.looper) {
      block()
    } else {
      handler.post { block() }
    }
  }

  /**
   * Blocking variant: the caller waits on a latch for the posted block. Calling from the RTC
   * thread runs inline, since waiting for its own queue would never return.
   */
  private fun runOnRtcThreadSync(block: () -> Unit) {
    val handler = rtcHandler
    if (handler == null) {
      block()
      return
    }
    if (Looper.myLooper() == handler.looper) {
      block()
      return
    }

    // The latch's countDown/await pair makes the failure written on the RTC thread visible to the
    // waiting thread.
    val latch = CountDownLatch(1)
    var failure: Throwable? = null
    handler.post {
      try {
        block()
      } catch (t: Throwable) {
        failure = t
      } finally {
        latch.countDown()
      }
    }
    // Waits with no timeout, so a block that never finishes blocks the caller too.
    latch.await()
    // Any Throwable from the block reaches the caller wrapped in RuntimeException.
    failure?.let { throw RuntimeException(it) }
  }

  /**
   * Every failure (HTTP error, auth error, empty body, bad JSON, empty list) ends in the one-entry
   * default STUN list, because the outer catch also catches the exception thrown for 401/403.
   */
  private fun fetchIceServers(): List<PeerConnection.IceServer> {
    return try {
      val url = "$apiBaseUrl/api/webrtc/ice-servers"
      Log.d(TAG, "Fetching ICE servers from: $url")

      val request = Request.Builder()
        .url(url)
        .get()
        .authHeaders(includeJsonContentType = false)
        .build()

      // Synchronous OkHttp call; it runs on the IO coroutine started by connect.
      val response = http.newCall(request).execute()
      response.use {
        // This throw is caught by the outer catch below, so it only changes the log message.
        if (response.code == 401 || response.code == 403) {
          throw Exception("Unauthorized to fetch ICE servers (HTTP ${response.code})")
        }
        if (!response.isSuccessful) {
          Log.w(TAG, "Failed to fetch ICE servers (HTTP ${response.code}), using default STUN")
          return listOf(defaultStun())
        }

        val json = response.body?.string().orEmpty()
        if (json.isEmpty()) {
          Log.w(TAG, "Empty ICE servers response, using default STUN")
          return listOf(defaultStun())
        }
        val obj = JSONObject(json)
        // Accepts camelCase or snake_case keys; a body with neither falls through to the
        // empty-array fallback.
        val arr = when {
          obj.has("iceServers") -> obj.getJSONArray("iceServers")
          obj.has("ice_servers") -> obj.getJSONArray("ice_servers")
          else -> JSONArray()
        }
        if (arr.length() == 0) {
          Log.w(TAG, "ICE servers array is empty, using default STUN")
          return listOf(defaultStun())
        }
        val servers = mutableListOf<PeerConnection.IceServer>()
        for (i in 0 until arr.length()) {
          val item = arr.getJSONObject(i)
          // "urls" may be a string or a JSON array; entries with another type or no urls are
          // skipped without failing the whole list.
          val urlsElement = if (item.has("urls")) item.get("urls") else null
          val username = if (item.has("username")) item.getString("username") else null
          val credential = if (item.has("credential")) item.getString("credential") else null
          if (urlsElement is String) {
            val builder = PeerConnection.IceServer.builder(urlsElement)
            // Credentials are attached only to TURN URLs and only when both username and
            // credential are present; STUN entries never carry them.
            if (urlsElement.startsWith("turn:") || urlsElement.startsWith("turns:")) {
              if (username != null && credential != null) {
                builder.setUsername(username).setPassword(credential)
              }
            }
            servers.add(builder.createIceServer())
          } else if (urlsElement is JSONArray) {
            val urls = mutableListOf<String>()
            for (k in 0 until urlsElement.length()) urls.add(urlsElement.getString(k))
            val builder = PeerConnection.IceServer.builder(urls)
            // For an array entry, one TURN URL is enough for the credentials to go on the whole
            // entry.
            if (urls.any { it.startsWith("turn:") || it.startsWith("turns:") }) {
              if (username != null && credential != null) {
                builder.setUsername(username).setPassword(credential)
              }
            }
            servers.add(builder.createIceServer())
          }
        }
        // Covers a list whose entries were all skipped.
        if (servers.isEmpty()) listOf(defaultStun()) else servers
      }
    } catch (e: Exception) {
      // Parse and network errors land here as well.
      Log.e(TAG, "Exception fetching ICE servers, using default STUN", e)
      listOf(defaultStun())
    }
  }

  private fun defaultStun(): PeerConnection.IceServer =
    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()

  /**
   * Adds a Bearer header only for a non-blank token; the JSON content type is optional, so the GET
   * request can omit it.
   */
  private fun Request.Builder.authHeaders(includeJsonContentType: Boolean = true): Request.Builder {
    if (includeJsonContentType) {
      addHeader("Content-Type", "application/json")
    }
    authToken?.let { if (it.isNotBlank()) addHeader("Authorization", "Bearer $it") }
    return this
  }

  /**
   * Blocking POST run from the connect coroutine. The SDP is rewritten for Opus and trickle first,
   * then the answer is parsed and connectionId and trickleIceEnabled are set as side effects.
   */
  private fun sendOfferToServer(offer: SessionDescription): SessionDescription {
    val role = roleId ?: throw Exception("roleId is required")
    val url = "$apiBaseUrl/api/offer"
    // Opus parameters are changed first, then the trickle option is added; the local description
    // keeps the unmodified SDP.
    val sdp = ensureTrickleIce(modifySdpForOpus(offer.description))
    val payload = JSONObject().apply {
      put("sdp", sdp)
      put("type", offer.type.canonicalForm())
      // Reset before the request is built, so a failed offer never leaves request data from an
      // earlier session.
      lastRequestData = null
      val requestDataPayload = JSONObject().apply {
        put("role_id", role)
        if (targetLanguage.isNotEmpty()) put("language", targetLanguage)
        userId?.let { put("user_id", it) }
        // Overrides cannot replace role_id, language or user_id, because keys already present are
        // skipped.
        requestDataOverrides?.forEach { (key, value) ->
          if (!has(key)) put(key, jsonWrap(value))
        }
      }
      // role_id is always put above, so request_data is always sent and lastRequestData always set
      // here.
      if (requestDataPayload.length() > 0) {
        put("request_data", requestDataPayload)
        // Stored as a separate copy made through toString, so later PATCH payloads cannot alter
        // it.
        lastRequestData = JSONObject(requestDataPayload.toString())
      }
    }

    val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    val request = Request.Builder()
      .url(url)
      .post(body)
      .authHeaders()
      .build()

    http.newCall(request).execute().use { resp ->
      if (!resp.isSuccessful) {
        val errorText = resp.body?.string() ?: "No error body"
        throw Exception("Offer failed: ${resp.code} ${resp.message} - $errorText")
      }

      val text = resp.body?.string() ?: throw Exception("Empty offer response")

      val obj = JSONObject(text)
      // A response without either key keeps the current value, which is null after
      // cleanupServerConnection.
      connectionId = when {
        obj.has("pc_id") -> obj.getString("pc_id")
        obj.has("connection_id") -> obj.getString("connection_id")
        else -> connectionId
      }
      // Trickle defaults to on when the server says nothing, so candidates are PATCHed unless the
      // server sends false.
      trickleIceEnabled = when {
        obj.has("trickle_ice") -> obj.optBoolean("trickle_ice", true)
        obj.has("trickleIce") -> obj.optBoolean("trickleIce", true)
        else -> true
      }
      Log.d(TAG, "Offer response received pcId=${connectionId ?: "unknown"} trickle=$trickleIceEnabled candidatesQueued=${pendingCandidates.size}")

      // The error lists the keys received, to show which fields the server returned.
      if (!obj.has("sdp")) {
        throw Exception("No SDP in server response. Fields: ${obj.keys().asSequence().joinToString(", ")}")
      }

      val answerSdp = obj.getString("sdp")
      // Unknown type strings make fromCanonicalForm throw and fall back to ANSWER, as does a
      // missing type.
      val typeStr = obj.optString("type", "answer")
      val answerType = runCatching { SessionDescription.Type.fromCanonicalForm(typeStr) }
        .getOrDefault(SessionDescription.Type.ANSWER)
      return SessionDescription(answerType, answerSdp)
    }
  }

  /**
   * Gatekeeper run after the answer: it starts a flush only when trickle is on, a connection id
   * exists and candidates are queued; otherwise they stay queued.
   */
  private fun flushPendingCandidates(reason: String = "initial") {
    if (!trickleIceEnabled) {
      Log.d(TAG, "Trickle ICE disabled; keeping ${pendingCandidates.size} queued candidates (reason=$reason)")
      return
    }
    // Candidates also stay queued while the id is missing; onIceCandidate schedules a flush again
    // once the id arrives.
    val pcId = connectionId
    if (pcId.isNullOrEmpty()) {
      Log.d(TAG, "Connection ID missing; defer ICE flush (queued=${pendingCandidates.size}, reason=$reason)")
      return
    }
    if (pendingCandidates.isEmpty()) {
      return
    }
    Log.d(TAG, "Scheduling ICE flush (${pendingCandidates.size} candidates, reason=$reason)")
    scheduleCandidateFlush(0)
  }

  /**
   * Starts the flush coroutine unless one is already running. The connection id is captured now,
   * so the batches of this run all go to that id.
   */
  internal fun scheduleCandidateFlush(delayMs: Long) {
    if (!trickleIceEnabled) {
      return
    }
    val pcId = connectionId ?: return
    // A caller that loses the race returns; its candidates are picked up by the running loop or by
    // its reschedule.
    if (!flushingCandidates.compareAndSet(false, true)) {
      return
    }

    // Runs on an IO thread because sendIceCandidatesToServer blocks on HTTP.
    GlobalScope.launch(Dispatchers.IO) {
      if (delayMs > 0) {
        delay(delayMs)
      }

      var success = false
      try {
        // Candidates added during a PATCH make the outer loop run again instead of waiting for a
        // new schedule.
        while (pendingCandidates.isNotEmpty()) {
          val batch = mutableListOf<IceCandidate>()
          // Drains everything queued at this moment into one batch, so one PATCH carries all of
          // it.
          while (true) {
            val next = pendingCandidates.poll() ?: break
            batch.add(next)
          }

          // A true result can also mean the batch was skipped because the connection was not
          // ready, in which case it is not requeued.
          if (sendIceCandidatesToServer(pcId, batch)) {
            success = true
          } else {
            // Keep the failed batch queued for the next flush
            pendingCandidates.addAll(batch)
            break
          }
        }
      } finally {
        // Cleared before the reschedule check below, so the recursive call can take the flag
        // again.
        flushingCandidates.set(false)
      }

      // Candidates still queued are flushed again; after a failed batch the retry waits
      // CANDIDATE_RETRY_DELAY_MS, so a failing server is not hit in a tight retry loop.
      if (pendingCandidates.isNotEmpty()) {
        scheduleCandidateFlush(if (success) CANDIDATE_FLUSH_DELAY_MS else CANDIDATE_RETRY_DELAY_MS)
      }
    }
  }

  /**
   * Blocking PATCH to /api/offer carrying pc_id, the stored request_data and the candidate list.
   * It returns true on success or when skipped, and false on HTTP failure or any Throwable.
   */
  internal fun sendIceCandidatesToServer(
    pcId: String,
    candidates: List<IceCandidate>
  ): Boolean {
    // An empty batch counts as sent without a request.
    if (candidates.isEmpty()) return true
    // Checks the current state, not the id captured by the flush; after cleanup the batch is
    // reported as sent and therefore dropped.
    if (!trickleIceEnabled || connectionId == null) {
      Log.d(TAG, "Skipping ICE PATCH (connection not ready) queued=${candidates.size}")
      return true
    }
    return try {
      val url = "$apiBaseUrl/api/offer"
      val payload = JSONObject()
      payload.put("pc_id", pcId)
      // Sends a fresh copy each time, so the stored request data is never shared with a payload.
      lastRequestData?.let { existing ->
        payload.put("request_data", JSONObject(existing.toString()))
      }
      val array = JSONArray()
      candidates.forEach { cand ->
        val item = JSONObject()
        item.put("candidate", cand.sdp)
        // A candidate without an mid is sent as "audio"; the m-line index is sent as given.
        item.put("sdp_mid", cand.sdpMid ?: "audio")
        item.put("sdp_mline_index", cand.sdpMLineIndex)
        array.put(item)
      }
      payload.put("candidates", array)
      val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
      val req = Request.Builder()
        .url(url)
        .patch(body)
        .authHeaders()
        .build()
      // use closes the response whichever branch returns.
      http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
          val errText = resp.body?.string()
          Log.w(TAG, "ICE PATCH failed (${candidates.size}): HTTP ${resp.code} ${resp.message} body=$errText")
          return false
        }
        Log.d(TAG, "ICE PATCH sent (${candidates.size} candidates)")
        return true
      }
    } catch (e: Throwable) {
      // Network errors return false, so the caller requeues the batch and retries after
      // CANDIDATE_RETRY_DELAY_MS.
      Log.e(TAG, "ICE PATCH exception (${candidates.size})", e)
      false
    }
  }

  /**
   * Suspends until gathering completes or timeoutMs passes. Returns true when complete or the
   * connection disappeared while waiting, and false with no connection at the start or on timeout;
   * every exit clears the waiter it stored.
   */
  private suspend fun awaitIceGatheringComplete(timeoutMs: Long = 5_000): Boolean {
    // No connection at the start returns false; one disposed while waiting resumes the waiter and
    // gives true.
    val pc = peerConnection ?: return false
    if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
      Log.d(TAG, "ICE gathering already complete")
      return true
    }

    var currentCont: CancellableContinuation<Unit>? = null
    return try {
      withTimeout(timeoutMs) {
        // State is checked again under the monitor, so a COMPLETE event arriving between the first
        // check and registration cannot be missed.
        suspendCancellableCoroutine<Unit> { cont ->
          synchronized(this@WebRTCTransportAndroid) {
            val currentPc = peerConnection
            if (currentPc == null || currentPc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
              cont.resume(Unit)
            } else {
              iceGatheringContinuation = cont
              currentCont = cont
            }
          }
          // Clears the waiter only if it is still this one, so a newer waiter is not dropped by an
          // old cancellation.
          cont.invokeOnCancellation {
            synchronized(this@WebRTCTransportAndroid) {
              if (iceGatheringContinuation === cont) {
                iceGatheringContinuation = null
              }
            }
          }
        }
      }
      // After a normal resume the field is normally already null; the identity check keeps a newer
      // waiter intact.
      synchronized(this) {
        if (iceGatheringContinuation === currentCont) iceGatheringContinuation = null
      }
      true
    } catch (e: TimeoutCancellationException) {
      // Timeout is not an error: the caller proceeds with whatever candidates exist.
      Log.w(TAG, "ICE gathering timeout (${timeoutMs}ms); proceeding with partial candidates")
      synchronized(this) {
        if (iceGatheringContinuation === currentCont) iceGatheringContinuation = null
      }
      false
    } catch (t: Throwable) {
      synchronized(this) {
        if (iceGatheringContinuation === currentCont) iceGatheringContinuation = null
      }
      throw t
    }
  }

  /**
   * Resets the per-session signaling state. Clearing the flushing flag lets a new session start
   * flushing even if an earlier flush coroutine has not finished.
   */
  private fun cleanupServerConnection() {
    connectionId = null
    trickleIceEnabled = false
    lastRequestData = null
    pendingCandidates.clear()
    flushingCandidates.set(false)
  }

  /**
   * Returns the fifth space-separated field, which is the address in the candidate line format
   * noted below; lines with five or fewer fields give null.
   */
  private fun extractIpFromCandidate(candidate: String): String? {
    // SDP 候选格式: candidate:<foundation> <component> <transport> <priority> <ip> <port> typ <type> ...
    // 示例: candidate:1 1 udp 2130706431 192.168.1.1 5000 typ host
    val parts = candidate.split(" ")
    // Fewer than five fields leave the candidate unfiltered, since isPrivateIpCandidate treats
    // null as public.
    if (parts.size > 4) return parts[4]
    return null
  }

  /**
   * Any string with a dot is tested as IPv4; anything else as IPv6.
   */
  private fun isPrivateIp(ip: String): Boolean {
    if (ip.contains(".")) {
      // IPv4
      val parts = ip.split(".")
      // Inputs without exactly four numeric parts are treated as public.
      if (parts.size != 4) return false
      val octets = parts.mapNotNull { it.toIntOrNull() }
      if (octets.size != 4) return false

      // 127.0.0.0/8 (Loopback)
      if (octets[0] == 127) return true
      // 10.0.0.0/8 (Private)
      if (octets[0] == 10) return true
      // 172.16.0.0/12 (Private)
      if (octets[0] == 172 && octets[1] in 16..31) return true
      // 192.168.0.0/16 (Private)
      if (octets[0] == 192 && octets[1] == 168) return true
      // 169.254.0.0/16 (Link Local)
      if (octets[0] == 169 && octets[1] == 254) return true
      
      return false
    } else {
      // IPv6
      val lowerIp = ip.lowercase()
      // Prefix checks follow: "fe8".."feb" cover fe80::/10, and "fc"/"fd" cover fc00::/7;
      // "2001:db8::1" matches none and returns false.
      if (lowerIp == "::1") return true
      
      // fe80::/10 (Link Local)
      if (lowerIp.startsWith("fe8") || lowerIp.startsWith("fe9") || 
          lowerIp.startsWith("fea") || lowerIp.startsWith("feb")) return true
      
      // fc00::/7 (Unique Local)
      if (lowerIp.startsWith("fc") || lowerIp.startsWith("fd")) return true
      
      return false
    }
  }

  /**
   * Candidates whose address cannot be extracted count as public and are sent.
   */
  private fun isPrivateIpCandidate(candidate: IceCandidate): Boolean {
    val ip = extractIpFromCandidate(candidate.sdp) ?: return false
    return isPrivateIp(ip)
  }

  // =============== PeerConnection.Observer ===============
  override fun onIceCandidate(candidate: IceCandidate) {
    // 过滤私有 IP 候选
    if (isPrivateIpCandidate(candidate)) {
      Log.d(TAG, "Filtered private IP candidate: ${candidate.sdp}")
      return
    }

    // Queued even before the server knows the connection; the flush after the answer sends it.
    pendingCandidates.add(candidate)
    Log.d(TAG, "Local ICE candidate gathered (${candidate.sdpMid}:${candidate.sdpMLineIndex}) - queue=${pendingCandidates.size}")
    // Once signaling is done, each new candidate schedules a 30 ms flush; while one is running,
    // scheduleCandidateFlush returns at once and the running loop picks the candidate up.
    if (trickleIceEnabled && connectionId != null) {
      scheduleCandidateFlush(CANDIDATE_FLUSH_DELAY_MS)
    }
  }

  override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
    Log.i(TAG, "Signaling state changed: $newState")
  }

  override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
    Log.i(TAG, "ICE connection state changed: $newState")
    // CONNECTED and COMPLETED only log the selected route; FAILED is reported as an error while
    // the connection is kept.
    when (newState) {
      PeerConnection.IceConnectionState.CONNECTED,
      PeerConnection.IceConnectionState.COMPLETED -> {
        logConnectionType()
      }
      PeerConnection.IceConnectionState.FAILED -> {
        listener?.onError("ICE connection failed")
      }
      else -> {}
    }
  }

  /**
   * Diagnostic only: reads stats asynchronously and logs the candidate types, addresses and
   * protocol of the selected pair.
   */
  private fun logConnectionType() {
    peerConnection?.getStats { report ->
      var localCandidateType: String? = null
      var remoteCandidateType: String? = null
      var localCandidateAddress: String? = null
      var remoteCandidateAddress: String? = null
      var protocol: String? = null
      var candidatePairId: String? = null

      // A pair counts when nominated or in state "succeeded"; if several match, the last one
      // iterated overwrites the others.
      for (stats in report.statsMap.values) {
        if (stats.type == "candidate-pair") {
          val nominated = stats.members["nominated"] as? Boolean ?: false
          val state = stats.members["state"] as? String
          // Addresses come from "address" when present, otherwise from "ip".
          if (nominated || state == "succeeded") {
            candidatePairId = stats.id
            val localId = stats.members["localCandidateId"] as? String
            val remoteId = stats.members["remoteCandidateId"] as? String
            
            localId?.let { id ->
              val localCandidate = report.statsMap[id]
              if (localCandidate != null) {
                localCandidateType = localCandidate.members["candidateType"] as? String
                localCandidateAddress = localCandidate.members["address"] as? String
                  ?: localCandidate.members["ip"] as? String
                protocol = localCandidate.members["protocol"] as? String
              }
            }

            remoteId?.let { id ->
              val remoteCandidate = report.statsMap[id]
              if (remoteCandidate != null) {
                remoteCandidateType = remoteCandidate.members["candidateType"] as? String
                remoteCandidateAddress = remoteCandidate.members["address"] as? String
                  ?: remoteCandidate.members["ip"] as? String
              }
            }
          }
        }
      }

      // Checked in order relay, srflx, host on both sides, prflx. Example: local "host" with
      // remote "srflx" is labelled srflx, since the second rule matches first.
      val connectionMode = when {
        localCandidateType == "relay" || remoteCandidateType == "relay" -> "TURN 中继 (relay)"
        localCandidateType == "srflx" || remoteCandidateType == "srflx" -> "STUN 穿透 (srflx)"
        localCandidateType == "host" && remoteCandidateType == "host" -> "直连 (host)"
        localCandidateType == "prflx" || remoteCandidateType == "prflx" -> "对等发现 (prflx)"
        else -> "未知"
      }

      Log.w(TAG, "========== WebRTC 连接类型诊断 ==========")
      Log.w(TAG, "连接模式: $connectionMode")
      Log.w(TAG, "本地候选类型: $localCandidateType")
      Log.w(TAG, "远程候选类型: $remoteCandidateType")
      Log.w(TAG, "本地地址: $localCandidateAddress")
      Log.w(TAG, "远程地址: $remoteCandidateAddress")
      Log.w(TAG, "传输协议: $protocol")
      Log.w(TAG, "候选对ID: $candidatePairId")
      Log.w(TAG, "==========================================")
    }
  }

  override fun onIceConnectionReceivingChange(receiving: Boolean) {}

  override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
    Log.i(TAG, "ICE gathering state changed: $newState")
    // Only COMPLETE wakes a waiter; the waiter is taken under the monitor and resumed outside it.
    if (newState == PeerConnection.IceGatheringState.COMPLETE) {
      val gatheringCont = synchronized(this) {
        val cont = iceGatheringContinuation
        iceGatheringContinuation = null
        cont
      }
      gatheringCont?.resume(Unit)
    }
  }

  override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

  override fun onAddStream(stream: MediaStream?) {}

  override fun onRemoveStream(stream: MediaStream?) {}

  /**
   * A channel opened by the remote side replaces the current dataChannel reference and gets this
   * class as its observer, so sendMessage and the heartbeat use the newest channel.
   */
  override fun onDataChannel(dc: DataChannel?) {
    dataChannel = dc
    dc?.registerObserver(this)
  }

  override fun onRenegotiationNeeded() {}

  override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

  override fun onRemoveTrack(receiver: RtpReceiver?) {}

  override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
    Log.i(TAG, "Peer Connection State: $newState")
    // Disconnection is reported at most once per session through notifyDisconnectedOnce; FAILED is
    // reported as an error, and the listener decides whether to tear down.
    when (newState) {
      PeerConnection.PeerConnectionState.CONNECTED -> {
        listener?.onConnected()
      }
      PeerConnection.PeerConnectionState.DISCONNECTED,
      PeerConnection.PeerConnectionState.CLOSED -> {
        notifyDisconnectedOnce()
      }
      PeerConnection.PeerConnectionState.FAILED -> {
        listener?.onError("Peer connection failed")
      }
      else -> {}
    }
  }

  // =============== DataChannel Observer ===============
  override fun onBufferedAmountChange(previousAmount: Long) {}
  /**
   * Checks the state of the current dataChannel, which may be a different channel from the one
   * that fired. OPEN starts the heartbeat and sends a client-ready JSON message; CLOSING or CLOSED
   * stops the heartbeat.
   */
  override fun onStateChange() {
    val state = dataChannel?.state()
    Log.d(TAG, "DataChannel state changed: $state")
    // The heartbeat starts before client-ready is sent; both use the same channel.
    if (state == DataChannel.State.OPEN) {
      startPingHeartbeat()
      // Send client-ready message
      try {
        val clientReady = JSONObject().apply {
          put("label", "rtvi-ai")
          put("type", "client-ready")
          put("data", JSONObject().apply {
            put("version", "1.0.0")
          })
          // The id and timestamp read the clock separately, so they can differ by a millisecond.
          put("id", "ready-${System.currentTimeMillis()}")
          put("timestamp", System.currentTimeMillis())
        }
        val data = clientReady.toString().toByteArray(Charsets.UTF_8)
        val buf = ByteBuffer.wrap(data)
        dataChannel?.send(DataChannel.Buffer(buf, false))
      } catch (e: Exception) {
        Log.e(TAG, "Failed to send client-ready message: ${e.message}", e)
      }
    } else if (state == DataChannel.State.CLOSED || state == DataChannel.State.CLOSING) {
      stopPingHeartbeat()
    }
  }
  /**
   * Decodes the whole buffer as UTF-8 text and passes it to the listener, whether or not the
   * binary flag is set.
   */
  override fun onMessage(buffer: DataChannel.Buffer?) {
    if (buffer == null) return
    try {
      // Copies remaining() bytes, which advances the buffer position; the buffer must not be read
      // again afterwards.
      val bytes = ByteArray(buffer.data.remaining())
      buffer.data.get(bytes)
      val text = String(bytes, Charsets.UTF_8)
      Log.d(TAG, "onMessage -----------: $text")
      listener?.onMessage(text)
    } catch (e: Exception) {
      Log.w(TAG, "onMessage parse failed: ${e.message}")
    }
  }

  /**
   * Splits PCM into 10 ms frames for the external module and stamps them 10 ms apart, starting
   * from the current monotonic time. It returns false when there is no module, and true after
   * pushing even zero frames.
   */
  fun writeAudioData(data: ByteArray): Boolean {
    val module = externalAudioModule
    if (module == null) {
      Log.w(TAG, "writeAudioData() called but external audio module unavailable")
      return false
    }

    // 16-bit samples are assumed: 48000 / 100 * 1 * 2 = 960 bytes per 10 ms at the configured 48
    // kHz mono.
    val frameBytes = module.config.sampleRate / 100 * module.config.channels * 2
    if (frameBytes <= 0) {
      return false
    }

    // Read once, so a mute toggled mid-call applies from the next call onward.
    val muted = micMuted
    var offset = 0
    var timestampUs = System.nanoTime() / 1000

    // Only whole frames are pushed: with 2000 bytes, two frames (1920 bytes) go out and the
    // trailing 80 bytes are discarded.
    while (offset + frameBytes <= data.size) {
      // Muted input becomes zero-filled frames of the same size, so capture timing keeps running
      // while sending silence.
      val frame = if (muted) {
        ByteArray(frameBytes)
      } else {
        data.copyOfRange(offset, offset + frameBytes)
      }

      // Each frame gets a timestamp 10 000 µs after the previous one, based on frame count rather
      // than arrival time.
      module.pushCaptureAudio(frame, timestampUs)
      if (!muted) {
        listener?.onFftFrame(
          "input",
          frame.copyOf(),
          module.config.sampleRate,
          module.config.channels
        )
      }
      // Microseconds: one 10 ms frame.
      timestampUs += 10_000 // 10ms
      offset += frameBytes
    }

    return true
  }

  /**
   * The compare-and-set lets exactly one caller through between resets done in connect.
   */
  private fun notifyDisconnectedOnce() {
    if (!disconnectedNotified.compareAndSet(false, true)) {
      Log.d(TAG, "onDisconnected already notified, ignore duplicate")
      return
    }
    listener?.onDisconnected()
  }

  /**
   * Forwards BLE PCM to the bridge; nothing happens before initialize or after disconnect.
   */
  fun handleBleAudioFrame(
    payload: ByteArray,
    sampleRate: Int,
    channels: Int,
    frameDurationMs: Int
  ) {
    blePcmBridge?.onBleFrame(payload, sampleRate, channels, frameDurationMs)
  }

  /**
   * Shallow copy keeping only String keys; nested values are converted later by jsonWrap.
   */
  private fun extractRequestData(raw: Any?): Map<String, Any?>? {
    if (raw !is Map<*, *>) return null
    val copy = mutableMapOf<String, Any?>()
    raw.forEach { (key, value) ->
      if (key is String) copy[key] = value
    }
    return copy
  }

  /**
   * Recursively turns Kotlin values into org.json values: null becomes JSONObject.NULL, maps
   * become objects (non-String keys dropped), iterables and arrays become JSONArray, primitives
   * pass through, and anything else becomes its toString().
   */
  private fun jsonWrap(value: Any?): Any? {
    return when (value) {
      null -> JSONObject.NULL
      is JSONObject, is JSONArray -> value
      is Map<*, *> -> JSONObject().apply {
        value.forEach { (k, v) -> if (k is String) put(k, jsonWrap(v)) }
      }
      is Iterable<*> -> JSONArray().apply {
        value.forEach { put(jsonWrap(it)) }
      }
      is Array<*> -> JSONArray().apply {
        value.forEach { put(jsonWrap(it)) }
      }
      is Boolean, is Number, is String -> value
      else -> value.toString()
    }
  }
}

// Helpers to adapt callbacks to suspending functions
private class CreateOfferObserver(private val cont: CancellableContinuation<SessionDescription>) : SdpObserver {
  /**
   * Completes the createOffer continuation with the description or an exception. If withTimeout
   * already cancelled it, kotlinx ignores the late resume.
   */
  override fun onCreateSuccess(desc: SessionDescription?) {
    if (desc != null) {
      Log.i("WebRTCTransport", "✓ Offer created successfully")
      cont.resume(desc)
    } else {
      Log.e("WebRTCTransport", "✗ Offer creation failed: description is null")
      cont.resumeWithException(Exception("Offer creation returned null"))
    }
  }
  override fun onSetSuccess() {}
  override fun onCreateFailure(error: String?) {
    val msg = error ?: "Offer creation failed"
    Log.e("WebRTCTransport", "✗ Offer creation failed: $msg")
    cont.resumeWithException(Exception(msg))
  }
  /**
   * Offer creation does not set a description, so this branch is there only to satisfy the
   * interface; it would still fail the continuation.
   */
  override fun onSetFailure(error: String?) {
    val msg = error ?: "Set failure"
    cont.resumeWithException(Exception(msg))
  }
}

/**
 * Turns setLocalDescription callbacks into a Unit resume or an exception; create callbacks are not
 * used for a set operation.
 */
private class SetLocalDescriptionObserver(private val cont: CancellableContinuation<Unit>) : SdpObserver {
  override fun onCreateSuccess(desc: SessionDescription?) {}
  override fun onSetSuccess() { cont.resume(Unit) }
  override fun onCreateFailure(error: String?) {
    val msg = error ?: "Set local description failed"
    Log.e("WebRTCTransport", "✗ Set local description failed: $msg")
    cont.resumeWithException(Exception(msg))
  }
  override fun onSetFailure(error: String?) {
    val msg = error ?: "Set local description failed"
    Log.e("WebRTCTransport", "✗ Set local description failed: $msg")
    cont.resumeWithException(Exception(msg))
  }
}

/**
 * Same contract as the local-description observer, applied to setting the server's answer.
 */
private class SetRemoteDescriptionObserver(private val cont: CancellableContinuation<Unit>) : SdpObserver {
  override fun onCreateSuccess(desc: SessionDescription?) {}
  override fun onSetSuccess() { cont.resume(Unit) }
  override fun onCreateFailure(error: String?) {
    val msg = error ?: "Set remote description failed"
    Log.e("WebRTCTransport", "✗ Set remote description failed: $msg")
    cont.resumeWithException(Exception(msg))
  }
  override fun onSetFailure(error: String?) {
    val msg = error ?: "Set remote description failed"
    Log.e("WebRTCTransport", "✗ Set remote description failed: $msg")
    cont.resumeWithException(Exception(msg))
  }
}
