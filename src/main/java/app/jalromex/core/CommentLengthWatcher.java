/*
 * Watches the feedback comment field and flags it once the text reaches 400 characters, restoring
 * the normal look once it is shorter again.
 */
package app.jalromex.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.ShareFeedbackActivity;

public final class CommentLengthWatcher implements TextWatcher {
    public final ShareFeedbackActivity activity;

    public CommentLengthWatcher(ShareFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Checked after every edit, so pasted text that crosses the limit triggers it too; at
        // exactly 400 characters the error already shows.
        if (editable.length() >= 400) {
            activity.commentEditText.setBackgroundResource(R.drawable.background_edittext_error_border);
            activity.commentErrorText.setVisibility(View.VISIBLE);
            activity.commentErrorText.setAstText(R.string.jalromex_comment_max_length_error_text);
        } else if (activity.commentErrorText.getVisibility() == View.VISIBLE) {
            activity.commentEditText.setBackgroundResource(R.drawable.background_edittext_deprecated);
            // INVISIBLE rather than GONE keeps the error text's space, so the layout does not
            // shift when the error toggles.
            activity.commentErrorText.setVisibility(View.INVISIBLE);
        }
    }
}
