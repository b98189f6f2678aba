// Stand-in for org.webrtc.VideoSink (WebRTC's Android SDK): a receiver of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
