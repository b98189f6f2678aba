/*
 * Owns the single WebRTC camera pipeline. initialize builds, in order, a SurfaceTextureHelper, a
 * Camera2Enumerator, a video capturer, a VideoSource and an enabled VideoTrack, then connects the
 * capturer to the source's observer. startCapture picks a capture format and starts frames
 * flowing, stopCapture pauses them, and disposeVideoCapturer releases the capturer so that
 * createVideoCapturer can build a new one. Capturer creation falls back from the requested device
 * to a camera of the same facing, then to any camera, and finally to a DummyVideoCapturer. State,
 * camera names, camera type and size limits live in public fields shared by these methods.
 */
package app.jalromex.core;

import android.app.Application;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A camera manager based on the Android Camera2 API.
 * 基于Android Camera2 API的相机管理器。
 */
@SuppressWarnings("unused")
public final class RtcCameraManager {

    /**
     * Creates the shared instance on the first call and returns the same object afterwards.
     */
    public static RtcCameraManager getInstance() {
        if (RtcCameraManager.instance == null) {
            RtcCameraManager.instance = new RtcCameraManager();
        }
        return RtcCameraManager.instance;
    }

    public static RtcCameraManager instance;

    public VideoSource videoSource;
    public VideoTrack videoTrack;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    public Camera2Enumerator cameraEnumerator;
    public RtcCameraListener listener;
    /**
     * Both names are cached by createVideoCapturer on first use and are never cleared in this
     * class.
     */
    public String frontCameraName;
    public String backCameraName;

    // Manager state: 2 = stopped, 1 = initializing
    public int state = 2;
    // Camera type: 1 = front, 2 = back
    public int cameraType = 1;
    public int facingMode = 3;
    /**
     * Copied from initialize. When true, createVideoCapturer makes the dummy capturer and
     * startCapture passes zeros instead of a chosen format.
     */
    public boolean screencast = false;
    /**
     * The running flags are read by isCapturerRunning; in this class they are only ever cleared,
     * by disposeVideoCapturer.
     */
    public boolean cameraCapturerRunning = false;
    public boolean dummyCapturerRunning = false;
    public boolean dummyCaptureNeedsSwitching = false;
    /**
     * Upper bounds for the capture format, replaced by initialize; startCapture picks the largest
     * supported format that fits inside both.
     */
    public int width = 1280;
    public int height = 720;

    /**
     * Always stores the listener, but builds the pipeline only from the stopped state 2, so a
     * second call only swaps the listener. The order matters: state becomes 1 before
     * createVideoCapturer, which refuses to run while stopped, and the VideoSource must exist
     * before the capturer is initialized with its observer.
     */
    public void initialize(Application application, RtcCameraListener listener, boolean screencast, int width, int height) {
        LogService.debug("RTCCameraManager2", "initialize state: " + ManagerState.stateName(this.state));
        this.listener = listener;

        if (this.state != 2) {
            return;
        }

        EglBase.Context sharedEglContext = EglUtils.getSharedEglContext();

        this.state = 1;
        this.screencast = screencast;

        // Frames are captured on a helper thread named CaptureThread that uses the shared EGL
        // context.
        this.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", sharedEglContext);
        this.width = width;
        this.height = height;

        LogService.debug("RTCCameraManager2", "createCameraEnumerator");
        // The enumerator is reused if an earlier setup already created it.
        if (this.cameraEnumerator == null) {
            this.cameraEnumerator = new Camera2Enumerator(application);
        }

        createVideoCapturer();

        LogService.debug("RTCCameraManager2", "createVideoSource");
        // The source takes its screencast flag from the capturer that createVideoCapturer
        // produced, not from the screencast argument.
        this.videoSource = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(this.videoCapturer.isScreencast());

        LogService.debug("RTCCameraManager2", "createVideoTrack");
        String ARDAMS_VIDEO_ID = "ARDAMSv0";
        this.videoTrack = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoTrack(ARDAMS_VIDEO_ID, this.videoSource);
        this.videoTrack.setEnabled(true);

        LogService.debug("RTCCameraManager2", "initializeVideoCapturer");
        this.videoCapturer.initialize(this.surfaceTextureHelper, application, this.videoSource.getCapturerObserver());
    }

    /**
     * Stops and then disposes the capturer, then clears the reference and the running flags so the
     * next createVideoCapturer builds a fresh one. If stopCapture throws, dispose and the resets
     * are skipped and the error is only logged.
     */
    public void disposeVideoCapturer() {
        try {
            LogService.debug("RTCCameraManager2", "dispose videoCapturer: " + this.videoCapturer);
            if (this.videoCapturer != null) {
                this.videoCapturer.stopCapture();
                this.videoCapturer.dispose();
                this.videoCapturer = null;

                this.cameraCapturerRunning = false;
                this.dummyCapturerRunning = false;
            }
        } catch (Exception e) {
            LogService.error("RTCCameraManager2", "disposeVideoCapturer error: ", e);
        }
    }

    /**
     * True once initialize has moved the manager off the stopped state (2).
     */
    public boolean isInitialized() {
        return this.state != 2;
    }

    /**
     * Is the capturer supposed to be running?
     * 是否应该运行?
     */
    public boolean isCapturerRunning() {
        LogService.debug("RTCCameraManager2", "isCapturerRunning isCameraCapturerRunning: " + this.cameraCapturerRunning + ", isDummyCapturerRunning: " + this.dummyCapturerRunning);
        return this.cameraCapturerRunning || this.dummyCapturerRunning;
    }

    /**
     * Needs a capturer from initialize. For cameras it picks the supported format with the largest
     * frame size whose width and height both fit the limits. With limits 1280x720 and formats
     * 1920x1080, 1280x720 and 640x480, the 1280x720 format wins. If none fits, the first format
     * with a non-zero frame size is used, for example 1920x1080.
     */
    public void startCapture() {
        LogService.debug("RTCCameraManager2", "startCapture");
        if (this.videoCapturer == null) {
            LogService.error("RTCCameraManager2", "startCapture, videoCapturer cannot be null");
            return;
        }

        if (this.screencast) {
            this.videoCapturer.startCapture(0, 0, 0);
            return;
        }

        // The device name follows cameraType through AudioDeviceMapper.matches(1, cameraType);
        // otherwise the cached back name is used, which is null if no back camera was found.
        String cameraDeviceName = AudioDeviceMapper.matches(1, this.cameraType) ? this.frontCameraName : this.backCameraName;
        LogService.debug("RTCCameraManager2", "getClosestCaptureFormat width: " + this.width + ", height: " + this.height + ", cameraDeviceName: " + cameraDeviceName);

        List<CameraEnumerationAndroid.CaptureFormat> formats = this.cameraEnumerator.getSupportedFormats(cameraDeviceName);
        int selectedFormatIndex = 0;
        int bestFrameSize = 0;
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).width <= this.width && formats.get(i).height <= this.height && formats.get(i).frameSize() > bestFrameSize) {
                selectedFormatIndex = i;
                bestFrameSize = formats.get(i).frameSize();
            }
        }

        if (bestFrameSize <= 0 && !formats.isEmpty()) {
            // If could not find an exact match, we just pick the first available configuration with a non-zero frame size.
            // 如果未找到完全匹配，就选择具有非零帧大小的第一个可用配置。
            for (int i = 0; i < formats.size(); i++) {
                if (formats.get(i).frameSize() > 0) {
                    selectedFormatIndex = i;
                    break;
                }
            }
        }

        // An empty list is caught only here, after both loops have done nothing.
        if (formats.isEmpty()) {
            LogService.error("RTCCameraManager2", "startCapture, no supported capture formats");
            return;
        }

        final CameraEnumerationAndroid.CaptureFormat closestCaptureFormat = formats.get(selectedFormatIndex);

        int width = closestCaptureFormat.width;
        int height = closestCaptureFormat.height;
        // WebRTC stores the frame-rate range multiplied by 1000, so a max of 30000 becomes 30 fps.
        int maxFramerate = closestCaptureFormat.framerate.max / 1000;

        HashMap<String, Object> captureFormatMap = new HashMap<String, Object>();
        captureFormatMap.put("width", width);
        captureFormatMap.put("height", height);
        captureFormatMap.put("frameRate", maxFramerate);

        LogService.debug("RTCCameraManager2", "startCapture.captureFormat: " + captureFormatMap);

        Integer finalWidth = (Integer) captureFormatMap.get("width");
        Integer finalHeight = (Integer) captureFormatMap.get("height");
        Integer finalFrameRate = (Integer) captureFormatMap.get("frameRate");

        // A zero value, such as a max rate below 1000 that divides to 0, aborts with an error
        // instead of starting capture.
        if (finalWidth == null || finalWidth <= 0 || finalHeight == null || finalHeight <= 0 || finalFrameRate == null || finalFrameRate <= 0) {
            LogService.error("RTCCameraManager2", "startCapture, invalid capture format");
            return;
        }

        this.videoCapturer.startCapture(finalWidth, finalHeight, finalFrameRate);
    }

    /**
     * Pauses frame delivery but keeps the capturer, so startCapture can resume it; errors are only
     * logged.
     */
    public void stopCapture() {
        try {
            LogService.debug("RTCCameraManager2", "stopCapture");
            if (this.videoCapturer == null) {
                LogService.warning("RTCCameraManager2", "stopCapture, videoCapturer cannot be null");
                return;
            }

            this.videoCapturer.stopCapture();
        } catch (Exception e) {
            LogService.error("RTCCameraManager2", "stopCapture error: ", e);
        }
    }

    /**
     * Creates a video capturer instance.
     * 创建视频捕获实例。
     */
    public void createVideoCapturer() {
        LogService.debug("RTCCameraManager2", "createVideoCapturer " + this.screencast);

        // Refuses to run while stopped, which is why initialize sets state to 1 before calling
        // this.
        if (this.state == 2) {
            LogService.error("RTCCameraManager2", "RTCCameraManagerState.MANAGER_STOPPED");
            return;
        }

        // An existing capturer is kept, so disposeVideoCapturer must run first to switch camera or
        // mode.
        if (this.videoCapturer != null) {
            return;
        }

        if (this.screencast) {
            // Screencast mode never opens a camera.
            DummyCapturerEventsHandler2 dummyCapturerEventsHandler = new DummyCapturerEventsHandler2(this);
            this.videoCapturer = new DummyVideoCapturer(dummyCapturerEventsHandler);
            return;
        }

        // Look up the first front and back camera device names once.
        // 查找第一个前置和后置相机设备名称。
        if (this.frontCameraName == null) {
            this.frontCameraName = findCameraDeviceName(1);
        }

        if (this.backCameraName == null) {
            this.backCameraName = findCameraDeviceName(2);
        }

        // Request a CameraVideoCapturer from the selected camera device,
        // falling back to the back camera.
        // 从选定的相机设备请求CameraVideoCapturer，否则使用后置相机。
        if (AudioDeviceMapper.matches(1, this.cameraType) && this.frontCameraName != null) {
            this.videoCapturer = getVideoCapturer(this.frontCameraName);
        } else {
            this.videoCapturer = getVideoCapturer(this.backCameraName);
            // cameraType becomes 2 whichever reason led here, including a front request with no
            // front camera. It is set only after getVideoCapturer returns, so that call still sees
            // the previous cameraType.
            this.cameraType = 2;
        }

        // Falling back to the dummy capturer guarantees initialize a non-null capturer to build
        // the video source from.
        if (this.videoCapturer == null) {
            this.videoCapturer = new DummyVideoCapturer(new DummyCapturerEventsHandler2(this));
        }
    }

    /**
     * Gets the name of the first camera device which faces the direction of the
     * requested camera type.
     *
     * @return the first matching camera device name, or null if there is none
     */
    public String findCameraDeviceName(int requestedCameraType) {
        LogService.debug("RTCCameraManager2", "getFirstSpecifiedCameraDeviceName cameraEnumerator: " + this.cameraEnumerator + ", requestedCameraType: " + CameraTypeNames.typeName(requestedCameraType));

        boolean cameraDeviceIsFront = AudioDeviceMapper.matches(1, requestedCameraType);

        String[] deviceNames = this.cameraEnumerator.getDeviceNames();

        // Devices are checked in enumerator order and the first match wins; a non-front request
        // takes the first back-facing device.
        for (String deviceName : deviceNames) {
            if (cameraDeviceIsFront) {
                if (this.cameraEnumerator.isFrontFacing(deviceName)) {
                    return deviceName;
                }
            } else if (this.cameraEnumerator.isBackFacing(deviceName)) {
                return deviceName;
            }
        }

        return null;
    }

    /**
     * Makes up to three passes over the enumerator's devices and returns the first capturer
     * created, or null. The passes try the exact sourceId, then devices whose front-facing flag
     * matches the current cameraType, then any device. Devices that fail go into failedDevices and
     * are skipped in later passes, and a null sourceId skips the first pass.
     */
    public CameraVideoCapturer getVideoCapturer(String sourceId) {
        EventLogger.log("getVideoCapturer sourceId: ", sourceId, "RTCCameraManager2");

        String[] deviceNames = this.cameraEnumerator.getDeviceNames();
        List<String> failedDevices = new ArrayList<>();

        // First, try the available/preference-specified device.
        // 首先尝试可用/首选指定的设备。
        if (sourceId != null) {
            for (String deviceName : deviceNames) {
                if (deviceName.equals(sourceId)) {
                    CameraVideoCapturer videoCapturer = this.cameraEnumerator.createCapturer(deviceName, new CameraEventsListener(this));
                    String message = "Create user-specified camera " + deviceName;
                    if (videoCapturer != null) {
                        LogService.debug("RTCCameraManager2", message + " succeeded");
                        return videoCapturer;
                    } else {
                        LogService.error("RTCCameraManager2", message + " failed");
                        // Fallback to trying other devices.
                        // 标识此设备不可用，稍后尝试其他设备
                        failedDevices.add(deviceName);
                        break;
                    }
                }
            }
        }

        boolean cameraDeviceIsFront = AudioDeviceMapper.matches(1, this.cameraType);

        // Next, try to find a device which has a right face and has not failed yet.
        // 接下来，尝试查找具有正确面且尚未失败的设备。
        for (String deviceName : deviceNames) {
            if (!failedDevices.contains(deviceName)) {
                try {
                    // Devices facing the other way are skipped without being marked failed, so the
                    // last pass can still try them. A device whose facing check throws is marked
                    // failed.
                    if (this.cameraEnumerator.isFrontFacing(deviceName) != cameraDeviceIsFront) {
                        continue;
                    }
                } catch (Exception e) {
                    LogService.error("RTCCameraManager2", "Failed to check the facing mode of camera " + deviceName + ", error: ", e);
                    failedDevices.add(deviceName);
                    continue;
                }

                CameraVideoCapturer videoCapturer = this.cameraEnumerator.createCapturer(deviceName, new CameraEventsListener(this));
                String message = "Create camera " + deviceName;
                if (videoCapturer != null) {
                    LogService.debug("RTCCameraManager2", message + " succeeded");
                    return videoCapturer;
                } else {
                    LogService.debug("RTCCameraManager2", message + " failed");
                    failedDevices.add(deviceName);
                }
            }
        }

        // Finally, try any remaining device.
        // 最后，尝试其余任一设备。
        for (String deviceName : deviceNames) {
            // This pass has no facing check, so a back camera can serve a front request and the
            // reverse.
            if (!failedDevices.contains(deviceName)) {
                CameraVideoCapturer videoCapturer = this.cameraEnumerator.createCapturer(deviceName, new CameraEventsListener(this));
                String message = "Create fallback camera " + deviceName;
                if (videoCapturer != null) {
                    LogService.debug("RTCCameraManager2", message + " succeeded");
                    return videoCapturer;
                } else {
                    LogService.debug("RTCCameraManager2", message + " failed");
                    failedDevices.add(deviceName);
                }
            }
        }

        LogService.error("RTCCameraManager2", "Unable to identify a suitable camera.");

        // A null result makes createVideoCapturer fall back to the dummy capturer.
        return null;
    }
}
