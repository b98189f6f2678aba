package app.jalromex.core;

import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

/**
 * Carries out the picture-in-picture buttons of the native call screen (codes from
 * PictureInPictureReceiver). The buttons follow the call screen's own rules: nothing is toggled
 * while the participant is on hold, and a device is opened only with its permission.
 */
public final class PictureInPictureListener implements PictureInPictureActionListener {
    public final VideoCallActivity activity;

    public PictureInPictureListener(VideoCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(int action) {
        LogService.debug("VideoCallActivity", "onPictureInPictureAction: " + PipActionNames.nameOf(action));
        if (action != 5 && activity.onHold != null && activity.onHold) {
            return;
        }
        switch (action) {
            case 1 -> {
                if (SdkPermissionHelper.hasMicrophonePermission(activity)) {
                    activity.setMicrophoneState(true, false);
                }
            }
            case 2 -> activity.setMicrophoneState(false, false);
            case 3 -> {
                if (SdkPermissionHelper.hasCameraPermission(activity)) {
                    activity.setCameraState(true, false);
                }
            }
            case 4 -> activity.setCameraState(false, false);
            case 5 -> CallViewModel.switchCamera();
            default -> {
            }
        }
    }
}
