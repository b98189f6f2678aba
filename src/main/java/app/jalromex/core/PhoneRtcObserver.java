/*
 * Turns WebRTC peer and session callbacks into JSON events for the Cordova JavaScript side, all
 * delivered through the one callback context given at construction. Every event goes through
 * sendEvent, which posts on the UI thread and keeps the callback open, so one context carries the
 * whole stream of events. Some callbacks change plugin state first: onSignalEvent registers the
 * session in plugin.sessions, which onRemoteVideoTrack later needs to find; a remote stream or a
 * peer failure marks the lobby bypassed; a session disconnect informs the plugin. A failure to
 * build an event is logged and that event is dropped.
 */
package app.jalromex.core;

import ast.com.dooble.phonertc.PhoneRTCPlugin;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import io.jalromex.util.log.LogService;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public final class PhoneRtcObserver implements SignalListener {
    public final PhoneRTCPlugin plugin;
    public final CallbackContext callbackContext;

    public PhoneRtcObserver(PhoneRTCPlugin plugin, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.callbackContext = callbackContext;
    }

    /**
     * setKeepCallback(true) keeps the JavaScript callback registered after this result; without it
     * Cordova releases the callback after the first event and later events would not arrive. The
     * result is sent from the UI thread, so this method returns before delivery.
     */
    public final void sendEvent(final JSONObject json) {
        this.plugin.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    @Override
    public final void onRemoteStreamAdded(UUID peerId) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", "__answered");
            // The flag and the activity update come before the event, so the UI state has already
            // changed by the time JavaScript sees "__answered".
            this.plugin.lobbyBypassed = true;
            CallActivityController.getInstance().update(this.plugin.cordova.getActivity());

            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "PCObserver.onAddTrack.error: ", ex);
        }

    }

    @Override
    public final void onPeerDisconnected(UUID participantId) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", "bye");

            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "error sending bye message ", ex);
        }

    }

    @Override
    public final void onPeerFailed(UUID participantId) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", "__peerFailed");
            // Same order as onRemoteStreamAdded, but the message is "__peerFailed".
            this.plugin.lobbyBypassed = true;
            CallActivityController.getInstance().update(this.plugin.cordova.getActivity());

            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "PCObserver.onPeerFailed.error: ", ex);
        }

    }

    @Override
    public final void onSessionDisconnected(UUID participantId) {
        // The plugin handles the disconnect before "__disconnected" is sent, and a JSON failure
        // below cannot stop that handling.
        this.plugin.onSessionDisconnect(participantId);

        try {
            JSONObject json = new JSONObject();
            json.put("type", "__disconnected");

            this.sendEvent(json);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "disconnect send __disconnected message ", ex);
        }

    }

    @Override
    public final void onIceGatheringChanged(UUID uuid, PeerConnection.IceGatheringState iceGatheringState) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", "IceGatheringChange");
            e.put("state", iceGatheringState.name());
            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "PCObserver.onIceGatheringChange.error: ", ex);
        }

    }

    @Override
    public final void onIceCandidate(UUID uuid, IceCandidate candidate) {
        try {
            JSONObject e = new JSONObject();
            e.put("type", "candidate");
            // The event uses label for the m-line index, id for the media id and candidate for the
            // SDP line.
            e.put("label", candidate.sdpMLineIndex);
            e.put("id", candidate.sdpMid);
            e.put("candidate", candidate.sdp);
            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "PCObserver.onIceCandidate.error: ", ex);
        }

    }

    @Override
    public final void onRemoteVideoTrack(UUID id, VideoTrack remoteVideoTrack) {
        RtcSession session = this.plugin.sessions.get(id);
        // A track for an id not registered through onSignalEvent is ignored: nothing is added and
        // no event goes out.
        if (session == null) {
            return;
        }
        this.plugin.addRemoteVideoTrack(id, remoteVideoTrack);

        // Only JSONException is caught here; any other exception from building or sending the
        // event propagates to the caller.
        try {
            JSONObject e = new JSONObject();
            e.put("type", "__fetchRemoteVideoStreamConstraints");
            e.put("remoteParticipantId", session.config.remoteParticipantId);
            this.sendEvent(e);
        } catch (JSONException ex) {
            LogService.error("PhoneRTCPlugin", "onRemoteVideoTrack.__fetchRemoteVideoStreamConstraints error: ", ex);
        }
    }

    @Override
    public final void onSessionDescription(UUID uuid, SessionDescription sdp) {
        try {
            JSONObject e = new JSONObject();
            // canonicalForm gives the lowercase WebRTC type, such as "offer" or "answer", so the
            // event type is the SDP type itself.
            e.put("type", sdp.type.canonicalForm());
            e.put("sdp", sdp.description);
            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "onSetSuccess.error: ", ex);
        }

    }

    @Override
    public final void onSignalEvent(RtcSession session) {
        // The session is stored before "__sessionCreated" is sent, so by the time JavaScript has
        // the key it already resolves in sessions; a repeated key replaces the earlier session.
        this.plugin.sessions.put(session.sessionKey, session);

        try {
            JSONObject e = new JSONObject();
            e.put("type", "__sessionCreated");
            e.put("sessionKey", session.sessionKey.toString());
            this.sendEvent(e);
        } catch (Exception ex) {
            LogService.error("PhoneRTCPlugin", "error sending __sessionCreated message ", ex);
        }

    }
}
