// Stand-in for org.webrtc.AudioTrack (WebRTC's Android SDK): a local or remote audio track. No audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }
}
