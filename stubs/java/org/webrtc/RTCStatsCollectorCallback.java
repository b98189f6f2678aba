// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC's Android SDK): receives a getStats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
