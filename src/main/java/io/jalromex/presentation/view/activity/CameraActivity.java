package io.jalromex.presentation.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.jalromex.core.CameraCaptureCallback;
import app.jalromex.core.StillCaptureCallback;
import app.jalromex.core.CameraStateCallback;
import app.jalromex.core.PreviewSessionCallback;
import app.jalromex.core.CameraTextureListener;

import io.jalromex.R;
import io.jalromex.presentation.view.custom.AutoFitTextureView;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 capture screen for one photo, or one video when the "isVideo" extra is true. The file is
 * written to the app files directory, where MediaUploadManager renames it before upload, and its
 * absolute path comes back as the "mediaUri" extra with RESULT_OK. A close or a failure returns
 * RESULT_CANCELED with "errorMessage" (and "errorCode" 3 when the user closed the screen). The
 * "remoteActionRequest" extra, if any, is echoed back in both cases.
 */
public class CameraActivity extends AppCompatActivity {
    private static final String TAG = "CameraActivity";
    /** The capture-plugin code for "no media captured", read by PhoneRTCPlugin. */
    private static final int ERROR_CODE_NO_MEDIA = 3;

    // Camera2 state used by the callback classes in app.jalromex.core
    /** 0 preview, 1 waiting for the focus lock, 2 precapture, 3 waiting for precapture end, 4 taken. */
    public int captureState = 0;
    public final Semaphore cameraOpenLock = new Semaphore(1);
    public CameraDevice cameraDevice;
    public boolean cameraOpened;
    public CameraCaptureSession captureSession;
    public CaptureRequest previewRequest;
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureCallback(this);
    public Handler backgroundHandler;
    public HandlerThread backgroundThread;
    public int cameraFacing = CameraCharacteristics.LENS_FACING_BACK;

    public boolean isVideo;
    public Serializable remoteActionRequest;
    public AutoFitTextureView textureView;
    public View captureButton;
    public View switchCameraButton;
    public View closeButton;
    public ImageView captureImageView;
    public View captureVideoView;

    public ImageReader imageReader;
    public MediaRecorder mediaRecorder;
    public boolean recording;
    public Size previewSize;
    public Size videoSize;
    public int sensorOrientation;
    public File outputFile;
    public boolean finished;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogService.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        Intent intent = getIntent();
        isVideo = intent.getBooleanExtra("isVideo", false);
        remoteActionRequest = intent.getSerializableExtra("remoteActionRequest");

        textureView = findViewById(R.id.textureView);
        captureButton = findViewById(R.id.capture_btn);
        switchCameraButton = findViewById(R.id.switch_camera_btn);
        closeButton = findViewById(R.id.close_camera_button);
        captureImageView = findViewById(R.id.capture_image_view);
        captureVideoView = findViewById(R.id.capture_video_view);

        captureButton.setOnClickListener(v -> onCaptureClick());
        switchCameraButton.setOnClickListener(v -> switchCamera());
        closeButton.setOnClickListener(v -> finishCanceled());
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        // The camera opens once the texture exists; CameraTextureListener opens it otherwise.
        if (textureView.isAvailable()) {
            openCamera2(textureView.getWidth(), textureView.getHeight(), getCameraId(cameraFacing));
        } else {
            textureView.setSurfaceTextureListener(new CameraTextureListener(this));
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finishCanceled();
    }

    public void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) {
            return;
        }
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            LogService.error(TAG, "stopBackgroundThread interrupted", e);
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * The first camera with the given lens facing, else the first camera, else null.
     */
    public String getCameraId(int facing) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
            return ids.length > 0 ? ids[0] : null;
        } catch (Exception e) {
            LogService.error(TAG, "getCameraId error", e);
            return null;
        }
    }

    public void openCamera2(int width, int height, String cameraId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            finishWithError("Camera permission is not granted");
            return;
        }
        if (cameraId == null) {
            finishWithError("No camera available");
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            setUpCameraOutputs(manager, cameraId);
            configureTransform(width, height);
            if (!cameraOpenLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                finishWithError("Time out waiting to lock camera opening.");
                return;
            }
            // CameraStateCallback releases the lock on every outcome.
            try {
                manager.openCamera(cameraId, new CameraStateCallback(this), backgroundHandler);
            } catch (Exception e) {
                cameraOpenLock.release();
                throw e;
            }
        } catch (Exception e) {
            LogService.error(TAG, "openCamera2 error", e);
            finishWithError("Camera could not be opened: " + e.getMessage());
        }
    }

    /**
     * Picks the largest JPEG (photo) or recorder (video) size, a preview size of the same aspect
     * ratio up to 1920x1080, and prepares the ImageReader or MediaRecorder for it.
     */
    public void setUpCameraOutputs(CameraManager manager, String cameraId) throws Exception {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation != null ? orientation : 90;

        Size largest = null;
        if (map != null) {
            Size[] sizes = isVideo ? map.getOutputSizes(MediaRecorder.class) : map.getOutputSizes(ImageFormat.JPEG);
            if (sizes != null && sizes.length > 0) {
                List<Size> candidates = new ArrayList<>(Arrays.asList(sizes));
                if (isVideo) {
                    candidates.removeIf(s -> s.getWidth() > 1920 || s.getHeight() > 1080);
                }
                if (!candidates.isEmpty()) {
                    largest = Collections.max(candidates, (a, b) -> Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight()));
                }
            }
        }
        if (largest == null) {
            largest = new Size(1280, 720);
        }
        videoSize = largest;
        previewSize = largest;
        if (map != null) {
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            Size best = null;
            if (previewSizes != null) {
                for (Size size : previewSizes) {
                    boolean sameRatio = (long) size.getWidth() * largest.getHeight() == (long) size.getHeight() * largest.getWidth();
                    if (sameRatio && size.getWidth() <= 1920 && size.getHeight() <= 1080
                            && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                previewSize = best;
            }
        }

        // The sensor is landscape; a portrait screen shows the preview turned by 90 degrees.
        boolean portrait = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
        textureView.ratioWidth = portrait ? previewSize.getHeight() : previewSize.getWidth();
        textureView.ratioHeight = portrait ? previewSize.getWidth() : previewSize.getHeight();
        textureView.requestLayout();

        outputFile = new File(getFilesDir(), System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg"));
        if (isVideo) {
            setUpMediaRecorder();
        } else {
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(this::saveImage, backgroundHandler);
        }
    }

    public void setUpMediaRecorder() throws Exception {
        mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
        // Sound is recorded only when the microphone permission is already granted.
        boolean withAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (withAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (withAudio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        mediaRecorder.setOrientationHint(getJpegOrientation());
        mediaRecorder.prepare();
    }

    /**
     * Called from CameraStateCallback once the device is open. The session carries the preview
     * and the photo reader or the recorder; PreviewSessionCallback starts the preview on it.
     */
    public void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                finishWithError("Camera preview is not available");
                return;
            }
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(isVideo ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, isVideo
                    ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            Surface second = isVideo ? mediaRecorder.getSurface() : imageReader.getSurface();
            cameraDevice.createCaptureSession(Arrays.asList(surface, second), new PreviewSessionCallback(this), backgroundHandler);
        } catch (Exception e) {
            LogService.error(TAG, "createCameraPreviewSession error", e);
            finishWithError("Failed to create camera preview session");
        }
    }

    /**
     * Maps the preview buffer onto the view, turning it for a landscape screen.
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    public void onCaptureClick() {
        if (!cameraOpened || captureSession == null) {
            return;
        }
        if (isVideo) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else {
            lockFocus();
        }
    }

    /**
     * Starts the still capture sequence that CameraCaptureCallback drives.
     */
    public void lockFocus() {
        try {
            captureButton.setEnabled(false);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureState = 1;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            LogService.error(TAG, "lockFocus error", e);
            finishWithError("Failed to capture picture");
        }
    }

    public void runPrecaptureSequence() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = 2;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            LogService.error(TAG, "runPrecaptureSequence error", e);
            finishWithError("Failed to capture picture");
        }
    }

    public void captureStillPicture() {
        try {
            if (cameraDevice == null) {
                return;
            }
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            captureSession.stopRepeating();
            captureSession.abortCaptures();
            // The JPEG reaches saveImage; StillCaptureCallback unlocks the focus afterwards.
            captureSession.capture(builder.build(), new StillCaptureCallback(this), backgroundHandler);
        } catch (CameraAccessException e) {
            LogService.error(TAG, "captureStillPicture error", e);
            finishWithError("Failed to capture picture");
        }
    }

    public void unlockFocus() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            captureState = 0;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            // The session may already be closed once the photo has been saved.
            LogService.debug(TAG, "unlockFocus: " + e.getMessage());
        }
    }

    public void saveImage(ImageReader reader) {
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                out.write(bytes);
            }
            finishWithMedia(outputFile);
        } catch (Exception e) {
            LogService.error(TAG, "saveImage error", e);
            finishWithError("Failed to save picture");
        }
    }

    public void startRecording() {
        try {
            requestBuilder.addTarget(mediaRecorder.getSurface());
            mediaRecorder.start();
            recording = true;
            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
            switchCameraButton.setEnabled(false);
            captureButton.setActivated(true);
        } catch (Exception e) {
            LogService.error(TAG, "startRecording error", e);
            finishWithError("Failed to start video recording");
        }
    }

    public void stopRecording() {
        try {
            recording = false;
            captureSession.stopRepeating();
            mediaRecorder.stop();
            finishWithMedia(outputFile);
        } catch (Exception e) {
            LogService.error(TAG, "stopRecording error", e);
            finishWithError("Failed to stop video recording");
        }
    }

    /**
     * Closes the open camera and opens the one with the other lens facing. Not offered while a
     * video records.
     */
    public void switchCamera() {
        if (recording) {
            return;
        }
        cameraFacing = cameraFacing == CameraCharacteristics.LENS_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        closeCamera();
        if (outputFile != null) {
            outputFile.delete();
        }
        openCamera2(textureView.getWidth(), textureView.getHeight(), getCameraId(cameraFacing));
    }

    public void closeCamera() {
        try {
            cameraOpenLock.acquire();
            cameraOpened = false;
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (mediaRecorder != null) {
                if (recording) {
                    recording = false;
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        LogService.error(TAG, "closeCamera: recorder stop failed", e);
                    }
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
        } catch (InterruptedException e) {
            LogService.error(TAG, "Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenLock.release();
        }
    }

    /**
     * The JPEG rotation that makes the picture upright for the current display rotation.
     */
    public int getJpegOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (sensorOrientation + degrees) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    public void finishWithMedia(File file) {
        runOnUiThread(() -> {
            if (finished) {
                return;
            }
            finished = true;
            if (!isVideo) {
                // The taken photo stays on screen while the activity closes.
                captureImageView.setImageURI(Uri.fromFile(file));
                captureImageView.setVisibility(View.VISIBLE);
            }
            Intent data = new Intent();
            data.putExtra("mediaUri", file.getAbsolutePath());
            if (remoteActionRequest != null) {
                data.putExtra("remoteActionRequest", remoteActionRequest);
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    public void finishWithError(String errorMessage) {
        finishWithError(errorMessage, 0);
    }

    public void finishCanceled() {
        finishWithError("User canceled the action", ERROR_CODE_NO_MEDIA);
    }

    public void finishWithError(String errorMessage, int errorCode) {
        LogService.error(TAG, "finishWithError: " + errorMessage);
        runOnUiThread(() -> {
            if (finished) {
                return;
            }
            finished = true;
            if (outputFile != null) {
                outputFile.delete();
            }
            Intent data = new Intent();
            data.putExtra("errorMessage", errorMessage);
            if (errorCode != 0) {
                data.putExtra("errorCode", errorCode);
            }
            if (remoteActionRequest != null) {
                data.putExtra("remoteActionRequest", remoteActionRequest);
            }
            setResult(Activity.RESULT_CANCELED, data);
            finish();
        });
    }
}
