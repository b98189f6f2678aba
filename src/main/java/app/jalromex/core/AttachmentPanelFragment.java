/*
 * A bottom panel of attachment choices. Once its view is inflated, it wires four buttons: one
 * launches the media picker, one hands over to the camera, one opens the system document chooser
 * and one only dismisses. The gallery and document launchers are public fields that are not
 * assigned in this class, so a host has to set them before those buttons are tapped. Every path
 * ends by hiding the fragment except the camera path with a live activity, which shows the
 * progress bar and leaves the panel visible.
 */
package app.jalromex.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.MediaPickerActivity;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.util.log.LogService;

public class AttachmentPanelFragment extends ProgressBarFragment {

    public ASTButton galleryButton;
    public ASTButton cameraButton;
    public ASTButton documentButton;
    public ASTButton cancelButton;
    public ActivityResultLauncher galleryLauncher;
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher documentLauncher;

    public static AttachmentPanelFragment instance;

    /**
     * Hides rather than removes, so the fragment and its bound buttons stay attached and can be
     * shown again. commitAllowingStateLoss lets the hide go through even after the activity has
     * saved its state; if that state is later restored, the hide may be lost. A detached fragment
     * has no activity to go through, so the method returns quietly.
     */
    public void hidePanel(){
        if (getActivity() == null) return;
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .hide(this)
                .commitAllowingStateLoss();
    }

    /**
     * Must run after the four button fields are bound, as onCreateView does; calling it earlier
     * dereferences null buttons.
     */
    public void setupClickListeners() {
        galleryButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                galleryLauncher.launch(intent);
            } else {
                LogService.error("AttachmentPanelFragment", "Activity is null, could not open gallery");
            }
            // Runs whether or not the picker could be launched, so a gallery tap always closes the
            // panel.
            hidePanel();
        });
        cameraButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // Shows the progress bar first. Then it flags the shared camera manager and stops
                // its capture before the CameraOpenTimer starts, so capture is already stopped
                // when the timer begins.
                postShowBar();

                RtcCameraManager.getInstance().screencast = true;
                RtcCameraManager.getInstance().stopCapture();
                new CameraOpenTimer(this).start();
            } else {
                LogService.error("AttachmentPanelFragment", "Activity is null, could not open camera");
                // Only this failure branch hides the panel; on success the panel stays up behind
                // the progress bar.
                hidePanel();
            }
        });
        documentButton.setOnClickListener(v -> {
            // Для документов используем специальный Intent
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*"); // Разрешаем все типы файлов

            // Unlike the gallery path, there is no activity check here, because this intent is
            // built from an action alone and needs no context.
            documentLauncher.launch(intent);
            hidePanel();
        });
        cancelButton.setOnClickListener(v -> hidePanel());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_attachment_panel, container, false);

        galleryButton = view.findViewById(R.id.attachment_gallery_button);
        cameraButton = view.findViewById(R.id.attachment_camera_button);
        documentButton = view.findViewById(R.id.attachment_document_button);
        cancelButton = view.findViewById(R.id.attachment_cancel_button);

        setupClickListeners();

        return view;
    }
}
