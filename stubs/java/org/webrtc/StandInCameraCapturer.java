// Part of the org.webrtc stand-in (not a WebRTC class): the capturer of Camera2Enumerator's cameras. Once
// started it delivers solid-colour frames of the asked size and rate on the SurfaceTextureHelper's thread,
// each camera in its own colour, and reports the camera events a real camera would.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class StandInCameraCapturer implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private ScheduledFuture<?> captureTask;
    private boolean firstFrameReported;
    private boolean disposed;
    private int width;
    private int height;

    StandInCameraCapturer(Camera2Enumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        checkNotDisposed();
        if (surfaceTextureHelper == null || capturerObserver == null) {
            throw new IllegalArgumentException("surfaceTextureHelper and capturerObserver must not be null");
        }
        this.helper = surfaceTextureHelper;
        this.observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        checkNotDisposed();
        if (helper == null) {
            throw new IllegalStateException("startCapture called before initialize");
        }
        if (captureTask != null) {
            return;
        }
        if (width <= 0 || height <= 0 || framerate <= 0) {
            observer.onCapturerStarted(false);
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Unsupported capture format " + width + "x" + height + "@" + framerate);
            }
            return;
        }
        this.width = width;
        this.height = height;
        this.firstFrameReported = false;
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(deviceName);
        }
        observer.onCapturerStarted(true);
        long periodMicros = 1_000_000L / framerate;
        captureTask = helper.executor.scheduleAtFixedRate(this::captureFrame, 0, periodMicros, TimeUnit.MICROSECONDS);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CapturerObserver stoppedObserver;
        synchronized (this) {
            if (captureTask == null) {
                return;
            }
            captureTask.cancel(false);
            captureTask = null;
            stoppedObserver = observer;
        }
        stoppedObserver.onCapturerStopped();
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        String target;
        synchronized (this) {
            checkNotDisposed();
            target = cameraName;
            if (target == null) {
                target = Camera2Enumerator.FRONT_CAMERA.equals(deviceName) ? Camera2Enumerator.BACK_CAMERA : Camera2Enumerator.FRONT_CAMERA;
            }
            if (enumerator.getSupportedFormats(target).isEmpty()) {
                target = null;
            } else {
                deviceName = target;
                firstFrameReported = false;
            }
        }
        if (target == null) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera: " + cameraName);
            }
            return;
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(target);
        }
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(target));
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            disposed = true;
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private void captureFrame() {
        CapturerObserver target;
        boolean first;
        int frameWidth;
        int frameHeight;
        boolean front;
        synchronized (this) {
            if (captureTask == null) {
                return;
            }
            target = observer;
            first = !firstFrameReported;
            firstFrameReported = true;
            frameWidth = width;
            frameHeight = height;
            front = Camera2Enumerator.FRONT_CAMERA.equals(deviceName);
        }
        // Back camera: mid grey; front camera: a blue-grey, so the two can be told apart.
        VideoFrame frame = new VideoFrame(
                new JavaI420Buffer(frameWidth, frameHeight, (byte) 128, (byte) (front ? 160 : 128), (byte) 128),
                0, System.nanoTime());
        if (first && eventsHandler != null) {
            eventsHandler.onFirstFrameAvailable();
        }
        target.onFrameCaptured(frame);
        frame.release();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Capturer is disposed");
        }
    }
}
