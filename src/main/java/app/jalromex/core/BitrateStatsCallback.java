/*
 * Receives an RTCStatsReport when the peer's stats are collected, folds it into a single long and
 * hands that to the CallbackListener as a decimal string. The peer supplies the reference start
 * time for the rate.
 */
package app.jalromex.core;

import io.jalromex.CallbackListener;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class BitrateStatsCallback implements RTCStatsCollectorCallback {
    public final Long startBytes;
    public final RtcSession peer;
    public final CallbackListener listener;

    public BitrateStatsCallback(Long startBytes, RtcSession peer, CallbackListener listener) {
        this.startBytes = startBytes;
        this.peer = peer;
        this.listener = listener;
    }

    /**
     * Starts from startBytes and adds, for each stat with a nonzero bytesReceived, the bytes
     * received per whole second (at least one) since peer.startTime.
     */
    @Override
    public void onStatsDelivered(RTCStatsReport statsReport) {
        Long bits = startBytes;
        for (Map.Entry<String, RTCStats> entry : statsReport.getStatsMap().entrySet()) {
            if (entry.getValue().getMembers().get("bytesReceived") != null && ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).longValue() != 0) {
                // The stat timestamp is in microseconds, so dividing by 1000 gives milliseconds,
                // and peer.startTime must be in milliseconds too; e.g. a timestamp of 12,000,000
                // µs with startTime 2,000 gives diff 10,000.
                long diff = ((long) entry.getValue().getTimestampUs() / 1000) - peer.startTime;
                // Whole seconds elapsed, floored at 1 so a stat from the first second, or one with
                // a later start time, never divides by zero; 10,000 ms gives 10, 500 ms gives 1,
                // and 50,000 bytes over 10 s then adds 5,000.
                long diff2 = Math.max(diff / 1000, 1L);
                long calc = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).longValue() / diff2;
                bits += calc;
            }
        }
        listener.onResponse(String.valueOf(bits));
    }
}
