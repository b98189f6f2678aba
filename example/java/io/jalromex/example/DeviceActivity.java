package io.jalromex.example;

import android.app.Activity;
import android.app.PictureInPictureParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example device's Activity (HostDevice registers it): the system keeps each activity's picture-in-picture
 * parameters as Android does (a later set only changes what it sets), and the window stays in picture-in-picture
 * until PictureInPicture takes it out. Robolectric's keeps no parameters, so the window's actions are lost.
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
    private final PictureInPictureParams params = new PictureInPictureParams.Builder().build();
    private boolean inPictureInPicture;

    @Implementation
    protected void setPictureInPictureParams(PictureInPictureParams params) {
        this.params.copyOnlySet(params);
    }

    @Implementation
    @Override
    protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
        this.params.copyOnlySet(params);
        inPictureInPicture = true;
        return true;
    }

    @Implementation
    @Override
    protected void enterPictureInPictureMode() {
        inPictureInPicture = true;
    }

    @Implementation
    @Override
    protected boolean isInPictureInPictureMode() {
        return inPictureInPicture;
    }

    /** What the app last set: the window's actions, auto-enter. */
    public PictureInPictureParams params() {
        return params;
    }

    void setInPictureInPicture(boolean inPictureInPicture) {
        this.inPictureInPicture = inPictureInPicture;
    }
}
