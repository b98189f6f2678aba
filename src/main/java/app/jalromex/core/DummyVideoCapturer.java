package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.nio.ByteBuffer;
import java.util.Timer;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * A capturer of blank (black) frames on a timer, used when the camera is off or missing. events
 * hears onSuccess when capture starts and onFailure when it stops.
 */
public final class DummyVideoCapturer implements VideoCapturer {
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_FRAMERATE = 15;

    public final Callback events;
    public CapturerObserver capturerObserver;
    public Timer timer;
    public int width = DEFAULT_WIDTH;
    public int height = DEFAULT_HEIGHT;

    public DummyVideoCapturer(Callback events) {
        this.events = events;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /**
     * Zero or negative values take the defaults (640x480 at 15 fps).
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        LogService.debug("DummyVideoCapturer", "startCapture " + width + "x" + height + "@" + framerate);
        if (timer != null) {
            return;
        }
        this.width = width > 0 ? width : DEFAULT_WIDTH;
        this.height = height > 0 ? height : DEFAULT_HEIGHT;
        int rate = framerate > 0 ? framerate : DEFAULT_FRAMERATE;
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(true);
        }
        timer = new Timer("DummyVideoCapturer", true);
        timer.schedule(new DummyCaptureTimerTask(this), 0L, Math.max(1L, 1000L / rate));
        events.onSuccess();
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        LogService.debug("DummyVideoCapturer", "stopCapture");
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer = null;
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
        events.onFailure();
    }

    /**
     * Hands one black frame to the observer.
     */
    public void onCaptureTick() {
        CapturerObserver observer = capturerObserver;
        if (observer == null) {
            return;
        }
        VideoFrame frame = new VideoFrame(new BlackBuffer(width, height), 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            LogService.error("DummyVideoCapturer", "dispose", e);
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * A black I420 picture: Y 0, U and V 128.
     */
    public static final class BlackBuffer implements VideoFrame.I420Buffer {
        public final int width;
        public final int height;
        public final ByteBuffer dataY;
        public final ByteBuffer dataU;
        public final ByteBuffer dataV;

        public BlackBuffer(int width, int height) {
            this.width = width;
            this.height = height;
            int chroma = ((width + 1) / 2) * ((height + 1) / 2);
            this.dataY = ByteBuffer.allocate(width * height);
            byte[] grey = new byte[chroma];
            java.util.Arrays.fill(grey, (byte) 128);
            this.dataU = ByteBuffer.wrap(grey);
            this.dataV = ByteBuffer.wrap(grey.clone());
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public VideoFrame.I420Buffer toI420() {
            return this;
        }

        @Override
        public void retain() {
        }

        @Override
        public void release() {
        }

        @Override
        public ByteBuffer getDataY() {
            return dataY.duplicate();
        }

        @Override
        public ByteBuffer getDataU() {
            return dataU.duplicate();
        }

        @Override
        public ByteBuffer getDataV() {
            return dataV.duplicate();
        }

        @Override
        public int getStrideY() {
            return width;
        }

        @Override
        public int getStrideU() {
            return (width + 1) / 2;
        }

        @Override
        public int getStrideV() {
            return (width + 1) / 2;
        }
    }
}
