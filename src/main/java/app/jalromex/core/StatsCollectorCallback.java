/*
 * Turns a WebRTC stats report into a rate of received bytes and starts the next round of
 * PhoneRTCPlugin.getNetworkStats with it. The call carries the running baseline plus that rate,
 * the attempt count plus one, and the original listener.
 */
package app.jalromex.core;

import ast.com.dooble.phonertc.PhoneRTCPlugin;

import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class StatsCollectorCallback implements RTCStatsCollectorCallback {
    public final PhoneRTCPlugin plugin;
    public final CallbackListener listener;
    public final RtcSession session;
    public final Long baseline;
    public final int attempt;

    public StatsCollectorCallback(
            PhoneRTCPlugin plugin,
            RtcSession session,
            Long baseline,
            int attempt,
            CallbackListener listener) {
        this.plugin = plugin;
        this.session = session;
        this.baseline = baseline;
        this.attempt = attempt;
        this.listener = listener;
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport report) {
        Map<String, RTCStats> statsMap = report.getStatsMap();

        for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
            // Only candidate pairs that have received data count. Each pair that qualifies starts
            // its own getNetworkStats call.
            if (entry.getValue().getType().equals("candidate-pair") &&
                    ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).longValue() != 0) {
                // Example: a timestamp of 30,000,000 µs is 30,000 ms. With session.startTime at
                // 20,000 that gives 10 s, and 500,000 bytes received over 10 s adds a rate of
                // 50,000 to baseline.
                long currentTimeMillis = (long) entry.getValue().getTimestampUs() / 1000;
                // Math.max keeps the divisor at least 1, so a pair seen within the first second,
                // or a startTime later than the timestamp, cannot cause a division by zero.
                long timeDiff = Math.max((currentTimeMillis - session.startTime) / 1000, 1L);
                long rate = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).longValue() / timeDiff;
                Long newRate = baseline + rate;

                // If starting the next round fails, the failure is logged and the loop goes on
                // with the remaining entries.
                try {
                    plugin.getNetworkStats(attempt + 1, newRate, listener);
                } catch (Exception e) {
                    LogService.error("PhoneRTCPlugin", "onStatsDelivered error: ", e);
                }
            }
        }
    }
}
