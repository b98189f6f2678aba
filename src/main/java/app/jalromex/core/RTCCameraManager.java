package app.jalromex.core;

import android.content.Context;
import android.text.TextUtils;

import ast.com.dooble.phonertc.PhoneRTCPlugin;

import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * Class manages camera operations.
 */
public abstract class RTCCameraManager
{
    /**
     * Camera events handler
     */
    public static final CameraEventsHandler cameraEventsHandler = new CameraEventsHandler();

    /**
     * Dummy capturer events handler
     */
    public static final DummyCapturerEventsHandler dummyCapturerEvents = new DummyCapturerEventsHandler();

    /**
     * Camera manager current state.
     * @see ManagerState
     */
    public static int state = 2;

    /**
     * Video capturer.
     */
    public static VideoCapturer videoCapturer;

    /**
     * A helper managing SurfaceTextures.
     */
    public static SurfaceTextureHelper surfaceTextureHelper;

    public static CallbackListener switchListener;

    public static boolean isCameraCapturerRunning = false;

    public static boolean isDummyCapturerRunning = false;

    public static CallbackListener captureListener;

    // Currently active Camera Device Type
    public static String cameraDirection;
    // Front camera device name
    public static String frontCameraName;
    // Back camera device name
    public static String backCameraName;

    public static Context context;

    public static Camera2Enumerator enumerator;

    public static boolean switching = false;

    public static int maxRetries = 3;

    public static boolean useDummyCapturer;

    /**
     * True when either the camera or the dummy capturer flag is set. Neither flag is changed here.
     */
    public static boolean isCapturerRunning()
    {
        boolean flag = isCameraCapturerRunning || isDummyCapturerRunning;
        LogService.debug("RTCCameraManager", "isCapturerRunning isCameraCapturerRunning: " + isCameraCapturerRunning + ", isDummyCapturerRunning: " + isDummyCapturerRunning);
        return flag;
    }

    /**
     * Requires an existing videoCapturer, otherwise nothing starts and no callback fires. The
     * dummy capturer is started with zeros. A camera uses the supported format closest to
     * PhoneRTCPlugin.captureWidth by PhoneRTCPlugin.captureHeight.
     */
    public static void startCapture()
    {
        LogService.debug("RTCCameraManager", "startCapture");
        if(videoCapturer == null)
        {
            LogService.error("RTCCameraManager", "startCapture, videoCapturer cannot be null");
            return;
        }

        if(useDummyCapturer)
        {
            videoCapturer.startCapture(0, 0, 0);
        }
        else
        {
            HashMap<String, Integer> captureFormat;
            // Any direction other than "front", including null, uses backCameraName, or
            // frontCameraName when no back camera exists.
            if("front".equals(cameraDirection))
            {
                captureFormat = getClosestCaptureFormat(
                        PhoneRTCPlugin.captureWidth,
                        PhoneRTCPlugin.captureHeight,
                        frontCameraName
                );
            }
            else
            {
                captureFormat = getClosestCaptureFormat(
                        PhoneRTCPlugin.captureWidth,
                        PhoneRTCPlugin.captureHeight,
                        backCameraName != null ? backCameraName : frontCameraName
                );
            }
            LogService.debug("RTCCameraManager", "startCapture.captureFormat: " + captureFormat);
            Integer width = captureFormat.get("width");
            Integer height = captureFormat.get("height");
            Integer frameRate = captureFormat.get("frameRate");

            // A format with a missing or non-positive value starts nothing.
            if(width == null || width <= 0 || height == null || height <= 0 || frameRate == null || frameRate <= 0)
            {
                LogService.error("RTCCameraManager", "startCapture, invalid capture format");
                return;
            }
            videoCapturer.startCapture(width, height, frameRate);
        }
    }

    public static void initializeVideoCapturer(boolean useCamera, VideoSource videoSource)
    {
        // Must run first: getVideoCapturer returns any existing capturer unchanged, so without
        // disposal the old one would be reused.
        disposeVideoCapturer();
        // The flag is inverted: useCamera false selects the dummy capturer. A null direction keeps
        // the previous cameraDirection.
        getVideoCapturer(!useCamera, null);
        CallbackListener currentListener = captureListener;
        LogService.debug("RTCCameraManager", "initializeVideoCapturer");
        captureListener = currentListener;
        // initialize must precede startCapture. surfaceTextureHelper and context must already be
        // set.
        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
        startCapture();
    }

    /**
     * The direction is lowercased and stored only when non-empty. useDummyCapturer is recorded
     * before the state check, so it changes even when this method throws.
     */
    public static VideoCapturer getVideoCapturer(boolean useDummy, String requestedDirection)
    {
        String lowerCase;
        LogService.debug("RTCCameraManager", "getVideoCapturer cameraDirection: " + requestedDirection + ", useDummyCapturer: " + useDummy);
        if(!TextUtils.isEmpty(requestedDirection))
        {
            lowerCase = requestedDirection.toLowerCase();
            cameraDirection = lowerCase;
        }
        useDummyCapturer = useDummy;
        // While state is 2, this throws IllegalStateException, which also propagates out of
        // initializeVideoCapturer.
        if(state == 2)
        {
            LogService.error("RTCCameraManager", "RTCCameraManagerState.MANAGER_STOPPED");
            throw new IllegalStateException("RTCCameraManagerState.MANAGER_STOPPED");
        }
        // An existing capturer is returned regardless of useDummy or direction. Dispose it first
        // to switch.
        if(videoCapturer != null)
        {
            return videoCapturer;
        }
        if(useDummy)
        {
            DummyVideoCapturer dummyVideoCapturer = new DummyVideoCapturer(dummyCapturerEvents);
            videoCapturer = dummyVideoCapturer;
            return videoCapturer;
        }

        Camera2Enumerator camera2Enumerator = enumerator;
        // Camera names are looked up once and cached. dispose does not clear them.
        if(frontCameraName == null)
        {
            frontCameraName = getFirstCameraName(camera2Enumerator, "front");
        }

        Camera2Enumerator cameraEnumerator = enumerator;
        if(backCameraName == null)
        {
            backCameraName = getFirstCameraName(cameraEnumerator, "back");
        }

        // When front is not requested or no front camera exists, direction becomes "back" even if
        // backCameraName is null. The name lookup then goes straight to the fall-backs.
        if("front".equals(cameraDirection) && (frontCameraName != null))
        {
            videoCapturer = getVideoCapturer(frontCameraName);
        }
        else
        {
            videoCapturer = getVideoCapturer(backCameraName);
            cameraDirection = "back";
        }

        return videoCapturer;
    }

    /**
     * Method which handles occurred camera switching errors.
     *
     * @param description error description
     * @param errorCode error code
     * @param callbackListener listener notified of the failure
     */
    public static void onSwitchCameraError(final String description, final CameraErrorCode errorCode, final CallbackListener callbackListener)
    {

        // Assumes cameraDirection was already moved to the target camera. Flipping it restores the
        // previous one. callbackListener must be non-null.
        LogHelper.logError("Error switching camera: ", description, "RTCCameraManager");
        // Flip the camera direction back
        if("front".equals(cameraDirection))
        {
            cameraDirection = "back";
        }
        else
        {
            cameraDirection = "front";
        }
        callbackListener.onResponse(Boolean.FALSE, cameraDirection, description, errorCode);
    }

    /**
     * Returns selected camera.
     *
     * @param cameraName The first camera device name to return
     * @return CameraVideoCapturer
     */
    public static CameraVideoCapturer getVideoCapturer(String cameraName)
    {
        // Three passes over the devices: exact name, then facing direction, then any camera not
        // yet failed. enumerator must be non-null.
        EventLogger.log("getVideoCapturer sourceId: ", cameraName, "RTCCameraManager");
        final String[] deviceNames = enumerator.getDeviceNames();
        final List<String> failedCameras = new ArrayList<>();

        // First, try to find a camera by identifier specified in camera parameters
        if(cameraName != null)
        {
            for(String deviceNum : deviceNames)
            {
                // Only the first device with this name is tried.
                if(deviceNum.equals(cameraName))
                {
                    final CameraVideoCapturer videoCapturer;
                    videoCapturer = enumerator.createCapturer(deviceNum, cameraEventsHandler);
                    final String message = "Create user-specified camera " + deviceNum;
                    if(videoCapturer != null)
                    {
                        LogService.debug("RTCCameraManager", message + " succeeded");
                        return videoCapturer;
                    }
                    else
                    {
                        LogService.error("RTCCameraManager", message + " failed");
                        // Save identifier of a failed camera and do not try it again
                        // during the automatic fall-back option.
                        failedCameras.add(deviceNum);
                        break;
                    }
                }
            }
        }

        // The facing pass uses the shared cameraDirection, defaulting it to "front" when unset,
        // not the cameraName argument.
        if(cameraDirection == null)
        {
            cameraDirection = "front";
        }

        // Otherwise use the requested camera direction fall-back option
        final boolean requestedFacingFront = "front".equals(cameraDirection);
        for(String deviceNum : deviceNames)
        {
            if(!failedCameras.contains(deviceNum))
            {
                try
                {
                    // A camera whose facing check throws is marked failed and not retried.
                    final boolean frontFacing = enumerator.isFrontFacing(deviceNum);
                    if(frontFacing != requestedFacingFront)
                    {
                        continue;
                    }
                }
                catch(Exception e)
                {
                    // Treat the camera as failed and skip it.
                    LogService.error("RTCCameraManager", "Failed to check the facing mode of camera " + deviceNum + ", error: ", e);
                    failedCameras.add(deviceNum);
                    continue;
                }

                final CameraVideoCapturer videoCapturer;
                videoCapturer = enumerator.createCapturer(deviceNum, cameraEventsHandler);
                final String message = "Create camera " + deviceNum;
                if(videoCapturer != null)
                {
                    LogService.debug("RTCCameraManager", message + " succeeded");
                    return videoCapturer;
                }
                else
                {
                    LogService.debug("RTCCameraManager", message + " failed");
                    // Save identifier of a failed camera and do not try it again
                    // during the automatic fall-back option.
                    failedCameras.add(deviceNum);
                }
            }
        }

        // The last fall-back option is to open any available
        // camera different from configured and already tried ones.
        for(String deviceName : deviceNames)
        {
            if(!failedCameras.contains(deviceName))
            {
                final CameraVideoCapturer videoCapturer;
                videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler);
                final String message = "Create fallback camera " + deviceName;
                if(videoCapturer != null)
                {
                    LogService.debug("RTCCameraManager", message + " succeeded");
                    return videoCapturer;
                }
                else
                {
                    LogService.debug("RTCCameraManager", message + " failed");
                    // Save identifier of a failed camera and do not try it again
                    // during the automatic fall-back option.
                    failedCameras.add(deviceName);
                }
            }
        }

        LogService.error("RTCCameraManager", "Unable to identify a suitable camera.");

        // Null when no devices exist or every creation failed.
        return null;
    }

    /**
     * Gets the camera device's captured video frames supported format which is closest by the specified dimensions' values.
     *
     * @param width camera frames requested width.
     * @param height camera frames requested height.
     * @param cameraDeviceName camera's device name.
     */
    public static HashMap<String, Integer> getClosestCaptureFormat(final int width, final int height, final String cameraDeviceName)
    {
        // Picks the largest frame that fits within width by height. For a 1280x720 request with
        // 1920x1080, 1280x720 and 640x480 supported, 1280x720 wins. When nothing fits, the first
        // format with a positive frame size is used.
        LogService.debug("RTCCameraManager", "getClosestCaptureFormat width: " + width + ", height: " + height + ", cameraDeviceName: " + cameraDeviceName);
        int index = 0;
        int key = 0;
        final List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = enumerator.getSupportedFormats(cameraDeviceName);
        for(int i = 0; i < supportedFormats.size(); i++)
        {
            if(supportedFormats.get(i).width <= width && supportedFormats.get(i).height <= height)
            {
                if(supportedFormats.get(i).frameSize() > key)
                {
                    key = supportedFormats.get(i).frameSize();
                    index = i;
                }
            }
        }
        // If no frame size is positive, index stays 0.
        if(key <= 0 && !supportedFormats.isEmpty())
        {
            for(int i2 = 0; i2 < supportedFormats.size(); i2++)
            {
                if(supportedFormats.get(i2).frameSize() > 0)
                {
                    index = i2;
                    break;
                }
            }
        }

        // No supported format gives an empty map, which startCapture refuses as invalid.
        if(supportedFormats.isEmpty())
        {
            return new HashMap<>();
        }
        int frameWidth = supportedFormats.get(index).width;
        int frameHeight = supportedFormats.get(index).height;
        int framerate = supportedFormats.get(index).framerate.max / 1000;

        final HashMap<String, Integer> captureFormat = new HashMap<>();
        captureFormat.put("width", frameWidth);
        captureFormat.put("height", frameHeight);
        captureFormat.put("frameRate", framerate);

        return captureFormat;
    }

    /**
     * Stops and disposes the camera video capturer.
     */
    public static void disposeVideoCapturer()
    {
        if(videoCapturer != null)
        {
            try
            {
                LogService.debug("RTCCameraManager", "dispose videoCapturer: " + videoCapturer);
                // Capture is stopped before dispose. An interruption is only logged, and dispose
                // still runs.
                videoCapturer.stopCapture();
            }
            catch(InterruptedException e)
            {
                LogService.error("RTCCameraManager", "disposeVideoCapturer error: ", e);
            }
            videoCapturer.dispose();
        }
        // The field is always cleared, so the next getVideoCapturer builds a new capturer.
        videoCapturer = null;
    }

    public static void dispose()
    {
        LogService.debug("RTCCameraManager", "dispose state: ".concat(ManagerState.stateName(state)));
        // The capturer goes first because it was initialized with surfaceTextureHelper.
        disposeVideoCapturer();
        try
        {
            // After this, getVideoCapturer throws until state is changed elsewhere.
            state = 2;
            if(surfaceTextureHelper != null)
            {
                LogService.debug("RTCCameraManager", "dispose surfaceTextureHelper");
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
            context = null;
            enumerator = null;
            cameraDirection = null;
        }
        catch(Exception e)
        {
            LogService.error("RTCCameraManager", "dispose error: ", e);
        }
    }

    /**
     * Returns the first camera found on the device that faces the requested direction.
     *
     * @param cameraEnumerator from Camera2Enumerator class
     * @param requestedCameraType the type of camera to return
     */
    public static String getFirstCameraName(Camera2Enumerator cameraEnumerator, String requestedCameraType)
    {
        // Only "front" selects front-facing. Any other value looks for a back camera. Returns null
        // when none matches.
        LogService.debug("RTCCameraManager", "getFirstSpecifiedCameraDeviceName cameraEnumerator: " + cameraEnumerator + ", requestedCameraType: " + requestedCameraType);
        final String[] deviceNames = cameraEnumerator.getDeviceNames();

        final boolean requestedFacingFront = "front".equals(requestedCameraType);
        for(final String deviceName : deviceNames)
        {
            if(requestedFacingFront)
            {
                if(cameraEnumerator.isFrontFacing(deviceName))
                {
                    return deviceName;
                }
            }
            else
            {
                if(cameraEnumerator.isBackFacing(deviceName))
                {
                    return deviceName;
                }
            }
        }

        return null;
    }
}
