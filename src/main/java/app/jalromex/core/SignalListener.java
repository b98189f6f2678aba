/*
 * Callbacks for WebRTC signalling and peer-connection events, all but onSignalEvent naming the
 * remote participant by UUID; unlike CallEvents every method is abstract, so an implementor must
 * handle all nine.
 */
package app.jalromex.core;

import java.util.UUID;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public interface SignalListener {
    void onSignalEvent(RtcSession session);
    void onSessionDisconnected(UUID participantId);
    void onIceCandidate(UUID participantId, IceCandidate candidate);
    void onIceGatheringChanged(UUID participantId, PeerConnection.IceGatheringState iceGatheringState);
    void onSessionDescription(UUID participantId, SessionDescription sessionDescription);
    void onRemoteVideoTrack(UUID participantId, VideoTrack track);
    void onPeerDisconnected(UUID participantId);
    void onPeerFailed(UUID participantId);
    void onRemoteStreamAdded(UUID participantId);
}
