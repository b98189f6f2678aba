/*
 * Opens the target of a URLSpan in a Custom Tab when the chat link it wraps is clicked.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import io.jalromex.util.log.LogService;

public final class UrlClickSpan extends ClickableSpan {
    public final ChatMessageListAdapter adapter;
    public final Context context;
    public final URLSpan urlSpan;

    public UrlClickSpan(ChatMessageListAdapter adapter, Context context, URLSpan urlSpan) {
        this.adapter = adapter;
        this.context = context;
        this.urlSpan = urlSpan;
    }

    @Override
    public final void onClick(View view) {
        String url = this.urlSpan.getURL();
        // Only targets starting with http in any case are opened, which covers https; others, such
        // as mailto links, are just logged. NO_HISTORY keeps the tab's activity out of the back
        // stack once the user leaves it.
        if (!url.toLowerCase().startsWith("http")) {
            LogService.warning("ChatMessageListAdapter", "openInAppBrowser url is not valid");
        } else {
            CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
            intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.launchUrl(this.context, Uri.parse(url));
        }
    }
}
