// Stand-in for org.webrtc.PeerConnectionFactory (libwebrtc): builds the stand-in PeerConnections. Like the
// real engine, building the factory asks its audio device module for the module's native handle
// (getNative); that module (the native half of com.peltelin.webrtc.NativeBridge, stubs/jni) then calls
// sendCapturedAudio and takePlayoutAudio every 10 ms for the factory's current peer connection.
package org.webrtc;

import android.content.Context;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            PeerConnectionFactory factory = new PeerConnectionFactory();
            if (audioDeviceModule != null) {
                bindNativeModule();
                audioDeviceModule.getNative(factory.envRef);
            }
            return factory;
        }
    }

    // The audio module's library (stubs/jni) implements NativeBridge's native methods. A JVM loads a JNI
    // library into one class loader only, so the system class loader holds it and binds the NativeBridge
    // of each class loader (Robolectric gives each sandbox its own) with RegisterNatives.
    static final class NativeModule {
        static {
            System.loadLibrary("jingle_peerconnection_so");
        }

        static native void bind(Class<?> nativeBridge);
    }

    private static boolean nativeModuleBound;

    private static synchronized void bindNativeModule() {
        if (nativeModuleBound) return;
        try {
            Method bind = Class.forName(NativeModule.class.getName(), true, ClassLoader.getSystemClassLoader())
                .getDeclaredMethod("bind", Class.class);
            bind.setAccessible(true);
            bind.invoke(null, Class.forName("com.peltelin.webrtc.NativeBridge", false, PeerConnectionFactory.class.getClassLoader()));
            nativeModuleBound = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // Without the library NativeBridge stays unbound, as on a device without the engine.
        }
    }

    private static final AtomicLong nextEnvRef = new AtomicLong(1);
    // The peer connection that carries each factory's audio, by the factory's env reference.
    private static final Map<Long, PeerConnection> connections = new ConcurrentHashMap<>();

    private final long envRef = nextEnvRef.getAndIncrement();
    private volatile boolean disposed;

    /**
     * Does nothing here; libwebrtc loads and initializes its native library.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        PeerConnection pc = new PeerConnection(this, config, observer);
        connections.put(envRef, pc);
        return pc;
    }

    /**
     * Unlike libwebrtc, these two skip the disposed check and ignore their arguments.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    // Like the engine's, a disposed factory builds no more peer connections.
    public void dispose() {
        // Only marks the factory; libwebrtc's dispose frees the native factory.
        disposed = true;
    }

    void closed(PeerConnection pc) {
        connections.remove(envRef, pc);
    }

    // Called by the audio device module: one captured 10 ms frame to send.
    static void sendCapturedAudio(long envRef, byte[] frame) {
        PeerConnection pc = connections.get(envRef);
        if (pc != null) pc.sendAudio(frame);
    }

    // Called by the audio device module: the next 10 ms frame of remote audio to play, or null.
    static byte[] takePlayoutAudio(long envRef) {
        PeerConnection pc = connections.get(envRef);
        return pc == null ? null : pc.takePlayout();
    }
}
