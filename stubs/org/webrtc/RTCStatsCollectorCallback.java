// Stand-in for org.webrtc.RTCStatsCollectorCallback (libwebrtc).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
