package app.jalromex.core;

import ast.com.dooble.phonertc.PhoneRTCPlugin;

import io.jalromex.util.log.LogService;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public final class PhoneRtcVideoProcessor implements VideoProcessor {
    public final VideoFrameSink frameHandler;
    public final PhoneRTCPlugin plugin;
    public VideoSink sink;

    public PhoneRtcVideoProcessor(PhoneRTCPlugin plugin, VideoFrameSink videoFrameHandler) {
        this.plugin = plugin;
        this.frameHandler = videoFrameHandler;
    }

    @Override
    public void onCapturerStarted(boolean success) {

    }

    @Override
    public void onCapturerStopped() {

    }

    /**
     * Every frame goes to the sink, then the video processor on plugin.videoSource is cleared. The frame is
     * retained before it is handed to a new thread, so it outlives this callback, and frameHandler
     * is responsible for releasing it.
     */
    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        LogService.debug("PhoneRTCPlugin", "VideoProcessor.onFrameCaptured fired");
        if (sink != null) {
            sink.onFrame(videoFrame);
        }
        plugin.videoSource.setVideoProcessor(null);
        videoFrame.retain();
        new Thread(() -> frameHandler.onFrame(videoFrame)).start();
    }

    @Override
    public void setSink(VideoSink videoSink) {
        LogService.debug("PhoneRTCPlugin", "VideoProcessor.setSink fired");
        sink = videoSink;
    }
}
