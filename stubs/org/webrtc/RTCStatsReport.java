// Stand-in for org.webrtc.RTCStatsReport (libwebrtc): the stats objects of a connection by id.
package org.webrtc;

import java.util.Map;

/**
 * No getTimestampUs here, unlike libwebrtc's.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
