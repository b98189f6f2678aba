// Stand-in for org.webrtc.JavaI420Buffer (WebRTC's Android SDK): an I420 buffer in Java memory. allocate
// gives a zeroed one; the stand-in's capturers fill theirs with one solid colour per frame, in place of camera
// or screen pictures.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height, (byte) 0, (byte) 0, (byte) 0);
    }

    JavaI420Buffer(int width, int height, byte y, byte u, byte v) {
        this.width = width;
        this.height = height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        this.dataY = filled(width * height, y);
        this.dataU = filled(chromaWidth * chromaHeight, u);
        this.dataV = filled(chromaWidth * chromaHeight, v);
    }

    private static ByteBuffer filled(int size, byte value) {
        byte[] bytes = new byte[size];
        java.util.Arrays.fill(bytes, value);
        return ByteBuffer.wrap(bytes);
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
        retain();
        return this;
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

    @Override
    public void retain() {
        if (refCount.getAndIncrement() <= 0) {
            throw new IllegalStateException("retain() called on a released buffer");
        }
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() < 0) {
            throw new IllegalStateException("release() called on a released buffer");
        }
    }
}
