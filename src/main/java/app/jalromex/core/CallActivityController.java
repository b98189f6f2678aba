package app.jalromex.core;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keeps the web view call screen in step with its call. Once a peer connection has answered, the
 * screen enters picture-in-picture by itself when the user leaves it, where that is supported;
 * PhoneRTCPlugin turns this off again when the session ends.
 */
public final class CallActivityController {
    public static CallActivityController instance;

    public static CallActivityController getInstance() {
        if (instance == null) {
            instance = new CallActivityController();
        }
        return instance;
    }

    /**
     * Peer connection events arrive off the main thread, so the change is posted to the screen.
     */
    public void update(AppCompatActivity activity) {
        activity.runOnUiThread(() -> PictureInPictureManager.getInstance().enableAutoEnter(activity));
    }
}
