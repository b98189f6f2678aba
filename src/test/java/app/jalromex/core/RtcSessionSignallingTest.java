package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Two mesh sessions whose listeners pass each other's messages on as the signal server does: the
 * offer, the answer and the candidates reach each side in order and both sides connect; with
 * simulcast asked for, the offer is munged to three video layers before it is set and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcSessionSignallingTest {

    /** Records a session's events and sends its description and candidates to the other session. */
    private static final class Relay implements SignalListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        volatile RtcSession peer;
        volatile String lastSdp;

        private void send(JSONObject message) {
            peer.receiveMessage(message.toString());
        }

        @Override
        public void onSignalEvent(RtcSession session) {
        }

        @Override
        public void onSessionDescription(UUID participantId, SessionDescription sessionDescription) {
            events.add(sessionDescription.type.canonicalForm());
            lastSdp = sessionDescription.description;
            try {
                send(new JSONObject().put("type", sessionDescription.type.canonicalForm()).put("sdp", sessionDescription.description));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onIceCandidate(UUID participantId, IceCandidate candidate) {
            events.add("candidate");
            try {
                send(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                        .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void onRemoteVideoTrack(UUID participantId, VideoTrack track) {
            events.add("remote video");
        }

        @Override
        public void onRemoteStreamAdded(UUID participantId) {
            events.add("remote stream");
        }

        @Override
        public void onIceGatheringChanged(UUID participantId, PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onSessionDisconnected(UUID participantId) {
        }

        @Override
        public void onPeerDisconnected(UUID participantId) {
        }

        @Override
        public void onPeerFailed(UUID participantId) {
            events.add("failed");
        }
    }

    private Application application;
    private final Relay callerRelay = new Relay();
    private final Relay calleeRelay = new Relay();
    private RtcSession caller;
    private RtcSession callee;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        PeerConnectionFactoryHolder.instance = null;
        RtcCameraManager.instance = null;
        PeerConnectionFactoryHolder.getInstance().initialize(application);
        // The local camera track that both sides send, as the call screen leaves it.
        PeerConnectionFactory factory = PeerConnectionFactoryHolder.getInstance().getFactory();
        RtcCameraManager.getInstance().videoTrack = factory.createVideoTrack("ARDAMSv0", factory.createVideoSource(false));
    }

    @After
    public void tearDown() {
        for (RtcSession session : new RtcSession[] {caller, callee}) {
            if (session != null) {
                session.disconnect(false);
                session.dispose();
            }
        }
        RtcCameraManager.instance = null;
        PeerConnectionFactoryHolder.getInstance().getFactory().dispose();
        PeerConnectionFactoryHolder.instance = null;
    }

    private static CallConfig config(boolean initiator, boolean simulcast) {
        CallConfig config = new CallConfig();
        config.isInitiator = initiator;
        config.turnHosts = new ArrayList<>();
        config.callArchitecture = RoomTopology.MESH;
        config.simulcast = simulcast;
        return config;
    }

    private void startCall(boolean simulcast) {
        caller = new RtcSession(application, config(true, simulcast), callerRelay);
        callee = new RtcSession(application, config(false, false), calleeRelay);
        callerRelay.peer = callee;
        calleeRelay.peer = caller;
        callee.start(true);
        caller.start(true);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void offerAnswerAndCandidatesReachBothSidesInOrderAndConnect() throws InterruptedException {
        startCall(false);

        await("both sides connected", () -> caller.connectionState == 2 && callee.connectionState == 2);

        // The caller's offer goes out before its candidate; its candidate reaches the callee before the
        // callee has an answer, waits, and is applied once the answer is set.
        assertEquals(List.of("offer", "candidate", "remote video", "remote stream"), new ArrayList<>(callerRelay.events));
        assertEquals(List.of("remote video", "remote stream", "answer", "candidate"), new ArrayList<>(calleeRelay.events));
        assertTrue(callee.negotiation.complete);
        assertTrue(callee.pendingCandidates.isEmpty());
        assertTrue(caller.pendingCandidates.isEmpty());
        assertNotNull(caller.remoteVideoTrack);
        assertNotNull(callee.remoteVideoTrack);
    }

    @Test
    public void simulcastOfferCarriesThreeVideoLayersAndIsAnswered() throws InterruptedException {
        startCall(true);

        await("both sides connected", () -> caller.connectionState == 2 && callee.connectionState == 2);

        String offer = callerRelay.lastSdp;
        assertTrue(offer, offer.matches("(?s).*a=ssrc-group:SIM \\d+ \\d+ \\d+\r\n.*"));
        assertEquals(3, offer.split("a=ssrc-group:FID ", -1).length - 1);
        assertEquals(offer, caller.peerConnection.getLocalDescription().description);
        assertEquals(List.of("remote video", "remote stream", "answer", "candidate"), new ArrayList<>(calleeRelay.events));
    }
}
