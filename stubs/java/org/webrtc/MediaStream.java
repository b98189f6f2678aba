// Stand-in for org.webrtc.MediaStream (WebRTC's Android SDK): a stream id with its audio and video tracks,
// as handed to PeerConnection.Observer.onAddTrack for remote tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    final String id;

    MediaStream(String id) {
        this.id = id;
    }

    void add(MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            audioTracks.add((AudioTrack) track);
        } else if (track instanceof VideoTrack) {
            videoTracks.add((VideoTrack) track);
        }
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
