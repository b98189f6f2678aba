/*
 * Shows a single-field form whose label comes from the configuration loaded by
 * LinkNotificationViewModel, or sends the user on to ReceptionActivity when the view model reports
 * the page disabled. onCreate starts the configuration fetch and observes enabled; each emission
 * either builds the page or navigates away. The send button checks that the input is not blank,
 * then hands the text to the view model, whose errorMessage emissions are shown as an ERROR
 * closure message.
 */
package io.jalromex.presentation.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.LinkNotificationTextWatcher;
import app.jalromex.core.LinkNotificationViewModel;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.NativeActionType;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTEditText;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

public class LinkNotificationActivity extends BaseActivity {
    public TextView labelText;
    public ASTButton sendButton;
    public ASTEditText inputField;
    public ASTTextView errorText;
    public LinkNotificationViewModel viewModel;
    /**
     * Set on the first bindListeners call so a repeated true from enabled does not add a second
     * click listener, text watcher or errorMessage observer.
     */
    private boolean listenersBound;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_notification);
        // ViewModelProvider returns the same view model across recreation, but the configuration
        // fetch is started again on every onCreate.
        this.viewModel = new ViewModelProvider(this).get(LinkNotificationViewModel.class);
        this.viewModel.fetchConfigurationAsync();
        observeViewState();
    }

    public final void observeViewState() {
        this.viewModel.enabled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean enabled) {
                LinkNotificationActivity.this.showLinkNotificationPage(enabled);
            }
        });
    }

    public final void showLinkNotificationPage(Boolean enabled) {
        if (enabled.booleanValue()) {
            LogService.debug("LinkNotificationActivity", "showLinkNotificationPage is true");
            hideHiddenComponents(findViewById(R.id.link_notification_container), NativeActionType.LINK_NOTIFICATION);
            // Views are looked up only once the page is enabled, so these fields stay null until
            // then; the send handler bound below reads them only after this point.
            this.labelText = (TextView) findViewById(R.id.label_text);
            this.sendButton = (ASTButton) findViewById(R.id.send_button);
            this.errorText = (ASTTextView) findViewById(R.id.error_text);
            this.inputField = (ASTEditText) findViewById(R.id.input);
            // The label comes from the fetched configuration and is also used as the field name in
            // the required-input error.
            this.labelText.setText(this.viewModel.linkNotificationConfig.text);
            bindListeners();
            return;
        }
        LogService.debug("LinkNotificationActivity", "showLinkNotificationPage is false");
        // A false value leaves the form unbuilt and launches ReceptionActivity; this activity does
        // not finish itself here.
        ActivityNavigator.launchActivity(this, ReceptionActivity.class);
    }

    public final void bindListeners() {
        if (this.listenersBound) {
            return;
        }
        this.listenersBound = true;
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LinkNotificationActivity.this.onSendClick(view);
            }
        });
        this.inputField.addTextChangedListener(new LinkNotificationTextWatcher(this));
        this.viewModel.errorMessage.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String message) {
                ActivityNavigator.showClosureMessage(LinkNotificationActivity.this, CallEvent.ERROR, message);
            }
        });
    }

    public final void onSendClick(View view) {
        // Null or whitespace-only input, e.g. "   " which trims to "", marks the field with an
        // error border and shows the localized required message with the label text filled in,
        // without sending anything.
        if (this.inputField.getText() == null || this.inputField.getText().toString().trim().isEmpty()) {
            this.inputField.setBackgroundResource(R.drawable.background_edittext_error_border);
            this.errorText.setText(LocaleManager.getInstance().getLocalizedResources(this.errorText.getContext())
                    .getString(R.string.jalromex_input_required, this.labelText.getText()));
            this.errorText.setVisibility(View.VISIBLE);
            return;
        }
        // The text is sent untrimmed: " abc " passes the check and is sent with its spaces.
        this.viewModel.sendLinkNotificationAsync(this.inputField.getText().toString());
    }
}
