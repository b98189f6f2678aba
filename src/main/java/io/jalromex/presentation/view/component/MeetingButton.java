/*
 * Compound button made of a title, an icon and a numeric badge. XML attributes supply the text,
 * the icon and whether the badge may appear. setNotificationBadge(int) then shows or hides the
 * badge from a count, gated by that flag.
 */
package io.jalromex.presentation.view.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.jalromex.core.LocaleManager;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;

public class MeetingButton extends LinearLayout {

    public ASTTextView titleText;
    public ImageView iconView;
    public TextView notificationBadge;
    public boolean showNotificationBadge;

    public MeetingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context)
                      .inflate(R.layout.button_meeting, this, true);
        titleText = findViewById(R.id.meeting_button_text);
        iconView = findViewById(R.id.meeting_button_icon);
        notificationBadge = findViewById(R.id.meeting_button_notification_badge);

        // Both branches read the same attributes; from API 31 try-with-resources closes the
        // TypedArray, and on older versions it is recycled in the finally block.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            try (final var attr = context.obtainStyledAttributes(attrs, R.styleable.MeetingButton)) {
                final int meetingButtonTextId = attr.getResourceId(R.styleable.MeetingButton_meetingButtonText, 0);

                if (meetingButtonTextId != 0) {
                    setAstText(meetingButtonTextId);
                }

                final int meetingButtonIconId = attr.getResourceId(R.styleable.MeetingButton_meetingButtonIcon, 0);

                if (meetingButtonIconId != 0) {
                    iconView.setImageResource(meetingButtonIconId);
                    // An icon with no title is stretched to fill the button, since no text needs
                    // room beside it.
                    if (meetingButtonTextId == 0) {
                        iconView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }

                // Defaults to false, so the badge stays hidden unless the attribute enables it or
                // setNotificationBadge(boolean) is called.
                showNotificationBadge = attr.getBoolean(R.styleable.MeetingButton_meetingButtonNotificationBadge, false);
            }
        } else {
            final var attr = context.obtainStyledAttributes(attrs, R.styleable.MeetingButton);
            try {
                final int meetingButtonTextId = attr.getResourceId(R.styleable.MeetingButton_meetingButtonText, 0);

                if (meetingButtonTextId != 0) {
                    setAstText(meetingButtonTextId);
                }

                final int meetingButtonIconId = attr.getResourceId(R.styleable.MeetingButton_meetingButtonIcon, 0);

                if (meetingButtonIconId != 0) {
                    iconView.setImageResource(meetingButtonIconId);
                    if (meetingButtonTextId == 0) {
                        iconView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }

                showNotificationBadge = attr.getBoolean(R.styleable.MeetingButton_meetingButtonNotificationBadge, false);
            } finally {
                attr.recycle();
            }
        }
    }

    public void setAstText(int resourceID) {
        titleText.setText(LocaleManager.getInstance()
                                       .getLocalizedResources(getContext())
                                       .getString(resourceID));
    }

    /**
     * Shows the count only when badges are enabled and the count is positive: 3 shows "3", while 0
     * or a negative count hides the badge. INVISIBLE keeps its space in the layout.
     */
    public void setNotificationBadge(int count) {
        if (showNotificationBadge && count > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.valueOf(count));
        } else {
            notificationBadge.setVisibility(View.INVISIBLE);
        }
    }

    public MeetingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Changes only the flag; the badge's visibility stays as it is until the next
     * setNotificationBadge(int) call.
     */
    public void setNotificationBadge(boolean showNotificationBadge) {
        this.showNotificationBadge = showNotificationBadge;
    }
}
