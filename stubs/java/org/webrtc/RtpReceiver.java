// Stand-in for org.webrtc.RtpReceiver (WebRTC's Android SDK): the receiving side of one media section, with
// the remote track it made.
package org.webrtc;

public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
