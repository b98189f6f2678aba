package io.jalromex.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The example device's cameras, a stand-in for a phone's camera hardware (no camera code of the app
 * is replaced): a back camera "0" with a flash unit and a front camera "1", through Robolectric's
 * Camera2 and Camera shadows, and the parts that Robolectric leaves out, as shadows of the device's
 * own that HostDevice registers: a TextureView laid out in a window gets its SurfaceTexture; a
 * capture reports its focus locked and exposure converged, and draws a frame on each of its target
 * surfaces; an ImageReader's image of that frame is a JPEG of the reader's size, one solid colour per
 * camera, made here as a sensor would; a MediaRecorder writes, on stop, an MP4 of the recording's
 * length (Motion JPEG frames of that colour, one a second); an image decoder reads a file descriptor
 * (an ImageView showing the photo's file); the old Camera API's torch prints its state. What the
 * cameras do is printed, as the user would see it.
 */
public final class HostCameras {
    private static final int HAL_BLOB = 0x21; // the camera HAL's format of JPEG outputs
    /** The camera whose frames the sensor gives (the last one with a capture session), and whether its preview runs. */
    private static volatile String streaming;
    private static volatile boolean previewing;

    private HostCameras() {}

    /** Adds the two cameras to the system's camera services, Camera2 and the old Camera API alike. */
    static void install(Context context) {
        CameraManager cameras = context.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90, true,
                new Size[] {new Size(1600, 1200), new Size(1280, 720), new Size(640, 480)},
                new Size[] {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720), new Size(640, 480)}));
        shadowOf(cameras).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270, false,
                new Size[] {new Size(1280, 960), new Size(640, 480)},
                new Size[] {new Size(1280, 720), new Size(1280, 960), new Size(640, 480)}));
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** JPEG sizes, and the sizes of the preview, recorder and other surface outputs. */
    private static CameraCharacteristics characteristics(int facing, int orientation, boolean flash, Size[] jpeg, Size[] surfaces) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : jpeg) map.addOutputSize(HAL_BLOB, size);
        for (Size size : surfaces) map.addOutputSize(size);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    private static String name(String id) {
        return "camera " + id + (id.equals("0") ? " (back)" : " (front)");
    }

    /** The sensor's frame: one solid colour for each camera. */
    private static int colour() {
        return "1".equals(streaming) ? Color.rgb(176, 136, 112) : Color.rgb(96, 112, 128);
    }

    /** The frame as a JPEG of the given size. */
    static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, colour() & 0xffffff);
        for (int y = 0; y < height; y++) image.setRGB(0, y, width, 1, row, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A capture session: each capture draws a frame on its targets and reports a focused, exposed result. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            String id = session.getDevice().getId();
            if (!previewing || !id.equals(streaming)) System.out.println(name(id) + ": preview on");
            streaming = id;
            previewing = true;
            return 1;
        }

        @Implementation
        protected void close() {
            if (previewing) System.out.println(name(streaming) + ": preview off");
            previewing = false;
            super.close();
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            streaming = session.getDevice().getId();
            for (Surface target : request.getTargets()) {
                Canvas canvas = target.lockCanvas(null);
                canvas.drawColor(colour());
                target.unlockCanvasAndPost(canvas);
            }
            Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build();
            if (callback != null) {
                (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return 1;
        }

        @Implementation
        protected void stopRepeating() {}

        @Implementation
        protected void abortCaptures() {}
    }

    /** An ImageReader's image: the frame, as a JPEG of the reader's size in its one plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws ClassNotFoundException {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            if (reader.getImageFormat() != ImageFormat.JPEG) throw new UnsupportedOperationException("the example device's images are JPEG");
            byte[] bytes = jpeg(reader.getWidth(), reader.getHeight());
            System.out.println(name(streaming) + ": photo " + reader.getWidth() + "x" + reader.getHeight() + " JPEG, " + bytes.length + " bytes");
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] result = (Object[]) Array.newInstance(plane, 1);
            result[0] = ReflectionHelpers.callConstructor(plane,
                    ReflectionHelpers.ClassParameter.from(image.getClass(), image),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(bytes)));
            return result;
        }
    }

    /**
     * A TextureView gets its SurfaceTexture once it has a size in a window, where a phone's gets it at
     * its first drawing (Robolectric draws no window).
     */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            appear();
        }

        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
            appear();
        }

        private void appear() {
            if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
            ReflectionHelpers.setField(view, "mSurface", texture);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    /** An image decoder reads a file by its descriptor (the photo that an ImageView shows from its file URI). */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class Decoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
            byte[] bytes = new FileInputStream(fd).readAllBytes(); // the descriptor stays open: its owner closes it
            return nCreate(new ByteArrayInputStream(bytes), new byte[16384], preferAnimation, source);
        }
    }

    /** A recorder: on stop it writes the recording where it was pointed, an MP4 of Motion JPEG frames. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long started;

        @Implementation
        protected void start() {
            super.start();
            started = SystemClock.elapsedRealtime();
            System.out.println(name(streaming) + ": recording " + getVideoWidth() + "x" + getVideoHeight());
        }

        @Implementation
        protected void stop() {
            boolean recording = getState() == STATE_RECORDING;
            super.stop();
            if (!recording || getOutputPath() == null) return;
            long millis = Math.max(1, SystemClock.elapsedRealtime() - started);
            File file = new File(getOutputPath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(mp4(jpeg(getVideoWidth(), getVideoHeight()), (int) Math.max(1, millis / 1000), millis, getVideoWidth(), getVideoHeight()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println(name(streaming) + ": recorded " + millis + " ms, " + file.length() + " bytes");
        }
    }

    /** The old Camera API's camera: a change of its flash mode to or from torch shows as the torch. */
    @Implements(Camera.class)
    public static class Torch extends ShadowCamera {
        private boolean torch;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            super.setParameters(parameters);
            boolean now = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
            if (torch != now) System.out.println("torch: " + (now ? "on" : "off"));
            torch = now;
        }
    }

    /** An MP4 file (ISO base media) of one video track whose frames are the same JPEG, spread over the duration. */
    static byte[] mp4(byte[] frame, int frames, long millis, int width, int height) throws IOException {
        byte[] ftyp = box("ftyp", w -> {
            w.writeBytes("isom");
            w.writeInt(0x200);
            w.writeBytes("isommp41");
        });
        int dataOffset = ftyp.length + 8;
        byte[] stsd = box("stsd", w -> {
            w.writeInt(0);
            w.writeInt(1);
            w.write(box("mp4v", e -> {
                e.write(new byte[6]);
                e.writeShort(1); // data reference index
                e.write(new byte[16]);
                e.writeShort(width);
                e.writeShort(height);
                e.writeInt(0x00480000);
                e.writeInt(0x00480000);
                e.writeInt(0);
                e.writeShort(1); // frames per sample
                e.write(new byte[32]);
                e.writeShort(0x18);
                e.writeShort(-1);
                e.write(box("esds", d -> {
                    d.writeInt(0);
                    d.write(new byte[] {3, 21, 0, 1, 0, // ES descriptor, ES id 1
                            4, 13, 0x6C, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // decoder config: JPEG, visual stream
                            6, 1, 2}); // SL config
                }));
            }));
        });
        long delta = millis / frames;
        byte[] moov = box("moov", m -> {
            m.write(box("mvhd", h -> {
                h.write(new byte[12]);
                h.writeInt(1000);
                h.writeInt((int) millis);
                h.writeInt(0x00010000);
                h.writeShort(0x0100);
                h.write(new byte[10]);
                matrix(h);
                h.write(new byte[24]);
                h.writeInt(2); // next track id
            }));
            m.write(box("trak", t -> {
                t.write(box("tkhd", h -> {
                    h.writeInt(3); // enabled, in movie
                    h.write(new byte[8]);
                    h.writeInt(1);
                    h.writeInt(0);
                    h.writeInt((int) millis);
                    h.write(new byte[16]);
                    matrix(h);
                    h.writeInt(width << 16);
                    h.writeInt(height << 16);
                }));
                t.write(box("mdia", d -> {
                    d.write(box("mdhd", h -> {
                        h.write(new byte[12]);
                        h.writeInt(1000);
                        h.writeInt((int) millis);
                        h.writeShort(0x55C4); // "und"
                        h.writeShort(0);
                    }));
                    d.write(box("hdlr", h -> {
                        h.writeInt(0);
                        h.writeInt(0);
                        h.writeBytes("vide");
                        h.write(new byte[12]);
                        h.writeBytes("VideoHandler\0");
                    }));
                    d.write(box("minf", i -> {
                        i.write(box("vmhd", h -> {
                            h.writeInt(1);
                            h.write(new byte[8]);
                        }));
                        i.write(box("dinf", f -> f.write(box("dref", r -> {
                            r.writeInt(0);
                            r.writeInt(1);
                            r.write(box("url ", u -> u.writeInt(1))); // in this file
                        }))));
                        i.write(box("stbl", s -> {
                            s.write(stsd);
                            s.write(box("stts", h -> {
                                h.writeInt(0);
                                h.writeInt(1);
                                h.writeInt(frames);
                                h.writeInt((int) delta);
                            }));
                            s.write(box("stsc", h -> {
                                h.writeInt(0);
                                h.writeInt(1);
                                h.writeInt(1);
                                h.writeInt(frames);
                                h.writeInt(1);
                            }));
                            s.write(box("stsz", h -> {
                                h.writeInt(0);
                                h.writeInt(frame.length);
                                h.writeInt(frames);
                            }));
                            s.write(box("stco", h -> {
                                h.writeInt(0);
                                h.writeInt(1);
                                h.writeInt(dataOffset);
                            }));
                        }));
                    }));
                }));
            }));
        });
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        DataOutputStream mdat = new DataOutputStream(file);
        mdat.writeInt(8 + frame.length * frames);
        mdat.writeBytes("mdat");
        for (int i = 0; i < frames; i++) mdat.write(frame);
        file.write(moov);
        return file.toByteArray();
    }

    private interface Content {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] box(String type, Content content) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        content.write(new DataOutputStream(body));
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        out.writeInt(8 + body.size());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        return box.toByteArray();
    }

    private static void matrix(DataOutputStream out) throws IOException {
        for (int value : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) out.writeInt(value);
    }
}
