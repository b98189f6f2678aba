// Stand-in for org.webrtc.RtpSender (WebRTC's Android SDK): the sending side of one media section, as
// returned by PeerConnection.addTrack.
package org.webrtc;

public class RtpSender {
    private final String id;
    private final MediaStreamTrack track;

    RtpSender(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
