/*
 * Receives peer-connection events for the publishing session held by an SfuCaller and relays them
 * to the signal server. A local offer is wrapped with the session and handle ids and sent as
 * publisher session media. That send settles the shared creating flag and the sessionResult
 * future. ICE candidates are trickled through videoRoomApi, and a disconnect releases and disposes
 * the publisher and tells the server to drop it. Several callbacks are left empty.
 */
package app.jalromex.core;

import android.util.Base64;

import io.jalromex.util.log.LogService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public final class SfuPeerObserver implements SignalListener {

    public final SfuCaller session;

    public SfuPeerObserver(final SfuCaller session) {
        this.session = session;
    }

    @Override
    public void onSignalEvent(final RtcSession session) {
        // no-op
    }

    /**
     * Fires the end of the whole call with PEER_CONNECTION_FAILED; no stream is attached here.
     */
    @Override
    public void onRemoteStreamAdded(final UUID sessionKey) {
        LogService.debug("RTCCallManager", "onPeerConnectionFailed sessionKey: " + sessionKey);
        this.session.callManager.endCall(CallEndReason.PEER_CONNECTION_FAILED);
    }

    @Override
    public void onPeerFailed(final UUID sessionKey) {
    }

    @Override
    public void onSessionDescription(final UUID sessionKey, final SessionDescription sessionDescription) {
        try {
            // Only an offer is published. Any other description type sends nothing and leaves
            // sessionResult pending.
            if (sessionDescription.type.equals(SessionDescription.Type.OFFER)) {
                JSONObject publishObject = new JSONObject();
                final String sdp = sessionDescription.description;
                final String type = sessionDescription.type.canonicalForm();

                publishObject.put("type", type);
                publishObject.put("sdp", sdp);

                // Reparsing requestBody's text makes a separate object, so the keys added below do
                // not change the shared request body.
                JSONObject publishMetaObject = new JSONObject(session.requestBody.toString());

                // The offer JSON is base64-encoded on a single line because of NO_WRAP, and
                // encoded is set to true next to it. getBytes uses the platform default charset,
                // which is UTF-8 on Android.
                publishMetaObject.put("jsep",
                        Base64.encodeToString(publishObject.toString().getBytes(),
                                Base64.NO_WRAP));
                publishMetaObject.put("sessionId", session.videoRoom.sessionId);
                publishMetaObject.put("pluginHandleId", session.videoRoomApi.handleId);
                publishMetaObject.put("encoded", true);
                publishMetaObject.put("psid", session.sessionId);

                // Each lookup takes two numbers. The pairs (7, 8) and (3, 10) decide video below,
                // and (8, 8) and (3, 11) decide audio.
                ValueConfiguration videoFromConfig =
                        ConfigurationUtil.findConfigurationMatch(
                                session.configurations, 7, 8);

                ValueConfiguration videoSubscribeFromConfig =
                        ConfigurationUtil.findConfigurationMatch(
                                session.configurations, 3, 10);

                // Video is published only when its setting is exactly "T" and its subscribe mode
                // is exactly "SERVER". Any other value, including a change of case, turns it off;
                // audio follows the same rule below.
                final boolean publishVideo = videoFromConfig.value.equals("T")
                        && videoSubscribeFromConfig.value.equals("SERVER");

                ValueConfiguration microphoneFromConfig =
                        ConfigurationUtil.findConfigurationMatch(
                                session.configurations, 8, 8);

                ValueConfiguration microphoneSubscribeFromConfig =
                        ConfigurationUtil.findConfigurationMatch(
                                session.configurations, 3, 11);

                final boolean publishAudio = microphoneFromConfig.value.equals("T")
                        && microphoneSubscribeFromConfig.value.equals("SERVER");

                // The notification runs asynchronously, so this callback returns before the server
                // answers. On success sessionResult resolves to session.publisher; on failure it
                // fails with the same throwable.
                SessionManager.getInstance().sendPublisherSessionMedia(
                        publishMetaObject, publishAudio, publishVideo
                ).whenComplete((value, throwable) -> {
                    // creating is cleared on success and failure alike, before sessionResult
                    // completes, so anything waiting on the future already sees it false.
                    session.creating = false;
                    if (throwable != null) {
                        LogService.error("SfuCaller",
                                "Error while notifying signal server that publisher session is ready",
                                throwable);
                        session.sessionResult.completeExceptionally(throwable);
                    } else {
                        session.sessionResult.complete(session.publisher);
                    }
                });
            }
        } catch (JSONException jsonException) {
            // On a JSON error this is only logged, and sessionResult is not completed on this path.
            LogService.error("SfuCaller",
                    "onLocalSdpSetSuccess: ", jsonException);
        }
    }

    /**
     * Gathering COMPLETE is relayed as a null candidate through the same trickle call; other
     * gathering states send nothing.
     */
    @Override
    public void onIceGatheringChanged(final UUID sessionKey, final PeerConnection.IceGatheringState state) {
        if (state.equals(PeerConnection.IceGatheringState.COMPLETE)) {
            session.videoRoomApi.sendTrickleCandidate(null);
        }
    }

    @Override
    public void onIceCandidate(final UUID sessionKey, final IceCandidate iceCandidate) {
        // Each local candidate is forwarded as soon as it is found, without waiting for gathering
        // to finish.
        session.videoRoomApi.sendTrickleCandidate(iceCandidate);
    }

    @Override
    public void onSessionDisconnected(final UUID sessionKey) {
        // The array is filled with the participant id and then the current user id, the order in
        // which the emit below sends them.
        Object[] args = new Object[2];
        RTCCallManager callManager = session.callManager;
        args[0] = session.participantId;
        LogService.debug("RTCCallManager", "onPublisherSessionDisconnected sessionKey: " + sessionKey
                + "sessions: " + callManager.sessions);
        // Local cleanup starts before the server is told. A failing emit is only logged, so
        // dispose and the mute callback still run.
        callManager.releasePublisher();
        SessionManager sessionManager = SessionManager.getInstance();
        SocketMessenger socketMessenger = SocketMessenger.getInstance();
        args[1] = sessionManager.currentUser.userId;
        // tell the signal server to drop this participant's publisher session
        try {
            socketMessenger.socket.emit("remove_publisher_session_by_participant_id", args);
        } catch (Exception exception) {
            LogService.error("SocketMessenger", "removePublisherSessionByParticipantId", exception);
        }
        callManager.publisher.dispose();
        callManager.callListener.onMuteChanged(callManager.endRequested);
    }

    @Override
    public void onPeerDisconnected(final UUID sessionKey) {
    }

    @Override
    public void onRemoteVideoTrack(final UUID sessionKey, final VideoTrack videoTrack) {
    }
}
