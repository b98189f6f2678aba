/*
 * Builds a dialog from a ViewPanel: the constructor copies the panel's resource ids, listener and
 * optional view, and onCreate inflates dialog_ast and binds them. A resource id of 0 means absent,
 * which hides the description but leaves a button with its layout text. Each button runs its
 * callback and then dismisses the dialog.
 */
package app.jalromex.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTButton;
import io.jalromex.presentation.view.widget.ASTTextView;

/**
 * A non-cancelable dialog built from a ViewPanel: the string resource ids for the title,
 * description, positive button and negative button, the callbacks (listener) and an optional
 * custom view (panelView).
 */
public final class AstDialog extends Dialog {
    public final int titleResId;
    public final int descriptionResId;
    public final int positiveButtonResId;
    public final int negativeButtonResId;
    public final ActivityCallback callbacks;
    public final View customView;

    /**
     * Copies the panel's values once, so later changes to the ViewPanel's fields do not reach the
     * dialog.
     */
    public AstDialog(Context context, ViewPanel viewPanel) {
        super(context);
        this.titleResId = viewPanel.titleResId;
        this.descriptionResId = viewPanel.descriptionResId;
        this.positiveButtonResId = viewPanel.positiveButtonResId;
        this.negativeButtonResId = viewPanel.negativeButtonResId;
        this.callbacks = viewPanel.listener;
        this.customView = viewPanel.panelView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_ast);

        // The transparent background replaces the window's default one, and the window spans the
        // full width while sizing to its content height.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(false);

        ASTTextView titleTextView = findViewById(R.id.ast_dialog_title);
        titleTextView.setAstText(titleResId);

        // The custom view fills the container's width, and the container is made visible only when
        // a view is supplied.
        if (customView != null) {
            FrameLayout frameLayout = findViewById(R.id.custom_view);
            frameLayout.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            frameLayout.setVisibility(View.VISIBLE);
        }

        if (descriptionResId != 0) {
            ASTTextView descriptionTextView = findViewById(R.id.description);
            descriptionTextView.setAstText(descriptionResId);
        } else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }

        // A button id of 0 leaves the layout's own text; the button is not hidden here and still
        // gets its listener.
        if (positiveButtonResId != 0) {
            ASTButton positiveButton = findViewById(R.id.positive_button);
            positiveButton.setAstText(positiveButtonResId);
        }

        if (negativeButtonResId != 0) {
            ASTButton negativeButton = findViewById(R.id.negative_button);
            negativeButton.setAstText(negativeButtonResId);
        }

        // Runs after setContentView because the listeners look the buttons up in the inflated
        // layout.
        setButtonListeners();
    }

    public final void setButtonListeners() {
        View positiveButton = findViewById(R.id.positive_button);
        // callbacks is called without a null check, so the ViewPanel must supply a listener;
        // dismissal happens only after the callback returns.
        positiveButton.setOnClickListener(view -> {
            callbacks.onPositiveClick();
            dismiss();
        });

        View negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            callbacks.onNegativeClick();
            dismiss();
        });
    }
}
