/*
 * Menu variant of a meeting button: inflates a title, an icon and a badge. It applies the text,
 * icon and badge flag from XML attributes, then sets layout and text direction from the session
 * language. Unlike MeetingButton, an icon without text keeps its layout size.
 * setNotificationBadge(int) shows the count only when the badge flag allows it.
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

import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;

public class MeetingMenuButton extends LinearLayout {

    public ASTTextView titleText;
    public ImageView iconView;
    public TextView notificationBadge;
    public boolean showNotificationBadge;

    public MeetingMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context)
                      .inflate(R.layout.button_meeting_menu, this, true);
        titleText = findViewById(R.id.MeetingMenuButtonText);
        iconView = findViewById(R.id.MeetingMenuButtonIcon);
        notificationBadge = findViewById(R.id.meeting_menu_notification_badge);
        // The same attributes are read in both branches; from API 31 try-with-resources closes the
        // TypedArray, and on older versions it is recycled in the finally block.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            try (final var attr = context.obtainStyledAttributes(attrs, R.styleable.MeetingMenuButton)) {
                final int meetingMenuButtonTextId = attr.getResourceId(R.styleable.MeetingMenuButton_meetingMenuButtonText, 0);

                if (meetingMenuButtonTextId != 0) {
                    setAstText(meetingMenuButtonTextId);
                }

                final int meetingMenuButtonIconId = attr.getResourceId(R.styleable.MeetingMenuButton_meetingMenuButtonIcon, 0);

                if (meetingMenuButtonIconId != 0) {
                    iconView.setImageResource(meetingMenuButtonIconId);
                }

                // This class has no method that changes the flag after inflation, so here the XML
                // attribute decides whether counts can appear.
                showNotificationBadge = attr.getBoolean(R.styleable.MeetingMenuButton_meetingMenuNotificationBadge, false);
            }
        } else {
            final var attr = context.obtainStyledAttributes(attrs, R.styleable.MeetingMenuButton);
            try {
                final int meetingMenuButtonTextId = attr.getResourceId(R.styleable.MeetingMenuButton_meetingMenuButtonText, 0);

                if (meetingMenuButtonTextId != 0) {
                    setAstText(meetingMenuButtonTextId);
                }

                final int meetingMenuButtonIconId = attr.getResourceId(R.styleable.MeetingMenuButton_meetingMenuButtonIcon, 0);

                if (meetingMenuButtonIconId != 0) {
                    iconView.setImageResource(meetingMenuButtonIconId);
                }

                showNotificationBadge = attr.getBoolean(R.styleable.MeetingMenuButton_meetingMenuNotificationBadge, false);
            } finally {
                attr.recycle();
            }
        }
        // Direction is applied after the attributes, so the whole view, title included, follows
        // the session language.
        final var language = SessionConfig.language;
        setLayoutDirection(language.layoutDirection());
        setTextDirection(language.textDirection());
    }

    public void setAstText(int resourceID) {
        titleText.setText(LocaleManager.getInstance()
                                       .getLocalizedResources(getContext())
                                       .getString(resourceID));
    }

    /**
     * Same rule as in MeetingButton: the badge shows the count only when enabled and the count is
     * above 0, otherwise it is INVISIBLE.
     */
    public void setNotificationBadge(int count) {
        if (showNotificationBadge && count > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setText(String.valueOf(count));
        } else {
            notificationBadge.setVisibility(View.INVISIBLE);
        }
    }

    public MeetingMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }
}
