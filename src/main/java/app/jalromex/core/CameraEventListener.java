/*
 * Bridges camera callbacks into the call view model: each callback posts a fixed label to
 * cameraEventLiveData, and postValue hands it to the main thread, so these callbacks may arrive on
 * camera threads. A switch error also goes to the global event manager's handler when one is
 * registered.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

/**
 * Reports each camera event as a string through cameraEventLiveData.
 */
public final class CameraEventListener implements RtcCameraListener {
    public final CallViewModel viewModel;

    public CameraEventListener(CallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCameraOpened() {
        // postValue keeps only the latest value until the main thread runs, so observers can miss
        // a label when several callbacks fire in quick succession.
        viewModel.cameraEventLiveData.postValue("onCameraStarted");
    }

    @Override
    public void onCameraStarted() {
        viewModel.cameraEventLiveData.postValue("onCameraOpening");
    }

    @Override
    public void onCameraStopped() {
        viewModel.cameraEventLiveData.postValue("onCameraError");
    }

    @Override
    public void onCameraPaused() {
        viewModel.cameraEventLiveData.postValue("onCameraSwitchSuccess");
    }

    @Override
    public void onCameraFroze() {
        viewModel.cameraEventLiveData.postValue("onCameraFroze");
    }

    @Override
    public void onCameraClosed() {
        viewModel.cameraEventLiveData.postValue("onCameraClosed");
    }

    @Override
    public void onCameraDisconnected() {
        viewModel.cameraEventLiveData.postValue("onCameraDisconnected");
    }

    @Override
    public void onCameraSwitchError(String error) {
        viewModel.cameraEventLiveData.postValue("onCameraSwitchError");
        ASTEventManager eventManager = ASTEventManager.getInstance();
        // The handler is optional; without one the switch error only reaches the LiveData.
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CAMERA_SWITCH_ERROR event");
            eventManager.eventHandler.onCameraSwitchError(error);
        }
    }
}
