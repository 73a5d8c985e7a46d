// Stand-in for org.webrtc.MediaSource (libwebrtc): a source of media that can be disposed.
package org.webrtc;

public class MediaSource {
    /**
     * Frees nothing here; libwebrtc's frees the native source.
     */
    public void dispose() {}
}
