// Stand-in for org.webrtc.VideoProcessor (WebRTC's Android SDK): a hook between a capturer and its video
// source's tracks; it gets each frame and passes on what it wants to the sink it was given.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
