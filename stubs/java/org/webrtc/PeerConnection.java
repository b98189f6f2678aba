// Stand-in for org.webrtc.PeerConnection (WebRTC's Android SDK), with its configuration, ICE servers,
// observer and states. It keeps its local and remote descriptions and its tracks, writes offers and answers
// as SDP from its tracks and the given constraints (audio and video sections, ICE credentials, a DTLS
// fingerprint, ssrc lines; BUNDLE and rtcp-mux as a Janus gateway expects), gathers one host candidate on
// this machine's loopback address, makes remote tracks from the remote description, and reports all of it
// to its observer on the factory's signalling thread, in the order WebRTC does. No media flows: once both
// descriptions are in place and both sides have candidates it reports the connection as connected; its
// stats hold what it has (candidates, ssrcs, tracks) with zero traffic.
package org.webrtc;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /** Which candidates are gathered: NONE and RELAY gather no host candidates, nor does NOHOST. */
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    /** How media sections map to tracks; this stand-in writes Unified Plan SDP (one track a section). */
    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.unmodifiableList(urls), username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One media section: the local track sent in it, the remote track received in it. */
    private static final class Transceiver {
        final String kind;
        String mid;
        MediaStreamTrack sendTrack;
        List<String> streamIds = Collections.emptyList();
        boolean wantsToReceive = true;
        long ssrc;
        long rtxSsrc;
        MediaStreamTrack remoteTrack;
        Long remoteSsrc;

        Transceiver(String kind) {
            this.kind = kind;
        }
    }

    private static final String AUDIO_CODEC = "opus";
    private static final String MID_EXTENSION = "urn:ietf:params:rtp-hdrext:sdes:mid";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<IceServer> iceServers;
    private final IceTransportsType iceTransportsType;
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String cname = randomString(16);
    private final String fingerprint = makeFingerprint();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;

    private final List<Transceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private DatagramSocket hostSocket;
    private boolean closed;
    private boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        this.iceServers = configuration.iceServers == null ? Collections.emptyList() : new ArrayList<>(configuration.iceServers);
        this.iceTransportsType = configuration.iceTransportsType == null ? IceTransportsType.ALL : configuration.iceTransportsType;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnection",
                "Created with " + iceServers.size() + " ICE server(s), policy " + iceTransportsType);
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    /** Sends the track in a media section of its kind; the sections are negotiated by the next offer or answer. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            checkNotDisposed();
            if (closed || track == null) {
                return null;
            }
            for (Transceiver transceiver : transceivers) {
                if (transceiver.sendTrack == track) {
                    return null;
                }
            }
            Transceiver target = null;
            for (Transceiver transceiver : transceivers) {
                if (transceiver.kind.equals(track.kind()) && transceiver.sendTrack == null) {
                    target = transceiver;
                    break;
                }
            }
            if (target == null) {
                target = new Transceiver(track.kind());
                transceivers.add(target);
            }
            target.sendTrack = track;
            target.streamIds = streamIds == null ? Collections.emptyList() : new ArrayList<>(streamIds);
            target.ssrc = randomSsrc();
            target.rtxSsrc = randomSsrc();
        }
        post(() -> {
            boolean stable;
            synchronized (this) {
                stable = !closed && signalingState == SignalingState.STABLE;
            }
            if (stable) {
                observer.onRenegotiationNeeded();
            }
        });
        return new RtpSender(track.id(), track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkNotDisposed();
        post(() -> {
            SessionDescription offer;
            synchronized (this) {
                if (closed) {
                    offer = null;
                } else {
                    offer = new SessionDescription(SessionDescription.Type.OFFER, writeOffer(constraints));
                }
            }
            if (offer == null) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkNotDisposed();
        post(() -> {
            String error = null;
            SessionDescription answer = null;
            synchronized (this) {
                if (closed) {
                    error = "CreateAnswer called when PeerConnection is closed.";
                } else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER
                        || (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER)) {
                    error = "PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.";
                } else {
                    answer = new SessionDescription(SessionDescription.Type.ANSWER, writeAnswer(SdpText.parse(remoteDescription.description), constraints));
                }
            }
            if (error != null) {
                sdpObserver.onCreateFailure(error);
            } else {
                sdpObserver.onCreateSuccess(answer);
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        checkNotDisposed();
        post(() -> {
            List<Runnable> events = new ArrayList<>();
            String error;
            boolean startGathering = false;
            synchronized (this) {
                error = applyLocal(description, events);
                if (error == null && gatheringState == IceGatheringState.NEW) {
                    gatheringState = IceGatheringState.GATHERING;
                    startGathering = true;
                }
            }
            for (Runnable event : events) {
                event.run();
            }
            if (error != null) {
                Logging.log(Logging.Severity.LS_ERROR, "PeerConnection", error);
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            if (startGathering) {
                gatherCandidates();
            }
            checkConnection();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        checkNotDisposed();
        post(() -> {
            List<Runnable> events = new ArrayList<>();
            String error;
            synchronized (this) {
                error = applyRemote(description, events);
            }
            for (Runnable event : events) {
                event.run();
            }
            if (error != null) {
                Logging.log(Logging.Severity.LS_ERROR, "PeerConnection", error);
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            checkConnection();
        });
    }

    /** Takes a remote candidate; false when there is no remote description yet or no section it fits. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            checkNotDisposed();
            if (closed || candidate == null || remoteDescription == null) {
                return false;
            }
            String line = candidate.sdp == null ? "" : candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
            if (!line.startsWith("candidate:") || line.trim().split(" +").length < 8) {
                return false;
            }
            SdpText remote = SdpText.parse(remoteDescription.description);
            boolean fits = remote.sectionByMid(candidate.sdpMid) != null
                    || (candidate.sdpMid == null && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remote.sections.size());
            if (!fits) {
                return false;
            }
            remoteCandidates.add(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, line));
        }
        post(this::checkConnection);
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        checkNotDisposed();
        post(() -> {
            RTCStatsReport report;
            synchronized (this) {
                report = collectStats();
            }
            callback.onStatsDelivered(report);
        });
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            if (hostSocket != null) {
                hostSocket.close();
                hostSocket = null;
            }
        }
        post(() -> {
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        synchronized (this) {
            disposed = true;
        }
    }

    // ---- descriptions ----

    private String applyLocal(SessionDescription description, List<Runnable> events) {
        String kind = description == null ? "null" : description.type.canonicalForm();
        if (closed) {
            return "Failed to set local " + kind + " sdp: Called when PeerConnection is closed.";
        }
        if (description == null) {
            return "SessionDescription is NULL.";
        }
        SdpText sdp;
        try {
            sdp = SdpText.parse(description.description);
        } catch (IllegalArgumentException e) {
            return "Failed to set local " + kind + " sdp: " + e.getMessage();
        }
        SignalingState next;
        switch (description.type) {
            case OFFER:
                next = signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER
                        ? SignalingState.HAVE_LOCAL_OFFER : null;
                break;
            case PRANSWER:
                next = signalingState == SignalingState.HAVE_REMOTE_OFFER || signalingState == SignalingState.HAVE_LOCAL_PRANSWER
                        ? SignalingState.HAVE_LOCAL_PRANSWER : null;
                break;
            default:
                next = signalingState == SignalingState.HAVE_REMOTE_OFFER || signalingState == SignalingState.HAVE_LOCAL_PRANSWER
                        ? SignalingState.STABLE : null;
                break;
        }
        if (next == null) {
            return "Failed to set local " + kind + " sdp: Called in wrong state: " + stateName(signalingState);
        }
        if (description.type != SessionDescription.Type.OFFER
                && sdp.sections.size() != SdpText.parse(remoteDescription.description).sections.size()) {
            return "Failed to set local " + kind + " sdp: The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
        localDescription = description;
        // The ssrcs of the description actually set (it may have been changed after createOffer) are the ones sent.
        for (Transceiver transceiver : transceivers) {
            SdpText.Section section = sdp.sectionByMid(transceiver.mid);
            Long ssrc = section == null ? null : section.firstSsrc();
            if (ssrc != null && transceiver.sendTrack != null) {
                transceiver.ssrc = ssrc;
            }
        }
        changeSignaling(next, events);
        return null;
    }

    private String applyRemote(SessionDescription description, List<Runnable> events) {
        String kind = description == null ? "null" : description.type.canonicalForm();
        if (closed) {
            return "Failed to set remote " + kind + " sdp: Called when PeerConnection is closed.";
        }
        if (description == null) {
            return "SessionDescription is NULL.";
        }
        SdpText sdp;
        try {
            sdp = SdpText.parse(description.description);
        } catch (IllegalArgumentException e) {
            return "Failed to set remote " + kind + " sdp: " + e.getMessage();
        }
        SignalingState next;
        switch (description.type) {
            case OFFER:
                next = signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : null;
                break;
            case PRANSWER:
                next = signalingState == SignalingState.HAVE_LOCAL_OFFER || signalingState == SignalingState.HAVE_REMOTE_PRANSWER
                        ? SignalingState.HAVE_REMOTE_PRANSWER : null;
                break;
            default:
                next = signalingState == SignalingState.HAVE_LOCAL_OFFER || signalingState == SignalingState.HAVE_REMOTE_PRANSWER
                        ? SignalingState.STABLE : null;
                break;
        }
        if (next == null) {
            return "Failed to set remote " + kind + " sdp: Called in wrong state: " + stateName(signalingState);
        }
        if (description.type != SessionDescription.Type.OFFER
                && sdp.sections.size() != SdpText.parse(localDescription.description).sections.size()) {
            return "Failed to set remote " + kind + " sdp: The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
        remoteDescription = description;
        changeSignaling(next, events);

        for (SdpText.Section section : sdp.sections) {
            for (String candidate : section.attributes("candidate")) {
                remoteCandidates.add(new IceCandidate(section.mid(), section.index, "candidate:" + candidate));
            }
            if (section.rejected() || !(section.kind.equals("audio") || section.kind.equals("video"))) {
                continue;
            }
            Transceiver transceiver = transceiverFor(section, description.type == SessionDescription.Type.OFFER);
            if (transceiver == null || !section.sends() || transceiver.remoteTrack != null) {
                continue;
            }
            addRemoteTrack(transceiver, section, events);
        }
        return null;
    }

    /** The transceiver of a remote section; an offer's new sections take a track added before, or a new one. */
    private Transceiver transceiverFor(SdpText.Section section, boolean offer) {
        String mid = section.mid();
        for (Transceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        if (!offer) {
            return null;
        }
        for (Transceiver transceiver : transceivers) {
            if (transceiver.mid == null && transceiver.kind.equals(section.kind)) {
                transceiver.mid = mid;
                return transceiver;
            }
        }
        Transceiver transceiver = new Transceiver(section.kind);
        transceiver.mid = mid != null ? mid : String.valueOf(section.index);
        transceivers.add(transceiver);
        return transceiver;
    }

    private void addRemoteTrack(Transceiver transceiver, SdpText.Section section, List<Runnable> events) {
        String[] msid = section.msid();
        List<String> streamIds = new ArrayList<>();
        String trackId = null;
        if (msid != null) {
            for (int i = 0; i < msid.length - 1; i++) {
                if (!msid[i].equals("-")) {
                    streamIds.add(msid[i]);
                }
            }
            trackId = msid[msid.length - 1];
        } else {
            streamIds.add("default");
        }
        if (trackId == null) {
            trackId = transceiver.kind + transceiver.mid;
        }
        MediaStreamTrack track = transceiver.kind.equals("audio") ? new AudioTrack(trackId, null) : new VideoTrack(trackId, null);
        transceiver.remoteTrack = track;
        transceiver.remoteSsrc = section.firstSsrc();
        List<MediaStream> streams = new ArrayList<>();
        for (String streamId : streamIds) {
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
            }
            stream.add(track);
            streams.add(stream);
        }
        RtpReceiver receiver = new RtpReceiver(transceiver.kind + "-receiver-" + transceiver.mid, track);
        MediaStream[] array = streams.toArray(new MediaStream[0]);
        events.add(() -> observer.onAddTrack(receiver, array));
    }

    private void changeSignaling(SignalingState next, List<Runnable> events) {
        if (signalingState != next) {
            signalingState = next;
            events.add(() -> observer.onSignalingChange(next));
        }
    }

    // ---- SDP writing ----

    private String writeOffer(MediaConstraints constraints) {
        String receiveAudio = constraints == null ? null : constraints.find("OfferToReceiveAudio");
        String receiveVideo = constraints == null ? null : constraints.find("OfferToReceiveVideo");
        applyReceiveConstraint("audio", receiveAudio);
        applyReceiveConstraint("video", receiveVideo);
        for (Transceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                transceiver.mid = nextMid();
            }
        }
        List<String> mids = new ArrayList<>();
        List<String> streamIds = new ArrayList<>();
        for (Transceiver transceiver : transceivers) {
            mids.add(transceiver.mid);
            if (transceiver.sendTrack != null) {
                for (String id : transceiver.streamIds) {
                    if (!streamIds.contains(id)) {
                        streamIds.add(id);
                    }
                }
            }
        }
        StringBuilder sdp = sessionHeader(mids, streamIds);
        for (Transceiver transceiver : transceivers) {
            String direction = direction(transceiver.sendTrack != null, transceiver.wantsToReceive);
            appendTransport(sdp, transceiver.kind, transceiver.mid, "actpass", direction);
            if (transceiver.kind.equals("audio")) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\n")
                        .append("a=rtcp-fb:111 transport-cc\r\n")
                        .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
            } else {
                List<String> codecs = factory.sendCodecs();
                for (int i = 0; i < codecs.size(); i++) {
                    int payloadType = 96 + 2 * i;
                    sdp.append("a=rtpmap:").append(payloadType).append(' ').append(codecs.get(i)).append("/90000\r\n");
                    for (String feedback : new String[] {"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
                        sdp.append("a=rtcp-fb:").append(payloadType).append(' ').append(feedback).append("\r\n");
                    }
                    if (codecs.get(i).equals("VP9")) {
                        sdp.append("a=fmtp:").append(payloadType).append(" profile-id=0\r\n");
                    }
                    sdp.append("a=rtpmap:").append(payloadType + 1).append(" rtx/90000\r\n")
                            .append("a=fmtp:").append(payloadType + 1).append(" apt=").append(payloadType).append("\r\n");
                }
            }
            if (transceiver.sendTrack != null && direction.startsWith("send")) {
                appendSsrcs(sdp, transceiver);
            }
        }
        return sdp.toString();
    }

    /** Legacy OfferToReceive constraints: "true" adds a receive-only section if none of the kind exists. */
    private void applyReceiveConstraint(String kind, String value) {
        if (value == null) {
            return;
        }
        boolean receive = Boolean.parseBoolean(value);
        boolean found = false;
        for (Transceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind)) {
                transceiver.wantsToReceive = receive;
                found = true;
            }
        }
        if (receive && !found) {
            transceivers.add(new Transceiver(kind));
        }
    }

    private String writeAnswer(SdpText offer, MediaConstraints constraints) {
        String receiveAudio = constraints == null ? null : constraints.find("OfferToReceiveAudio");
        String receiveVideo = constraints == null ? null : constraints.find("OfferToReceiveVideo");
        List<String> offeredBundle = offer.bundleMids();
        List<String> mids = new ArrayList<>();
        List<String> streamIds = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (SdpText.Section section : offer.sections) {
            String mid = section.mid() != null ? section.mid() : String.valueOf(section.index);
            Transceiver transceiver = null;
            for (Transceiver candidate : transceivers) {
                if (mid.equals(candidate.mid)) {
                    transceiver = candidate;
                }
            }
            List<String> accepted = acceptedFormats(section);
            if (transceiver == null || section.rejected() || accepted.isEmpty()) {
                body.append("m=").append(section.kind).append(" 0 ").append(section.proto).append(' ')
                        .append(section.formats.get(0)).append("\r\n")
                        .append("c=IN IP4 0.0.0.0\r\n")
                        .append("a=mid:").append(mid).append("\r\n");
                continue;
            }
            String receiveConstraint = transceiver.kind.equals("audio") ? receiveAudio : receiveVideo;
            boolean receive = receiveConstraint == null || Boolean.parseBoolean(receiveConstraint);
            String offered = section.direction();
            boolean send = transceiver.sendTrack != null && (offered.equals("sendrecv") || offered.equals("recvonly"));
            receive &= offered.equals("sendrecv") || offered.equals("sendonly");
            String direction = direction(send, receive);
            if (offeredBundle.isEmpty() || offeredBundle.contains(mid)) {
                mids.add(mid);
            }
            if (send) {
                for (String id : transceiver.streamIds) {
                    if (!streamIds.contains(id)) {
                        streamIds.add(id);
                    }
                }
            }
            body.append("m=").append(section.kind).append(" 9 ").append(section.proto).append(' ')
                    .append(String.join(" ", accepted)).append("\r\n");
            appendTransportLines(body, "active", mid, direction, transceiver, send);
            for (String extmap : section.attributes("extmap")) {
                if (extmap.endsWith(" " + MID_EXTENSION)) {
                    body.append("a=extmap:").append(extmap).append("\r\n");
                }
            }
            body.append("a=rtcp-mux\r\n");
            for (String line : section.lines) {
                for (String payloadType : accepted) {
                    if (line.startsWith("a=rtpmap:" + payloadType + " ") || line.startsWith("a=fmtp:" + payloadType + " ")
                            || line.startsWith("a=rtcp-fb:" + payloadType + " ")) {
                        body.append(line).append("\r\n");
                    }
                }
            }
            if (send) {
                appendSsrcs(body, transceiver);
            }
        }
        StringBuilder sdp = sessionHeader(mids, streamIds);
        return sdp.append(body).toString();
    }

    /** The offered payload types this side takes: opus for audio; the decoder factory's codecs and their rtx for video. */
    private List<String> acceptedFormats(SdpText.Section section) {
        List<String> accepted = new ArrayList<>();
        Map<String, String> rtpmap = section.rtpmap();
        if (section.kind.equals("audio")) {
            for (String payloadType : section.formats) {
                String codec = rtpmap.get(payloadType);
                if (codec != null && codec.toLowerCase(Locale.US).startsWith(AUDIO_CODEC + "/")) {
                    accepted.add(payloadType);
                    break;
                }
            }
        } else if (section.kind.equals("video")) {
            for (String payloadType : section.formats) {
                String codec = rtpmap.get(payloadType);
                if (codec != null && factory.receiveCodecs().contains(codec.split("/")[0].toUpperCase(Locale.US))) {
                    accepted.add(payloadType);
                }
            }
            for (String payloadType : section.formats) {
                String codec = rtpmap.get(payloadType);
                if (codec != null && codec.toLowerCase(Locale.US).startsWith("rtx/") && accepted.contains(section.rtxOf(payloadType))) {
                    accepted.add(payloadType);
                }
            }
        }
        return accepted;
    }

    private StringBuilder sessionHeader(List<String> mids, List<String> streamIds) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        if (!mids.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (String id : streamIds) {
            sdp.append(' ').append(id);
        }
        return sdp.append("\r\n");
    }

    private void appendTransport(StringBuilder sdp, String kind, String mid, String setup, String direction) {
        Transceiver transceiver = null;
        for (Transceiver candidate : transceivers) {
            if (mid.equals(candidate.mid)) {
                transceiver = candidate;
            }
        }
        boolean send = transceiver != null && transceiver.sendTrack != null && direction.startsWith("send");
        if (kind.equals("audio")) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        } else {
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF");
            for (int i = 0; i < factory.sendCodecs().size(); i++) {
                sdp.append(' ').append(96 + 2 * i).append(' ').append(97 + 2 * i);
            }
            sdp.append("\r\n");
        }
        appendTransportLines(sdp, setup, mid, direction, transceiver, send);
        sdp.append("a=extmap:4 ").append(MID_EXTENSION).append("\r\n")
                .append("a=rtcp-mux\r\n");
        if (kind.equals("video")) {
            sdp.append("a=rtcp-rsize\r\n");
        }
    }

    private void appendTransportLines(StringBuilder sdp, String setup, String mid, String direction, Transceiver transceiver, boolean send) {
        sdp.append("c=IN IP4 0.0.0.0\r\n")
                .append("a=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
                .append("a=ice-pwd:").append(icePwd).append("\r\n")
                .append("a=ice-options:trickle\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(setup).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n");
        if (send) {
            for (String streamId : transceiver.streamIds.isEmpty() ? Collections.singletonList("-") : transceiver.streamIds) {
                sdp.append("a=msid:").append(streamId).append(' ').append(transceiver.sendTrack.id()).append("\r\n");
            }
        }
    }

    /** ssrc lines of a sending section; video also has an rtx ssrc, paired with it in an FID group. */
    private void appendSsrcs(StringBuilder sdp, Transceiver transceiver) {
        String streamId = transceiver.streamIds.isEmpty() ? "-" : transceiver.streamIds.get(0);
        String msid = streamId + " " + transceiver.sendTrack.id();
        if (transceiver.kind.equals("video")) {
            sdp.append("a=ssrc-group:FID ").append(transceiver.ssrc).append(' ').append(transceiver.rtxSsrc).append("\r\n");
        }
        sdp.append("a=ssrc:").append(transceiver.ssrc).append(" cname:").append(cname).append("\r\n")
                .append("a=ssrc:").append(transceiver.ssrc).append(" msid:").append(msid).append("\r\n");
        if (transceiver.kind.equals("video")) {
            sdp.append("a=ssrc:").append(transceiver.rtxSsrc).append(" cname:").append(cname).append("\r\n")
                    .append("a=ssrc:").append(transceiver.rtxSsrc).append(" msid:").append(msid).append("\r\n");
        }
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private String nextMid() {
        int next = 0;
        boolean used = true;
        while (used) {
            used = false;
            for (Transceiver transceiver : transceivers) {
                if (String.valueOf(next).equals(transceiver.mid)) {
                    used = true;
                    next++;
                    break;
                }
            }
        }
        return String.valueOf(next);
    }

    // ---- ICE ----

    /** Gathers one host candidate on the loopback address, for the first bundled section (runs on the signalling thread). */
    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        IceCandidate candidate = null;
        String error = null;
        synchronized (this) {
            if (closed) {
                return;
            }
            if (iceTransportsType == IceTransportsType.ALL) {
                SdpText local = SdpText.parse(localDescription.description);
                SdpText.Section first = null;
                for (SdpText.Section section : local.sections) {
                    if (!section.rejected()) {
                        first = section;
                        break;
                    }
                }
                if (first != null) {
                    try {
                        InetAddress loopback = InetAddress.getLoopbackAddress();
                        hostSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
                        int priority = (126 << 24) | (65535 << 8) | 255;
                        String line = "candidate:" + (Math.abs(loopback.getHostAddress().hashCode()) % 1000000000)
                                + " 1 udp " + priority + " " + loopback.getHostAddress() + " " + hostSocket.getLocalPort()
                                + " typ host generation 0 ufrag " + iceUfrag + " network-id 1";
                        candidate = new IceCandidate(first.mid(), first.index, line);
                        localCandidates.add(candidate);
                    } catch (IOException e) {
                        error = e.getMessage();
                    }
                }
            }
            gatheringState = IceGatheringState.COMPLETE;
        }
        if (candidate != null) {
            observer.onIceCandidate(candidate);
        }
        if (error != null) {
            observer.onIceCandidateError(new IceCandidateErrorEvent(701, error));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Both descriptions set, gathering done and a remote candidate known: ICE checks, then connects (or fails without local candidates). */
    private void checkConnection() {
        boolean connected;
        synchronized (this) {
            if (closed || iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                    || localDescription == null || remoteDescription == null
                    || gatheringState != IceGatheringState.COMPLETE || remoteCandidates.isEmpty()) {
                return;
            }
            connected = !localCandidates.isEmpty();
            iceConnectionState = connected ? IceConnectionState.CONNECTED : IceConnectionState.FAILED;
            connectionState = connected ? PeerConnectionState.CONNECTED : PeerConnectionState.FAILED;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        if (connected) {
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        } else {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            observer.onConnectionChange(PeerConnectionState.FAILED);
        }
    }

    // ---- stats ----

    private RTCStatsReport collectStats() {
        long now = System.currentTimeMillis() * 1000L;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("dataChannelsOpened", 0L);
        members.put("dataChannelsClosed", 0L);
        stats.put("P", new RTCStats(now, "peer-connection", "P", members));

        String transportId = "T01";
        members = new LinkedHashMap<>();
        members.put("bytesSent", BigInteger.ZERO);
        members.put("bytesReceived", BigInteger.ZERO);
        members.put("iceState", stateName(iceConnectionState));
        members.put("dtlsState", "new");
        members.put("iceLocalUsernameFragment", iceUfrag);
        stats.put(transportId, new RTCStats(now, "transport", transportId, members));

        List<String> localIds = addCandidateStats(stats, now, transportId, "local-candidate", localCandidates);
        List<String> remoteIds = addCandidateStats(stats, now, transportId, "remote-candidate", remoteCandidates);
        for (String localId : localIds) {
            for (String remoteId : remoteIds) {
                String id = "CP" + localId.substring(1) + "_" + remoteId.substring(1);
                members = new LinkedHashMap<>();
                members.put("transportId", transportId);
                members.put("localCandidateId", localId);
                members.put("remoteCandidateId", remoteId);
                members.put("state", iceConnectionState == IceConnectionState.CONNECTED ? "succeeded"
                        : iceConnectionState == IceConnectionState.FAILED ? "failed" : "waiting");
                members.put("nominated", iceConnectionState == IceConnectionState.CONNECTED);
                members.put("packetsSent", BigInteger.ZERO);
                members.put("packetsReceived", BigInteger.ZERO);
                members.put("bytesSent", BigInteger.ZERO);
                members.put("bytesReceived", BigInteger.ZERO);
                stats.put(id, new RTCStats(now, "candidate-pair", id, members));
            }
        }

        for (Transceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                continue;
            }
            if (transceiver.sendTrack != null && !transceiver.sendTrack.isDisposed()) {
                String sourceId = "SO" + transceiver.mid;
                members = new LinkedHashMap<>();
                members.put("trackIdentifier", transceiver.sendTrack.id());
                members.put("kind", transceiver.kind);
                stats.put(sourceId, new RTCStats(now, "media-source", sourceId, members));
                String id = "OT" + transceiver.mid + "_" + transceiver.ssrc;
                members = new LinkedHashMap<>();
                members.put("ssrc", transceiver.ssrc);
                members.put("kind", transceiver.kind);
                members.put("mid", transceiver.mid);
                members.put("transportId", transportId);
                members.put("mediaSourceId", sourceId);
                members.put("packetsSent", BigInteger.ZERO);
                members.put("bytesSent", BigInteger.ZERO);
                stats.put(id, new RTCStats(now, "outbound-rtp", id, members));
            }
            if (transceiver.remoteTrack != null) {
                String id = "IT" + transceiver.mid + "_" + (transceiver.remoteSsrc == null ? 0 : transceiver.remoteSsrc);
                members = new LinkedHashMap<>();
                if (transceiver.remoteSsrc != null) {
                    members.put("ssrc", transceiver.remoteSsrc);
                }
                members.put("kind", transceiver.kind);
                members.put("mid", transceiver.mid);
                members.put("transportId", transportId);
                members.put("trackIdentifier", transceiver.remoteTrack.id());
                members.put("packetsReceived", BigInteger.ZERO);
                members.put("packetsLost", 0L);
                members.put("bytesReceived", BigInteger.ZERO);
                stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
            }
        }
        return new RTCStatsReport(now, stats);
    }

    private static List<String> addCandidateStats(Map<String, RTCStats> stats, long now, String transportId, String type, List<IceCandidate> candidates) {
        List<String> ids = new ArrayList<>();
        for (IceCandidate candidate : candidates) {
            // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ...
            String[] parts = candidate.sdp.trim().split(" +");
            String id = "I" + Integer.toHexString(candidate.sdp.hashCode());
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("transportId", transportId);
            members.put("protocol", parts.length > 2 ? parts[2].toLowerCase(Locale.US) : "");
            members.put("address", parts.length > 4 ? parts[4] : "");
            try {
                members.put("port", parts.length > 5 ? Integer.parseInt(parts[5]) : 0);
                members.put("priority", parts.length > 3 ? Long.parseLong(parts[3]) : 0L);
            } catch (NumberFormatException e) {
                members.put("port", 0);
            }
            members.put("candidateType", parts.length > 7 ? parts[7] : "");
            stats.put(id, new RTCStats(now, type, id, members));
            ids.add(id);
        }
        return ids;
    }

    // ---- helpers ----

    private void post(Runnable task) {
        try {
            factory.signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            Logging.log(Logging.Severity.LS_WARNING, "PeerConnection", "Dropped a task: the factory is disposed");
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed.");
        }
    }

    private static String stateName(Enum<?> state) {
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    private static long randomSsrc() {
        return 1L + (RANDOM.nextLong() & 0xffffffffL) % 0xfffffffeL;
    }

    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return builder.toString();
    }

    /** SHA-256 of a key made for this connection, written as the SDP fingerprint attribute wants it. */
    private static String makeFingerprint() {
        byte[] digest;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            digest = MessageDigest.getInstance("SHA-256").digest(generator.generateKeyPair().getPublic().getEncoded());
        } catch (java.security.GeneralSecurityException e) {
            digest = new byte[32];
            RANDOM.nextBytes(digest);
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return builder.toString();
    }
}
