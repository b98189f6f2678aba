/*
 * Clears the link-notification activity's input error once the user types. After each edit, if the
 * error text is showing and the field is non-empty, it hides the error and restores the field's
 * background. The other two watcher callbacks do nothing.
 */
package app.jalromex.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.LinkNotificationActivity;

public final class LinkNotificationTextWatcher implements TextWatcher {
    public final LinkNotificationActivity activity;

    public LinkNotificationTextWatcher(LinkNotificationActivity activity) {
        this.activity = activity;
    }

    //region TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        if (activity.errorText.getVisibility() == View.VISIBLE
                && !activity.inputField.getText().toString().isEmpty()) {
            // INVISIBLE keeps the error's space, so the layout does not shift when it hides.
            activity.errorText.setVisibility(View.INVISIBLE);
            activity.inputField.setBackgroundResource(R.drawable.background_edittext_deprecated);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No implementation needed for this callback
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No implementation needed for this callback
    }
    //endregion
}
