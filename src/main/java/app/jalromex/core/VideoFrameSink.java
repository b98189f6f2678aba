/*
 * Declares a single callback, onFrame, that receives a WebRTC VideoFrame.
 */
package app.jalromex.core;

import org.webrtc.VideoFrame;

public interface VideoFrameSink {
    public void onFrame(VideoFrame frame);
}
