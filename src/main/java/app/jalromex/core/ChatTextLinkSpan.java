/*
 * Makes a character range of chat text clickable and opens the text in that range as a link in a
 * Custom Tab.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;

import io.jalromex.util.log.LogService;

public final class ChatTextLinkSpan extends ClickableSpan {
    public final ChatMessageListAdapter adapter;
    public final Context context;
    public final Spannable text;
    public final int start;
    public final int end;

    public ChatTextLinkSpan(ChatMessageListAdapter adapter, Context context, Spannable text, int start, int end) {
        this.adapter = adapter;
        this.context = context;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onClick(View view) {
        // The link is read from the spannable at click time using start and end, so those bounds
        // must still fit the text. The prefix check ignores case and accepts both http and https,
        // while text such as a bare www address is only logged.
        String url = this.text.subSequence(this.start, this.end).toString();
        if (!url.toLowerCase().startsWith("http")) {
            LogService.warning("ChatMessageListAdapter", "openInAppBrowser url is not valid");
        } else {
            CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
            intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.launchUrl(this.context, Uri.parse(url));
        }
    }
}
