/*
 * Receives WebRTC's results for the remote session description of an RtcSession and drives the
 * next negotiation step from shared session state. When the remote description is set and
 * negotiation is complete, queued ICE candidates are applied. When negotiation is not complete and
 * an answer is pending, the flag is cleared and an answer is created through the session's local
 * observer. Failures are only logged.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class RemoteSdpObserver implements SdpObserver {

    public final RtcSession session;

    public RemoteSdpObserver(RtcSession session) {
        this.session = session;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        LogService.info("RemoteSdpObserver", "onCreateSuccess, type: " + sessionDescription.type + ", description: " + sessionDescription.description);
        // getClass() throws NullPointerException when callbacks is null. Every callback here
        // makes the same call.
        session.callbacks.getClass();
    }

    @Override
    public void onSetSuccess() {
        LogService.info("RemoteSdpObserver", "onSetSuccess");
        SessionDescription remoteDescription = session.peerConnection != null ? session.peerConnection.getRemoteDescription() : null;
        // Candidates are applied only once the peer connection reports a remote description, since
        // WebRTC cannot add them before one exists.
        if (session.negotiation.complete) {
            if (session.peerConnection != null && remoteDescription != null) {
                RtcSession.applyPendingIceCandidates(session);
            }
        } else {
            if (session.peerConnection != null && session.answerPending) {
                // Cleared before createAnswer so that a later onSetSuccess does not create a
                // second answer.
                session.answerPending = false;
                session.peerConnection.createAnswer(session.localObserver, session.sdpConstraints);
            }
        }
        session.callbacks.getClass();
    }

    @Override
    public void onCreateFailure(String s) {
        LogHelper.logError("onCreateFailure: ", s, "RemoteSdpObserver");
        session.callbacks.getClass();
    }

    @Override
    public void onSetFailure(String s) {
        LogHelper.logError("onSetFailure: ", s, "RemoteSdpObserver");
        session.callbacks.getClass();
    }
}
