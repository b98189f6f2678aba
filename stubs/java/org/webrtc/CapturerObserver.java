// Stand-in for org.webrtc.CapturerObserver (WebRTC's Android SDK): what a VideoCapturer reports to its video
// source (started, stopped, each captured frame).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
