/*
 * A clickable span that, when tapped, sends the wrapped URLSpan's address to the policy activity's
 * in-app browser instead of the default link handler.
 */
package app.jalromex.core;

import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import io.jalromex.presentation.view.activity.PolicyInfoActivity;

public final class PolicyLinkSpan extends ClickableSpan
{

	public final PolicyInfoActivity activity;
	public final URLSpan span;

	public PolicyLinkSpan(PolicyInfoActivity activity, URLSpan span) {
		this.activity = activity;
		this.span = span;
	}

	@Override
	public void onClick(View widget) {
		activity.openInAppBrowser(span.getURL());
	}

}
