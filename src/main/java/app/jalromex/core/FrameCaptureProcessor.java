/*
 * Grabs a single video frame for a caller waiting on a MainThreadSafeFuture. Installed as the
 * video source's processor, it passes the first frame on to the downstream sink, detaches itself
 * and completes the future with that frame.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public final class FrameCaptureProcessor implements VideoProcessor {
    public final RtcCameraManager manager;
    public VideoSink sink;
    public final MainThreadSafeFuture future;

    public FrameCaptureProcessor(RtcCameraManager manager, MainThreadSafeFuture future) {
        this.manager = manager;
        this.future = future;
    }

    @Override
    public final void onFrameCaptured(VideoFrame frame) {
        LogService.debug("RTCCameraManager2", "VideoProcessor.onFrameCaptured fired");
        if (this.sink != null) {
            this.sink.onFrame(frame);
        }
        // After this detach, later frames skip this processor.
        this.manager.videoSource.setVideoProcessor(null);
        // The extra reference keeps the frame valid after this callback returns. The future passes
        // that reference on to whoever takes the frame.
        frame.retain();
        Thread newThread = new Thread(() -> this.future.complete(frame));
        newThread.start();
    }

    @Override
    public final void onCapturerStarted(boolean b) {
    }

    @Override
    public final void onCapturerStopped() {
    }

    @Override
    public final void setSink(VideoSink videoSink) {
        LogService.debug("RTCCameraManager2", "VideoProcessor.setSink fired");
        this.sink = videoSink;
    }
}
