// Stand-in for org.webrtc.RTCStats (libwebrtc): one stats object (type, id and its members).
package org.webrtc;

import java.util.Map;

/**
 * No getTimestampUs here, unlike libwebrtc's.
 */
public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
