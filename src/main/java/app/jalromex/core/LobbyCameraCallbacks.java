/*
 * Routes camera lifecycle events to a LobbyActivity. Opening turns the camera on in the activity,
 * while an unexpected stop or freeze shows an error message and turns it off. These act only while
 * the activity's rtcListener is set.
 */
package app.jalromex.core;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.LobbyActivity;

public final class LobbyCameraCallbacks implements RtcCameraListener {


    public final LobbyActivity activity;

    public LobbyCameraCallbacks(LobbyActivity lobbyActivity) {
        activity = lobbyActivity;
    }

    @Override
    public void onCameraStarted() {
    }

    @Override
    public void onCameraPaused() {
    }

    @Override
    public void onCameraOpened() {
        if (activity.rtcListener != null) {
            activity.updateCamera(true, false);
        }
    }

    @Override
    public void onCameraStopped() {
        if (activity.rtcListener != null) {
            UiFeedbackManager.showMessage(activity, R.string.jalromex_unexpected_camera_error, 0, 0);
            activity.updateCamera(false, false);
        }
    }

    @Override
    public void onCameraFroze() {
        if (activity.rtcListener != null) {
            UiFeedbackManager.showMessage(activity, R.string.jalromex_unexpected_camera_stop_working_error, 0, 0);
            activity.updateCamera(false, false);
        }
    }

    /**
     * Closing, disconnecting, starting, pausing and switch errors are no-ops here.
     */
    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onCameraDisconnected() {
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
    }

}
