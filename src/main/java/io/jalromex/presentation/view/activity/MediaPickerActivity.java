/*
 * Lets the user pick one image or video, copies it into the app's private files directory, and
 * returns the copied path to the caller as this activity's result. onCreate chooses the system
 * photo picker when the device has one and otherwise an ACTION_PICK intent. Either way a result
 * callback is registered and the picker is launched once. Both callbacks pass the chosen URI to
 * handleMedia, which names the target file with getFileName, checks that it stays inside the files
 * directory, copies it through FileUtil, and answers with RESULT_OK plus "mediaUri" or
 * RESULT_CANCELED plus "errorMessage". pickerAlreadyLaunched must be set before either launch
 * method runs.
 */
package io.jalromex.presentation.view.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.jalromex.core.FileUtil;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.io.IOException;

public class MediaPickerActivity extends AppCompatActivity {
    private static final String CLASS_NAME = "MediaPickerActivity";
    /**
     * Set once in onCreate from the photo picker availability check; it decides which launch
     * method runs.
     */
    public boolean photoPickerAvailable;
    /**
     * True for an instance restored from saved state; both launch methods still register their
     * callback but skip launch() when it is set.
     */
    private boolean pickerAlreadyLaunched;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.debug(CLASS_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        // PickVisualMedia.isPhotoPickerAvailable reports whether the system photo picker can be
        // used on this device, so older devices fall back to the legacy intent picker.
        photoPickerAvailable = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(MediaPickerActivity.this);
        // A restored instance still registers its launcher so that the pending result is
        // delivered, but it does not launch the picker a second time.
        pickerAlreadyLaunched = savedInstanceState != null;
        LogService.debug(CLASS_NAME, "pickMedia fired");
        if (photoPickerAvailable) {
            launchPhotoPicker();
        } else {
            launchLegacyMediaPicker();
        }
    }

    @Override
    public final void onPause() {
        LogService.debug(CLASS_NAME, "onPause");
        super.onPause();
    }

    @Override
    public final void onResume() {
        LogService.debug(CLASS_NAME, "onResume");
        super.onResume();
    }

    @Override
    public final void onStart() {
        LogService.debug(CLASS_NAME, "onStart");
        super.onStart();
    }

    @Override
    public final void onStop() {
        LogService.debug(CLASS_NAME, "onStop");
        super.onStop();
    }

    public final void launchLegacyMediaPicker() {
        LogService.debug(CLASS_NAME, "oldMediaPicker fired");

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/* video/*");
        // Registration happens during onCreate on every creation, restored ones included, because
        // androidx requires launchers to be registered before the activity is started and only a
        // registered callback can receive the pending result.
        ActivityResultLauncher<Intent> oldMediaPicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handlePickerResult);
        if (!pickerAlreadyLaunched) {
            oldMediaPicker.launch(intent);
        }
    }

    public final void launchPhotoPicker() {
        LogService.debug(CLASS_NAME, "newMediaPicker fired");
        ActivityResultLauncher<PickVisualMediaRequest> newMediaPicker = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), this::handlePickedUri);
        // Launch the Photo Picker, allowing the user to choose images and videos
        if (!pickerAlreadyLaunched) {
            newMediaPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        }
    }

    /**
     * The PickVisualMedia contract delivers a null URI when the user closes the picker without
     * choosing, which is reported as a cancel with its own message.
     */
    public final void handlePickedUri(Uri uri) {
        if (uri != null) {
            LogService.debug(CLASS_NAME, "Media selected");
            handleMedia(uri);
            finish();
        } else {
            LogService.debug(CLASS_NAME, "User canceled the action");
            Intent intent = new Intent();
            intent.putExtra("errorMessage", "User canceled the action");
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Only RESULT_OK is taken as a selection; the chosen URI is the data of the returned intent,
     * and every other result code counts as a user cancel.
     */
    public final void handlePickerResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Uri selectedMediaUri = result.getData().getData();
            LogService.debug(CLASS_NAME, "Media selected");
            handleMedia(selectedMediaUri);
            finish();
        } else {
            LogService.debug(CLASS_NAME, "User canceled the action");
            Intent intent = new Intent();
            intent.putExtra("errorMessage", "User canceled the action");
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * A null URI and every failure inside the copy path end as RESULT_CANCELED with an
     * "errorMessage" extra, so the caller only sees "mediaUri" after a successful copy.
     */
    public final void handleMedia(Uri uri) {
        LogService.debug(CLASS_NAME, "handleMedia fired");
        if (uri == null) {
            Intent intent = new Intent();
            intent.putExtra("errorMessage", "Error while picking the file");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            try {
                Intent intent = new Intent();
                String fileName = getFileName(uri);
                // The target is the files directory joined with the display name, e.g. "photo.jpg"
                // gives "<filesDir>/photo.jpg"; a null name concatenates as the text "null".
                String filePath = getFilesDir() + File.separator + fileName;
                // A display name such as "../shared_prefs/x.xml" would resolve outside the files
                // directory; rejecting it here throws into the catch below, which reports "Error
                // while picking the file".
                if (!isInsideFilesDir(filePath)) {
                    throw new IOException("Invalid file name");
                }
                boolean copied = FileUtil.copyUriToFile(this, uri, filePath);
                if (copied) {
                    intent.putExtra("mediaUri", filePath);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.putExtra("errorMessage", "Error while copying the file");
                    setResult(RESULT_CANCELED, errorIntent);
                    finish();
                }
            } catch (Exception ex) {
                LogService.error(CLASS_NAME, "handleMedia error" + ex.getMessage());
                Intent intent = new Intent();
                intent.putExtra("errorMessage", "Error while picking the file");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    /**
     * Both paths are made canonical so that "..", "." and symbolic links are resolved before the
     * prefix comparison.
     */
    private boolean isInsideFilesDir(String filePath) throws IOException {
        String basePath = getFilesDir().getCanonicalPath();
        String targetPath = new File(filePath).getCanonicalPath();
        // Appending the separator keeps a sibling such as "/x/files2/a" from matching base
        // "/x/files", and rejects a target equal to the base directory itself.
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * For "content" URIs the name is the DISPLAY_NAME column of the first row from the content
     * resolver; for "file" URIs it is the last path element. Other schemes, an empty cursor or a
     * missing column give null. A URI with no scheme makes the equals call throw, which
     * handleMedia's catch turns into a canceled result.
     */
    public final String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
            }
        } else if (uri.getScheme().equals("file")) {
            result = new File(uri.getPath()).getName();
        }
        return result;
    }
}
