// Stand-in for org.webrtc.VideoTrack (WebRTC's Android SDK): a video track that hands the frames of its
// source to its sinks while it is enabled. Remote tracks have no source and get no frames.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(VideoSink sink) {
        checkNotDisposed();
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        if (source != null) {
            source.removeTrack(this);
        }
    }

    void deliver(VideoFrame frame) {
        if (isDisposed() || !enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
