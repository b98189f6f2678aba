package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera2Enumerator;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * With the camera off, the Cordova call's capturer is replaced by one of blank frames.
 */
@RunWith(RobolectricTestRunner.class)
public class DummyCapturerTest {

    @After
    public void tearDown() {
        RTCCameraManager.dispose();
        RTCCameraManager.switchListener = null;
    }

    @Test
    public void turningTheCameraOffFeedsBlackFramesUntilStopped() throws Exception {
        RTCCameraManager.state = 1;
        RTCCameraManager.context = RuntimeEnvironment.getApplication();
        VideoSource source = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(false);
        VideoTrack track = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoTrack("ARDAMSv0", source);
        BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();
        track.addSink(frame -> {
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            ByteBuffer y = buffer.getDataY();
            ByteBuffer u = buffer.getDataU();
            frames.add(new int[]{buffer.getWidth(), buffer.getHeight(), y.get(0) & 0xff, u.get(0) & 0xff});
            buffer.release();
        });
        AtomicInteger stopped = new AtomicInteger();
        RTCCameraManager.switchListener = args -> stopped.incrementAndGet();

        RTCCameraManager.initializeVideoCapturer(false, source);

        assertTrue(RTCCameraManager.videoCapturer instanceof DummyVideoCapturer);
        assertTrue(RTCCameraManager.isDummyCapturerRunning);
        assertTrue(RTCCameraManager.isCapturerRunning());
        for (int i = 0; i < 2; i++) {
            int[] frame = frames.poll(5, TimeUnit.SECONDS);
            assertEquals(DummyVideoCapturer.DEFAULT_WIDTH, frame[0]);
            assertEquals(DummyVideoCapturer.DEFAULT_HEIGHT, frame[1]);
            assertEquals("black", 0, frame[2]);
            assertEquals("no colour", 128, frame[3]);
        }

        RTCCameraManager.disposeVideoCapturer();
        assertFalse(RTCCameraManager.isDummyCapturerRunning);
        assertFalse(RTCCameraManager.isCapturerRunning());
        assertEquals("the switch hears that the blank capturer stopped", 1, stopped.get());
        Thread.sleep(200);
        frames.clear();
        Thread.sleep(300);
        assertTrue("no frames after the stop", frames.isEmpty());
    }

    @Test
    public void aFrontOnlyDeviceShowsItsCameraWhenTheBackIsAsked() throws Exception {
        RTCCameraManager.state = 1;
        RTCCameraManager.context = RuntimeEnvironment.getApplication();
        RTCCameraManager.enumerator = new Camera2Enumerator(RTCCameraManager.context) {
            @Override
            public String[] getDeviceNames() {
                return new String[] {"1"};
            }
        };
        RTCCameraManager.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", null);
        RTCCameraManager.cameraDirection = "back";
        VideoSource source = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(false);
        VideoTrack track = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoTrack("ARDAMSv0", source);
        BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
        track.addSink(frames::add);
        try {
            RTCCameraManager.initializeVideoCapturer(true, source);

            assertNotNull("the front camera's frames arrive", frames.poll(5, TimeUnit.SECONDS));
        } finally {
            RTCCameraManager.frontCameraName = null;
            RTCCameraManager.backCameraName = null;
        }
    }
}
