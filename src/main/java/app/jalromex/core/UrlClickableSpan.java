/*
 * Wraps a URLSpan's URL in a clickable span whose tap hands that URL to the given
 * PolicyInfoActivity's openInAppBrowser.
 */
package app.jalromex.core;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import io.jalromex.presentation.view.activity.PolicyInfoActivity;

public final class UrlClickableSpan extends ClickableSpan {
    public final URLSpan urlSpan;
    public final PolicyInfoActivity activity;

    public UrlClickableSpan(PolicyInfoActivity activity, URLSpan urlSpan) {
        this.activity = activity;
        this.urlSpan = urlSpan;
    }

    @Override
    public final void onClick(View v) {
        activity.openInAppBrowser(urlSpan.getURL());
    }
}
