// Stand-in for org.webrtc.RTCStats (WebRTC's Android SDK): one stats object (id, type, time, members) as in
// the W3C webrtc-stats names. Counters are BigInteger (64-bit) or Long (32-bit).
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
    }

    public double getTimestampUs() {
        return timestampUs;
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

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{ timestampUs: ").append(timestampUs)
                .append(", type: ").append(type).append(", id: ").append(id);
        for (Map.Entry<String, Object> entry : members.entrySet()) {
            builder.append(", ").append(entry.getKey()).append(": ");
            Object value = entry.getValue();
            if (value instanceof String) {
                builder.append('"').append(value).append('"');
            } else {
                builder.append(value);
            }
        }
        return builder.append(" }").toString();
    }
}
