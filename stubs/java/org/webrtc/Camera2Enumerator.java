// Stand-in for org.webrtc.Camera2Enumerator (WebRTC's Android SDK): lists the device's cameras and makes
// capturers for them. This stand-in's device has two cameras without hardware, "0" facing back and "1"
// facing the user; their capturers paint solid frames (see StandInCameraCapturer).
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator {
    static final String BACK_CAMERA = "0";
    static final String FRONT_CAMERA = "1";

    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public String[] getDeviceNames() {
        return new String[] {BACK_CAMERA, FRONT_CAMERA};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT_CAMERA.equals(checkDevice(deviceName));
    }

    public boolean isBackFacing(String deviceName) {
        return BACK_CAMERA.equals(checkDevice(deviceName));
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        if (!BACK_CAMERA.equals(deviceName) && !FRONT_CAMERA.equals(deviceName)) {
            return formats;
        }
        formats.add(new CameraEnumerationAndroid.CaptureFormat(1920, 1080, 15000, 30000));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
        formats.add(new CameraEnumerationAndroid.CaptureFormat(320, 240, 15000, 30000));
        return formats;
    }

    /** A capturer for the named camera, or null when there is no such camera. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!BACK_CAMERA.equals(deviceName) && !FRONT_CAMERA.equals(deviceName)) {
            return null;
        }
        return new StandInCameraCapturer(this, deviceName, eventsHandler);
    }

    private String checkDevice(String deviceName) {
        if (!BACK_CAMERA.equals(deviceName) && !FRONT_CAMERA.equals(deviceName)) {
            throw new IllegalArgumentException("No camera named " + deviceName);
        }
        return deviceName;
    }
}
