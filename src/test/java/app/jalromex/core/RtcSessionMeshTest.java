package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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
 * Two mesh sessions signalling to each other in the messages MeshCallListener sends: the offer,
 * the answer and candidates that arrive before the description they belong to.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcSessionMeshTest {

    /**
     * Keeps each outgoing signalling message of one session, as MeshCallListener words it.
     */
    static final class Outbox implements SignalListener {
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        volatile boolean gatheringComplete;
        volatile boolean disconnected;

        @Override
        public void onSignalEvent(RtcSession session) {
        }

        @Override
        public void onSessionDisconnected(UUID participantId) {
            disconnected = true;
        }

        @Override
        public void onIceCandidate(UUID participantId, IceCandidate candidate) {
            try {
                messages.add(new JSONObject().put("type", "candidate").put("label", candidate.sdpMLineIndex)
                        .put("id", candidate.sdpMid).put("candidate", candidate.sdp));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onIceGatheringChanged(UUID participantId, PeerConnection.IceGatheringState state) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                gatheringComplete = true;
            }
        }

        @Override
        public void onSessionDescription(UUID participantId, SessionDescription description) {
            try {
                messages.add(new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onRemoteVideoTrack(UUID participantId, VideoTrack track) {
        }

        @Override
        public void onPeerDisconnected(UUID participantId) {
            messages.add(new JSONObject());
        }

        @Override
        public void onPeerFailed(UUID participantId) {
        }

        @Override
        public void onRemoteStreamAdded(UUID participantId) {
        }

        /** Everything sent so far, once gathering is complete: the description first. */
        List<JSONObject> drain() throws Exception {
            waitFor(() -> gatheringComplete);
            List<JSONObject> all = new ArrayList<>();
            messages.drainTo(all);
            return all;
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static CallConfig config(boolean initiator) {
        CallState state = new CallState();
        state.enabled = initiator;
        state.owner = RoomTopology.MESH;
        state.participants = new ArrayList();
        return new CallConfig(state);
    }

    @Test
    public void candidatesWaitForTheDescriptionsAndBothSidesConnect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Outbox outA = new Outbox();
        Outbox outB = new Outbox();
        RtcSession caller = new RtcSession(context, config(true), outA);
        RtcSession callee = new RtcSession(context, config(false), outB);

        caller.start(false);
        callee.start(false);
        List<JSONObject> fromCaller = outA.drain();
        assertEquals("offer", fromCaller.get(0).getString("type"));
        assertTrue("the callee says nothing before the offer", outB.messages.isEmpty());

        // the caller's candidates overtake its offer: the callee keeps them
        List<JSONObject> candidates = fromCaller.subList(1, fromCaller.size());
        assertFalse(candidates.isEmpty());
        for (JSONObject candidate : candidates) {
            callee.receiveMessage(candidate.toString());
        }
        assertEquals(candidates.size(), callee.pendingCandidates.size());

        // the offer is answered, and the kept candidates are applied once the answer is set
        callee.receiveMessage(fromCaller.get(0).toString());
        List<JSONObject> fromCallee = outB.drain();
        assertEquals("answer", fromCallee.get(0).getString("type"));
        waitFor(() -> callee.pendingCandidates.isEmpty());

        // on the caller's side the callee's candidates also wait for the answer
        for (JSONObject candidate : fromCallee.subList(1, fromCallee.size())) {
            caller.receiveMessage(candidate.toString());
        }
        assertEquals(fromCallee.size() - 1, caller.pendingCandidates.size());
        caller.receiveMessage(fromCallee.get(0).toString());

        waitFor(() -> caller.connectionState == 2 && callee.connectionState == 2);
        assertTrue(caller.pendingCandidates.isEmpty());

        // "bye" ends the other side without a bye of its own
        callee.receiveMessage(new JSONObject().put("type", "bye").toString());
        assertTrue(outB.disconnected);
        assertEquals(2, callee.state);
        assertTrue(outB.messages.isEmpty());
        caller.disconnect(true);
        assertEquals(1, outA.messages.size());
        caller.dispose();
        callee.dispose();
    }

    @Test
    public void aPeerLeavingKeepsTheFactoryForTheSessionsThatRemain() {
        Context context = RuntimeEnvironment.getApplication();
        RTCCallManager callManager = new RTCCallManager();
        MeshCallListener listener = new MeshCallListener(new CallSessionHandler(callManager));
        RtcSession first = new RtcSession(context, config(true), listener);
        RtcSession second = new RtcSession(context, config(true), listener);
        callManager.sessions.add(first);
        callManager.sessions.add(second);
        PeerConnectionFactory factory = PeerConnectionFactoryHolder.getInstance().getFactory();

        first.disconnect(false);
        assertSame(factory, PeerConnectionFactoryHolder.getInstance().factory);
        second.disconnect(false);
        assertNull(PeerConnectionFactoryHolder.getInstance().factory);
    }
}
