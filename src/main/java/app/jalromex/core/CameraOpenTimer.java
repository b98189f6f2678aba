/*
 * Waits for video capture to stop before opening the camera screen. Every 250 ms for up to 3 s, a
 * tick checks RtcCameraManager. Once no capturer is running, the timer cancels itself, hides the
 * fragment's bar and panel, and launches CameraActivity with isVideo set to false through the
 * fragment's cameraLauncher. If capture is still running when the 3 s end, onFinish unpauses the
 * session video, restarts capture, shows a localized error and hides the panel.
 */
package app.jalromex.core;

import android.content.Intent;
import android.os.CountDownTimer;

import androidx.fragment.app.FragmentActivity;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.util.log.LogService;

public final class CameraOpenTimer extends CountDownTimer {
    public final AttachmentPanelFragment fragment;

    public CameraOpenTimer(final AttachmentPanelFragment fragment)
    {
        super(3000L, 250L);
        this.fragment = fragment;
    }

    @Override
    public void onFinish()
    {
        LogService.error("AttachmentPanelFragment", "Camera could not be opened");
        SessionManager.getInstance().setVideoPaused(false);
        RtcCameraManager.getInstance().startCapture();
        this.fragment.postHideBar();
        final FragmentActivity activity = this.fragment.getActivity();
        final LocaleManager instance = LocaleManager.getInstance();
        final FragmentActivity localeActivity = this.fragment.getActivity();
        final int errorMessageId;
        errorMessageId = R.string.jalromex_error_while_open_camera;
        UiFeedbackManager.showText(activity, instance.getLocalizedResources(localeActivity).getString(errorMessageId), 0, 0);
        this.fragment.hidePanel();
    }

    @Override
    public void onTick(final long millisUntilFinished) {
        if (!RtcCameraManager.getInstance().isCapturerRunning()) {
            // Cancelling stops any further ticks and keeps onFinish from running, so the launch
            // happens only once.
            this.cancel();
            this.fragment.postHideBar();
            this.fragment.hidePanel();
            final Intent intent = new Intent(this.fragment.getActivity(), CameraActivity.class);
            intent.putExtra("isVideo", false);
            this.fragment.cameraLauncher.launch(intent);
        }
    }
}
