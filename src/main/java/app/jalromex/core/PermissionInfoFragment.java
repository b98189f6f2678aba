/*
 * Shows an explanation screen before camera or microphone access, with the message picked by which
 * of the two the constructor flagged. The optional logo is set from SessionConfig. A tap on
 * continue removes the fragment from the activity's fragment manager and only then calls the
 * callback's onResponse, which hands control back to the code that showed it.
 */
package app.jalromex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;

public final class PermissionInfoFragment extends Fragment {

    public final AppCompatActivity activity;
    public final boolean cameraRequested, microphoneRequested;
    public final CallbackListener callback;

    /**
     * The two flags only choose the message text; nothing in this class requests a permission. The
     * activity may be null, and then continue does nothing.
     */
    public PermissionInfoFragment(final AppCompatActivity activity, boolean useCamera, boolean useMic,
                                  final CallbackListener callback) {
        this.activity = activity;
        this.cameraRequested = useCamera;
        this.microphoneRequested = useMic;
        this.callback = callback;
    }

    public void onContinueClicked(View view) {

        // With a null activity the fragment stays on screen and the callback is not called.
        // commitAllowingStateLoss lets the removal run even after the activity has saved its
        // state, but then the removal can be lost if that state is restored.
        if (activity != null) {
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss();
            callback.onResponse();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_permission_info, viewGroup, false);
        LocaleManager localeManager = LocaleManager.getInstance();
        // The camera-and-microphone text is the starting value, so it is still shown when neither
        // flag is set.
        String infoMessage = localeManager.getLocalizedResources(getContext()).getString(
                R.string.jalromex_permission_information_cam_mic);
        if (cameraRequested && microphoneRequested) {
            infoMessage = localeManager.getLocalizedResources(getContext())
                    .getString(R.string.jalromex_permission_information_cam_mic);
        } else if (cameraRequested) {
            infoMessage = localeManager.getLocalizedResources(getContext())
                    .getString(R.string.jalromex_permission_information_camera);
        } else if (microphoneRequested) {
            infoMessage = localeManager.getLocalizedResources(getContext())
                    .getString(R.string.jalromex_permission_information_microphone);
        }

        ((TextView)view.findViewById(R.id.information_text)).setText(infoMessage);

        // 0 is never a valid resource id, so in that case the layout's own logo image is kept.
        if (SessionConfig.externalLogoResourceId != 0) {
            ((ImageView)view.findViewById(R.id.top_layout_logo)).setImageResource(
                    SessionConfig.externalLogoResourceId);
        }

        ((ASTButton)view.findViewById(R.id.permission_info_continue_button))
                .setOnClickListener(this::onContinueClicked);

        return view;
    }
}
