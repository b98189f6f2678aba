package app.jalromex.core;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Video sink that forwards frames to a delegate sink, if one is set.
 *
 */
public final class ProxyVideoSink implements VideoSink {
    public VideoSink delegate;

    @Override
    public final synchronized void onFrame(VideoFrame frame) {
        // With no delegate the frame is dropped; frames are not queued.
        if (delegate == null) {
            return;
        }
        delegate.onFrame(frame);
    }
}
