/*
 * Timer task that logs the peer connection's WebRTC stats on each run. It cancels itself once the
 * connection is gone, the session state equals 2 or the connection reports CONNECTED.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.TimerTask;

import org.webrtc.PeerConnection;

public final class RtcStatsTask extends TimerTask {
  
  public final RtcSession session;
  
  public RtcStatsTask(RtcSession session) {
    super();
    this.session = session;
  }
  
  @Override
  public final void run() {
    // The null check comes first, so connectionState is never called on a missing connection.
    if (session.peerConnection == null || session.state == 2 ||
      session.peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
    ) {
      this.cancel();
      
    } else {
      session.peerConnection.getStats(rtcStatsReport -> LogService.info("Session", "rtcStats: " + rtcStatsReport.toString()));
    }
  }

}
