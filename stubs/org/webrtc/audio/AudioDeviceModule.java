// Stand-in for org.webrtc.audio.AudioDeviceModule (libwebrtc's Android SDK): the audio device module that
// a PeerConnectionFactory is built with; getNative hands the engine the module's native handle.
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNative(long webrtcEnvRef);

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);

    boolean setNoiseSuppressorEnabled(boolean enabled);

    boolean setPreferredMicrophoneFieldDimension(float dimension);
}
