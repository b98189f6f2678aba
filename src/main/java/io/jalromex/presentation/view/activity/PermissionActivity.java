/*
 * Explains and then asks for device permissions in a fixed chain before the app moves on to
 * UpdateActivity: camera (only when SessionConfig.cameraEnabled is set), microphone, Bluetooth on
 * Android 12 and later, and notifications on Android 13 and later. onCreate either starts the
 * chain at once, when camera and microphone are already settled, or adapts the explanation screen
 * to what is missing and waits for the continue button. Each step either asks with its own request
 * code, after which onRequestPermissionsResult calls the next step whatever the user chose, or
 * calls the next step directly when the permission is already held or the request throws. Flags on
 * SdkPermissionHelper record that camera and microphone were asked, so a second pass skips
 * straight to the following step.
 */
package io.jalromex.presentation.view.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.SdkPermissionHelper;
import app.jalromex.core.PermissionType;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

public class PermissionActivity extends BaseActivity {
    public ASTTextView titleText;
    public ASTTextView informationText;
    public ImageView camLogo;
    public ImageView micLogo;
    public AppCompatImageView logoImage;

    public ASTButton continueButton;

    /**
     * This is read from SessionConfig once, when the instance is created.
     */
    public final boolean cameraRequired = SessionConfig.cameraEnabled;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogService.debug("PermissionActivity", "onCreate");

        setContentView(R.layout.activity_permission);

        continueButton = findViewById(R.id.permission_continue_button);
        titleText = findViewById(R.id.permission_title_text);
        informationText = findViewById(R.id.permission_information_text);
        camLogo = findViewById(R.id.permission_cam_logo);
        micLogo = findViewById(R.id.permission_mic_logo);
        logoImage = findViewById(R.id.permission_logo_image);

        // Zero is Android's null resource ID, so it means no external logo was configured and the
        // built-in logo is shown instead.
        final int resourceId = SessionConfig.externalLogoResourceId;
        LogService.debug("PermissionActivity", "updateLogo resource id: " + resourceId);
        if (resourceId != 0) {
            logoImage.setImageResource(resourceId);
        } else {
            logoImage.setImageResource(R.drawable.image_jalromex_logo);
        }

        final boolean cameraPermission = SdkPermissionHelper.hasCameraPermission(this);
        final boolean microphonePermission = SdkPermissionHelper.hasMicrophonePermission(this);

        // Camera and microphone are settled when the microphone is granted and the camera is
        // either granted or not required; e.g. cameraRequired false with the microphone granted
        // skips the screen and goes to Bluetooth on Android 12+ or straight to UpdateActivity
        // below that.
        if ((cameraPermission || !cameraRequired) && microphonePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothPermission();
            } else {
                ActivityNavigator.launchActivity(this, UpdateActivity.class);
            }
        } else if (!cameraPermission && cameraRequired) {
            if (microphonePermission) {
                hideHiddenComponents(findViewById(R.id.permission_activity_container),
                        NativeActionType.PERMISSION);
                micLogo.setVisibility(View.GONE);
                informationText.setAstText(R.string.jalromex_permission_information_camera);
                titleText.setAstText(R.string.jalromex_permission_title_cam);
            } else {
                hideHiddenComponents(findViewById(R.id.permission_activity_container),
                        NativeActionType.PERMISSION);
            }
        } else {
            hideHiddenComponents(findViewById(R.id.permission_activity_container),
                    NativeActionType.PERMISSION);
            camLogo.setVisibility(View.GONE);
            informationText.setAstText(R.string.jalromex_permission_information_microphone);
            titleText.setAstText(R.string.jalromex_permission_title_mic);
        }
        setContinueListener();
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode,
                                                 final String[] permissions,
                                                 final int[] grantResults) {
        // Every result moves the chain forward regardless of grant or denial; the request codes
        // are those passed to requestPermissions in this class, and an unknown code leaves the
        // screen where it is.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            SdkPermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
            if (requestCode == 6) { // Camera
                requestMicrophonePermission();
            } else if (requestCode == 7) { // Microphone
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothPermission();
                } else {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            } else if (requestCode == 2) { // Bluetooth permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                } else {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            } else if (requestCode == 3) { // Notification permission
                ActivityNavigator.launchActivity(this, UpdateActivity.class);
            }
        } catch (final Exception ex) {
            if (PermissionType.CAMERA.permissions[0].equals(ex.getMessage())) {
                requestMicrophonePermission();
            } else if (PermissionType.MICROPHONE.permissions[0].equals(ex.getMessage())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothPermission();
                } else {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            } else if (PermissionType.DANGEROUS_BLUETOOTH.permissions[0].equals(ex.getMessage())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationPermission();
                } else {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            } else if (PermissionType.POST_NOTIFICATION.permissions[0].equals(ex.getMessage())) {
                ActivityNavigator.launchActivity(this, UpdateActivity.class);
            }
        }
    }

    /**
     * An already granted microphone skips the request and continues with Bluetooth on Android 12+
     * or UpdateActivity below that.
     */
    public final void requestMicrophonePermission() {
        if (SdkPermissionHelper.hasMicrophonePermission(this)) {
            LogService.debug("PermissionActivity", "microphone permissions granted");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestBluetoothPermission();
            } else {
                ActivityNavigator.launchActivity(this, UpdateActivity.class);
            }
        } else {
            LogService.debug("PermissionActivity", "requestMicrophonePermission");
            try {
                // Once the flag is set, a second call throws into the catch below, which continues
                // the chain instead of asking again.
                if (SdkPermissionHelper.microphonePermissionRequested) {
                    throw new Exception(PermissionType.MICROPHONE.permissions[0]);
                }
                ActivityCompat.requestPermissions(this, PermissionType.MICROPHONE.permissions, 7);
                // The flag is set only after requestPermissions returns, so a request that throws
                // leaves it false.
                SdkPermissionHelper.microphonePermissionRequested = true;
            } catch (final Exception ex) {
                LogService.error("PermissionActivity", "requestMicrophonePermission error: " + ex.getMessage());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothPermission();
                } else {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            }
        }
    }

    /**
     * On Android 12+ every permission in DANGEROUS_BLUETOOTH must be held; e.g. with two
     * permissions of which one is granted, the loop ends false and both are requested together
     * under code 2. Below Android 12 the step goes straight to the notification step, which itself
     * launches UpdateActivity below Android 13.
     */
    public final void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothGranted = true;
            for (final String permission : PermissionType.DANGEROUS_BLUETOOTH.permissions) {
                bluetoothGranted = bluetoothGranted && (SdkPermissionHelper.hasPermission(this, permission));
            }
            if (bluetoothGranted) {
                requestNotificationPermission();
            } else {
                LogService.debug("PermissionActivity", "requestBluetoothPermission");
                try {
                    ActivityCompat.requestPermissions(this, PermissionType.DANGEROUS_BLUETOOTH.permissions, 2);
                } catch (final Exception ex) {
                    LogService.error("PermissionActivity", "requestBluetoothPermission error: " + ex.getMessage());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestNotificationPermission();
                    } else {
                        ActivityNavigator.launchActivity(this, UpdateActivity.class);
                    }
                }
            }
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * The final step: on Android 13+ without POST_NOTIFICATION it asks under code 3 and waits for
     * the result callback; in every other case, including a request that throws, it launches
     * UpdateActivity at once.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (SdkPermissionHelper.hasPermission(this,
                    PermissionType.POST_NOTIFICATION.permissions[0])) {
                ActivityNavigator.launchActivity(this, UpdateActivity.class);
            } else {
                LogService.debug("PermissionActivity", "requestNotificationPermission");
                try {
                    ActivityCompat.requestPermissions(this, PermissionType.POST_NOTIFICATION.permissions, 3);
                } catch (final Exception ex) {
                    ActivityNavigator.launchActivity(this, UpdateActivity.class);
                }
            }
        } else {
            ActivityNavigator.launchActivity(this, UpdateActivity.class);
        }
    }

    public final void setContinueListener() {
        // The camera is asked for only when it is required, not yet granted and not already
        // requested; in every other case, including a failed request, the tap goes on to the
        // microphone step.
        continueButton.setOnClickListener(ignoredView -> {
            if (!cameraRequired) {
                requestMicrophonePermission();
            } else if (SdkPermissionHelper.hasCameraPermission(this)) {
                requestMicrophonePermission();
            } else {
                LogService.debug("PermissionActivity", "requestCameraPermission");
                try {
                    // Throwing here routes into the catch so that a repeat tap after one camera
                    // request moves on to the microphone rather than asking again.
                    if (SdkPermissionHelper.cameraPermissionRequested) {
                        throw new Exception(PermissionType.CAMERA.permissions[0]);
                    } else {
                        ActivityCompat.requestPermissions(this, PermissionType.CAMERA.permissions, 6);
                        SdkPermissionHelper.cameraPermissionRequested = true;
                    }
                } catch (final Exception ex) {
                    requestMicrophonePermission();
                }
            }
        });
    }
}
