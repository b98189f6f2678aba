package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.nio.ByteBuffer;
import java.util.Timer;

import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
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
        // A black I420 picture: Y 0, U and V 128.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        fill(buffer.getDataU(), (byte) 128);
        fill(buffer.getDataV(), (byte) 128);
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    private static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining()) {
            plane.put(value);
        }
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
}
