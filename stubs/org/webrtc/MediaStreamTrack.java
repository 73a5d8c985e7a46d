// Stand-in for org.webrtc.MediaStreamTrack (libwebrtc): a track that can be disabled (it then sends silence).
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

    /**
     * Always true here; libwebrtc's returns the native call's result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    boolean enabled() {
        return enabled;
    }
}
