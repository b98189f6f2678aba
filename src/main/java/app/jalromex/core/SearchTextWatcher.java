package app.jalromex.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Shows the send button and ends the input at inputGuideline while the field has content.
 * Otherwise it hides the button and stretches the input to the parent with a 20dp right margin.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final ChatFragment searchBar;

    public SearchTextWatcher(ChatFragment searchBar) {
        this.searchBar = searchBar;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The empty branch runs only when the field holds no text.
        if (s.length() > 0) {
            searchBar.sendButton.setEnabled(true);
            searchBar.sendButton.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) searchBar.messageInput.getLayoutParams();
            params.endToEnd = searchBar.inputGuideline.getId();
            params.rightMargin = 0;
            searchBar.messageInput.setLayoutParams(params);
        } else {
            searchBar.sendButton.setVisibility(View.GONE);
            searchBar.sendButton.setEnabled(false);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) searchBar.messageInput.getLayoutParams();
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            // 20dp converted to pixels
            params.rightMargin = (int) (searchBar.getResources().getDisplayMetrics().density * 20.0F + 0.5F);
            searchBar.messageInput.setLayoutParams(params);
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
