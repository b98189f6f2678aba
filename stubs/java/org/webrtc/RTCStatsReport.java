// Stand-in for org.webrtc.RTCStatsReport (WebRTC's Android SDK): the stats objects of one getStats call, by
// id.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = Collections.unmodifiableMap(new LinkedHashMap<>(stats));
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{ timestampUs: ").append(timestampUs).append(", stats: [\n");
        boolean first = true;
        for (RTCStats stat : stats.values()) {
            if (!first) {
                builder.append(",\n");
            }
            builder.append(stat);
            first = false;
        }
        return builder.append(" ] }").toString();
    }
}
