// Stand-in for org.webrtc.SdpObserver (libwebrtc): the outcome of creating or applying a description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
