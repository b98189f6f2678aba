package app.jalromex.core;

/**
 * Listener for the Callback events raised by the Camera
 */
public interface RtcCameraListener {

    /**
     * Invoked when the Camera is opened
     */
    void onCameraOpened();

    /**
     * Invoked when the camera stream is started
     */
    void onCameraStarted();

    /**
     * Invoked when the camera stream is stopped
     */
    void onCameraStopped();

    /**
     * Invoked when the camera is paused
     */
    void onCameraPaused();

    /**
     * Invoked when the camera froze (WebRTC's camera freeze event)
     */
    void onCameraFroze();

    /**
     * Invoked when the Camera is released
     */
    void onCameraClosed();

    /**
     * Invoked when the camera is disconnected
     */
    void onCameraDisconnected();

    /**
     * Invoked by Camera when there is an error during switching the Camera
     */
    void onCameraSwitchError(String errorMessage);

}
