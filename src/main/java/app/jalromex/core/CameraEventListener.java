package app.jalromex.core;

import io.jalromex.util.log.LogService;

/**
 * Reports each camera event as a string through errorLiveData2.
 */
public final class CameraEventListener implements CameraEventListener2 {
    public final CallViewModel viewModel;

    public CameraEventListener(CallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCameraOpened() {
        viewModel.errorLiveData2.postValue("onCameraStarted");
    }

    @Override
    public void onCameraStarted() {
        viewModel.errorLiveData2.postValue("onCameraOpening");
    }

    @Override
    public void onCameraStopped() {
        viewModel.errorLiveData2.postValue("onCameraError");
    }

    @Override
    public void onCameraPaused() {
        viewModel.errorLiveData2.postValue("onCameraSwitchSuccess");
    }

    @Override
    public void onCameraResumed() {
        viewModel.errorLiveData2.postValue("onCameraFroze");
    }

    @Override
    public void onCameraClosed() {
        viewModel.errorLiveData2.postValue("onCameraClosed");
    }

    @Override
    public void onCameraDisconnected() {
        viewModel.errorLiveData2.postValue("onCameraDisconnected");
    }

    /**
     * A switch error is also forwarded to the event manager's listener, but only when one is set.
     * With no listener, only the LiveData value is posted.
     */
    @Override
    public void onCameraSwitchError(String error) {
        viewModel.errorLiveData2.postValue("onCameraSwitchError");
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CAMERA_SWITCH_ERROR event");
            eventManager.eventHandler.onCameraSwitchError(error);
        }
    }
}
