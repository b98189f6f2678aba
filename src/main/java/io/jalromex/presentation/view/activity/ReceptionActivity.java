/*
 * Decides after loading configuration whether to show a reception page or go straight to the
 * lobby. onCreate registers the observers and then starts fetchConfigurationAsync. A true
 * showReceptionPage value builds the page, wiring the meeting, chat and file-upload buttons, and
 * only then connects to the signal server. A false value launches LobbyActivity. The other
 * observers send socket-replacement requests to a confirmation dialog, and send appointment
 * status, a replaced socket and errors to the closure screen. Server and appointment responses go
 * to showResultError, and reconnection states become a message or a reconnect dialog.
 */
package io.jalromex.presentation.view.activity;

import android.os.Bundle;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.AstDialog;
import app.jalromex.core.ViewPanel;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallStatus;
import app.jalromex.core.ChatFragment;
import app.jalromex.core.ConnectionState;
import app.jalromex.core.CallEvent;
import app.jalromex.core.NativeActionType;
import app.jalromex.core.ReceptionViewModel;
import app.jalromex.core.ReconnectListener;
import app.jalromex.core.SignallingUser;
import app.jalromex.core.SocketReplacementHandler;
import app.jalromex.core.UiFeedbackManager;

import io.jalromex.R;
import io.jalromex.presentation.view.component.ReceptionButton;
import io.jalromex.util.log.LogService;

public class ReceptionActivity extends BaseActivity {
    public ReceptionViewModel viewModel;
    public AppCompatImageView logoImageView;
    public ReceptionButton startMeetingButton;
    public ReceptionButton chatButton;
    public ReceptionButton uploadFileButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception);

        viewModel = new ViewModelProvider(this).get(ReceptionViewModel.class);

        // Observers are registered before the configuration fetch starts.
        observeViewModel();

        viewModel.fetchConfigurationAsync();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    public final void observeViewModel() {
        viewModel.showReceptionPage.observe(this, doShow -> {
            if (doShow) {
                LogService.debug("ReceptionActivity", "show and initialize");
                initViews();
            } else {
                LogService.debug("ReceptionActivity", "skipToLobbyPage");
                navigateToLobby();
            }
        });

        viewModel.userInRoomResult.observe(this, this::onSocketReplaceRequested);

        viewModel.replaceSocketEvent.observe(this, this::onSocketReplaced);

        viewModel.appointmentStatus.observe(this, this::onAppointmentStatus);

        viewModel.signalServerResponse.observe(this, r -> showResultError(r, true));
        viewModel.appointmentResponse.observe(this, r -> showResultError(r, true));

        viewModel.errorLiveData.observe(this, e -> {
            ActivityNavigator.showClosureMessage(this, CallEvent.ERROR, e);
        });

        viewModel.reconnectionState.observe(this, this::onReconnectionStatus);

    }

    /**
     * A null status is ignored. REJECT closes with the rejected event, and any other non-null
     * status closes with the completed event.
     */
    public final void onAppointmentStatus(CallStatus callStatus) {
        if (callStatus != null) {
            LogService.debug("ReceptionActivity", "appointmentUnavailableStatus: " + callStatus + "meeting is not started");
            if (callStatus == CallStatus.REJECT) {
                ActivityNavigator.showClosure(this, CallEvent.APPOINTMENT_STATUS_REJECTED, null);
            } else {
                ActivityNavigator.showClosure(this, CallEvent.APPOINTMENT_STATUS_COMPLETED, null);
            }
        }
    }

    /**
     * The state is dispatched by ordinal position. Ordinal 0 shows the reconnecting message,
     * ordinal 1 offers a dialog whose ReconnectListener handles reconnect or cancel, and any other
     * ordinal does nothing.
     */
    public final void onReconnectionStatus(ConnectionState connectionState) {
        switch (connectionState.ordinal()) {
            case 0:
                UiFeedbackManager.showMessage(this, R.string.jalromex_reconnecting, 0, 0);
                break;
            case 1:
                LogService.debug("ReceptionActivity", "reconnectionStatus FAILED");
                ViewPanel builder = new ViewPanel(this);
                builder.titleResId = R.string.jalromex_warning;
                builder.descriptionResId = R.string.jalromex_connection_error;
                builder.positiveButtonResId = R.string.jalromex_reconnect;
                builder.negativeButtonResId = R.string.jalromex_cancel;
                builder.listener = new ReconnectListener(this);
                AstDialog dialog = new AstDialog(this, builder);
                dialog.show();
                break;
        }
    }

    /**
     * Only a non-null user leads to the confirmation dialog. SocketReplacementHandler receives
     * that user together with the dialog's answer.
     */
    public final void onSocketReplaceRequested(SignallingUser replaceableUser) {
        if (replaceableUser != null) {
            ViewPanel builder = new ViewPanel(this);
            builder.titleResId = R.string.jalromex_confirmation;
            builder.descriptionResId = R.string.jalromex_replace_socket_confirm_message;
            builder.listener = new SocketReplacementHandler(this, replaceableUser);
            AstDialog dialog = new AstDialog(this, builder);
            dialog.show();
        }
    }

    /**
     * Only true leads to the closure screen with the SOCKET_REPLACED event.
     */
    public final void onSocketReplaced(Boolean doReplace) {
        if (doReplace) {
            ActivityNavigator.showClosure(this, CallEvent.SOCKET_REPLACED, null);
        }
    }

    /**
     * Runs only when the reception page is to be shown, so the view fields stay null until then.
     * Components hidden for the RECEPTION action are hidden before the buttons are looked up.
     */
    public final void initViews() {
        hideHiddenComponents(findViewById(R.id.reception_activity_container), NativeActionType.RECEPTION);

        logoImageView = findViewById(R.id.reception_logo_image);
        startMeetingButton = findViewById(R.id.startMeetingButton);
        chatButton = findViewById(R.id.chatButton);
        uploadFileButton = findViewById(R.id.uploadFileButton);

        updateLogo();

        startMeetingButton.setOnClickListener(v -> {
            LogService.info("ReceptionActivity", "startMeetingButton clicked");
            ActivityNavigator.launchActivity(this, LobbyActivity.class);
        });

        chatButton.setOnClickListener(v -> {
            LogService.debug("ReceptionActivity", "chatButton clicked");
            ChatFragment fragment = ChatFragment.getInstance();
            fragment.showInActivity(this);
        });

        uploadFileButton.setOnClickListener(v -> {
            ActivityNavigator.launchActivity(this, FileActivity.class);
        });

        // The signal connection is started only on this path. Going straight to the lobby does not
        // start it here.
        viewModel.connectToSignalServerAsync();
    }

    /**
     * A non-zero externally configured resource id replaces the default logo.
     */
    private void updateLogo() {
        LogService.debug("ReceptionActivity", "updateLogo resource id: " + SessionConfig.externalLogoResourceId);
        if (SessionConfig.externalLogoResourceId != 0) {
            logoImageView.setImageResource(SessionConfig.externalLogoResourceId);
        } else {
            logoImageView.setImageResource(R.drawable.image_jalromex_logo);
        }
    }

    /**
     * Posts the launch to the UI thread with runOnUiThread, so calling this from another thread is
     * allowed.
     */
    public final void navigateToLobby() {
        runOnUiThread(() -> {
            LogService.debug("ReceptionActivity", "skipToLobbyPage");
            ActivityNavigator.launchActivity(this, LobbyActivity.class);
        });
    }
}
