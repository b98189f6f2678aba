/*
 * A clickable span that opens the text between start and end of the given Spannable in the policy
 * activity's in-app browser, so an address written as plain text becomes tappable.
 */
package app.jalromex.core;

import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import io.jalromex.presentation.view.activity.PolicyInfoActivity;

public final class PolicyTextSpan extends ClickableSpan
{

	public final PolicyInfoActivity activity;
	public final Spannable text;
	public final int start;
	public final int end;

	public PolicyTextSpan(PolicyInfoActivity activity, Spannable text, int start, int end) {
		this.activity = activity;
		this.text = text;
		this.start = start;
		this.end = end;
	}

	@Override
	public void onClick(View widget) {
		// The range is read at click time, so it must still lie within the text if the text
		// changed after construction.
		activity.openInAppBrowser(text.subSequence(start, end).toString());
	}

}
