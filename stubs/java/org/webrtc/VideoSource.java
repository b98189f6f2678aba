// Stand-in for org.webrtc.VideoSource (WebRTC's Android SDK): takes a capturer's frames (through its
// CapturerObserver), passes them through the video processor when one is set, and hands them to the tracks
// made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final VideoSink tracksSink = this::deliverToTracks;
    private VideoProcessor videoProcessor;
    private boolean capturerRunning;
    private boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                capturerRunning = success;
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                capturerRunning = false;
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor processor;
            synchronized (VideoSource.this) {
                if (disposed) {
                    return;
                }
                processor = videoProcessor;
            }
            if (processor != null) {
                processor.onFrameCaptured(frame);
            } else {
                deliverToTracks(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Puts a processor between the capturer and the tracks; null takes it out again. */
    public void setVideoProcessor(VideoProcessor processor) {
        VideoProcessor previous;
        boolean running;
        synchronized (this) {
            previous = videoProcessor;
            videoProcessor = processor;
            running = capturerRunning;
        }
        if (previous != null && previous != processor) {
            previous.setSink(null);
        }
        if (processor != null) {
            processor.setSink(tracksSink);
            if (running) {
                processor.onCapturerStarted(true);
            }
        }
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("VideoSource has been disposed.");
            }
            disposed = true;
        }
        setVideoProcessor(null);
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    private void deliverToTracks(VideoFrame frame) {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }
}
