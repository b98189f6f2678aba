/*
 * Handles the user's answer to a remote request to capture a photo during a video call. A refusal
 * is reported through SessionManager as rejected. An acceptance pauses the call's video, stops
 * camera capture and starts CameraActivity through the activity's result launcher, carrying the
 * request along. In both cases a checked box stores the choice in the activity's rememberDecision.
 */
package app.jalromex.core;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.presentation.view.widget.ASTCheckBox;
import io.jalromex.util.log.LogService;

public final class CapturePhotoActionListener implements ActivityCallback {
    public final VideoCallActivity activity;
    public final ASTCheckBox checkBox;
    public final RemoteActionRequest remoteAction;

    public CapturePhotoActionListener(VideoCallActivity activity, ASTCheckBox checkBox, RemoteActionRequest remoteAction) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.remoteAction = remoteAction;
    }

    @Override
    public void onNegativeClick() {
        // An unchecked box leaves rememberDecision at its previous value.
        if (checkBox.isChecked()) {
            activity.rememberDecision = false;
        }

        SessionManager.getInstance().sendRemoteActionResult(remoteAction, false, null, "remote_action_rejected");
    }

    @Override
    public void onPositiveClick() {
        if (checkBox.isChecked()) {
            activity.rememberDecision = true;
        }
        LogService.debug("VideoCallActivity", "triggerCapturePhoto");
        RtcCameraManager.getInstance().screencast = true;
        SessionManager.getInstance().setVideoPaused(true);
        RtcCameraManager.getInstance().stopCapture();
        // Creates the shared MediaUploadManager instance only if none exists yet.
        if (MediaUploadManager.instance == null) {
            MediaUploadManager.instance = new MediaUploadManager();
        }
        ActivityResultLauncher<Intent> launcher = activity.cameraCaptureLauncher;
        LogService.debug("MediaUploadManager", "triggerCapturePhoto");
        Intent intent = new Intent(activity, CameraActivity.class);
        // isVideo false selects a still photo, and the request itself travels in the intent to
        // CameraActivity.
        intent.putExtra("isVideo", false);
        intent.putExtra("remoteActionRequest", remoteAction);
        launcher.launch(intent);
    }
}
