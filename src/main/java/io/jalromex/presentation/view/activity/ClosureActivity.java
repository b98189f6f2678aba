package io.jalromex.presentation.view.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatImageView;

import app.jalromex.core.ASTEventManager;
import app.jalromex.core.TokenStorage;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.SessionConfig;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

/**
 * Activity used to display a closure screen with customized messaging and UI
 * based on the reason provided. This activity is typically shown after a call ends
 * or when certain important state changes occur (e.g., access denied, session expired, etc.).
 * The screen informs the user and provides an option to close the activity.
 *
 * It updates the logo image from the app configuration, and the main and sub text based on
 * the {@link CallEvent} passed via Intent extras.
 *
 * This class extends {@link BaseActivity} and interacts with {@link ASTEventManager}
 * to notify the system when the user taps the close button.
 */
public class ClosureActivity extends BaseActivity {

    /**
     * Bound in onCreate. These fields are null before that.
     */
    public AppCompatImageView logoImage;
    public ASTTextView mainText;
    public ASTTextView subText;
    public ASTButton closeButton;

    /**
     * Sets a click listener on the close button to finish the activity
     * and trigger a notification to the event manager.
     */
    public final void setupCloseButton() {
        closeButton.setOnClickListener(v -> {
            LogService.debug("ClosureActivity", "closeButton clicked");
            // This removes the whole task, not only this activity. notifyClose runs after the
            // finish request has been made.
            finishAndRemoveTask();
            ASTEventManager.getInstance().notifyClose();
        });
    }

    /**
     * Called when the activity is first created.
     * Initializes UI elements and sets up the close button logic.
     * Also updates the logo based on app configuration and checks for a valid authentication token.
     *
     * @param savedInstanceState If the activity is being re-initialized, this contains the most recent data.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.debug("ClosureActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closure);
        mainText = findViewById(R.id.main_text);
        subText = findViewById(R.id.sub_text);
        closeButton = findViewById(R.id.close_button);
        logoImage = findViewById(R.id.logo_image);
        setupCloseButton();
        LogService.debug("ClosureActivity", "updateLogo resource id: " + SessionConfig.externalLogoResourceId);
        // Resource id 0 means no external logo is configured, so the bundled logo is used.
        if (SessionConfig.externalLogoResourceId != 0) {
            logoImage.setImageResource(SessionConfig.externalLogoResourceId);
        } else {
            logoImage.setImageResource(R.drawable.image_jalromex_logo);
        }
        // Configured components are hidden only when a token exists. Without one, or without a
        // use module (a launch without extras, or a screen restored in a new process), the error
        // is logged and the layout stays as inflated.
        String token = SessionConfig.useModule == 0 ? null : TokenStorage.getAuthToken(this);
        if (token == null) {
            LogService.error("ClosureActivity", "Token is null, user is logged out");
        } else {
            hideHiddenComponents(findViewById(R.id.closure_activity_container), NativeActionType.CLOSURE);
        }
    }

    /**
     * Called when the activity starts. Reads the {@link CallEvent} from the Intent extras
     * and sets the appropriate text in the UI based on the reason for closure.
     *
     * Displays specific messages such as access denial, session expiration,
     * meeting end, error conditions, etc.
     */
    @Override
    public final void onStart() {
        LogService.debug("ClosureActivity", "onStart");
        super.onStart();
        // The text is applied in onStart, so it is set again from the same intent extras every
        // time the screen becomes visible.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            CallEvent closureReason;
            // The typed getSerializable overload exists from API 33. Older versions cast the
            // untyped result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                closureReason = extras.getSerializable("CLOSURE_REASON", CallEvent.class);
            } else {
                closureReason = (CallEvent) extras.getSerializable("CLOSURE_REASON");
            }
            LogService.debug("ClosureActivity", "updateText closureReason: " + closureReason);
            // Missing extras or a missing reason leave the layout's default text.
            if (closureReason != null) {
                // Reasons with no case here leave both texts unchanged.
                switch (closureReason) {
                    // Shows a thank-you message, with the same sub text as a normal meeting end.
                    case SHARED_FEEDBACK:
                        mainText.setAstText(R.string.jalromex_feedback_thank_you);
                        subText.setAstText(R.string.jalromex_meeting_ended_sub_text);
                        break;
                    case END_MEETING:
                        mainText.setAstText(R.string.jalromex_meeting_ended);
                        subText.setAstText(R.string.jalromex_meeting_ended_sub_text);
                        break;
                    case CANCEL_SOCKET_REPLACEMENT:
                        mainText.setAstText(R.string.jalromex_meeting_ended);
                        subText.setAstText(R.string.jalromex_replace_socket_message);
                        break;
                    case SOCKET_REPLACED:
                        mainText.setAstText(R.string.jalromex_meeting_ended);
                        subText.setAstText(R.string.jalromex_logged_in_another_tab_or_device);
                        break;
                    case APPOINTMENT_STATUS_REJECTED:
                        mainText.setAstText(R.string.jalromex_meeting_failed_to_start);
                        subText.setAstText(R.string.jalromex_appointment_cancelled_message);
                        break;
                    case APPOINTMENT_STATUS_COMPLETED:
                        mainText.setAstText(R.string.jalromex_meeting_failed_to_start);
                        subText.setAstText(R.string.jalromex_appointment_completed_message);
                        break;
                    case UNAUTHORIZED_ACCESS:
                        mainText.setAstText(R.string.jalromex_session_expired);
                        subText.setAstText(R.string.jalromex_if_you_think_this_is_an_error);
                        break;
                    case PERMISSION_DENIED:
                        mainText.setAstText(R.string.jalromex_microphone_access_denied);
                        subText.setAstText(R.string.jalromex_meeting_ended_sub_text);
                        break;
                    case FORBIDDEN_ACCESS:
                        mainText.setAstText(R.string.jalromex_unauthorized_access);
                        subText.setAstText(R.string.jalromex_if_you_think_this_is_an_error);
                        break;
                    case ERROR:
                        mainText.setAstText(R.string.jalromex_something_went_wrong);
                        // The only reason whose sub text comes from the caller. getStringExtra
                        // returns null when "MESSAGE" is absent.
                        String message = getIntent().getStringExtra("MESSAGE");
                        subText.setText(message);
                        break;
                    case API_KEY_NOT_FOUND:
                        mainText.setAstText(R.string.jalromex_api_key_not_found);
                        subText.setAstText(R.string.jalromex_if_you_think_this_is_an_error);
                        break;
                    case ACCESS_KEY_NOT_FOUND:
                        mainText.setAstText(R.string.jalromex_access_key_not_found);
                        subText.setAstText(R.string.jalromex_if_you_think_this_is_an_error);
                        break;
                    case CONNECTION_ERROR:
                        mainText.setAstText(R.string.jalromex_meeting_ended);
                        subText.setAstText(R.string.jalromex_connection_error);
                        break;
                    case LOGOUT:
                        mainText.setAstText(R.string.jalromex_logged_out);
                        subText.setAstText(R.string.jalromex_meeting_ended_sub_text);
                        break;
                }
            }
        }

    }
}
