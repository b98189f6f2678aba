/*
 * Compound rating view that inflates five tappable icons plus a description text. Tapping an icon
 * highlights it and records its index, and getRatingValue turns that index into 1 to 5, or 0 when
 * nothing was tapped. XML attributes set the description text and whether it is hidden. Layout and
 * text direction follow the session language.
 */
package io.jalromex.presentation.view.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.content.res.AppCompatResources;

import app.jalromex.core.SessionConfig;
import app.jalromex.core.LocaleManager;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;

public class EmojiRatingComponent extends LinearLayout {

    public ASTTextView descriptionText;
    /**
     * Fixed at five slots, filled by initRatingIcons in icon1 to icon5 order.
     */
    public final LinearLayout[] ratingIcons = new LinearLayout[5];
    /**
     * -1 means nothing is selected; otherwise it holds an index from 0 to 4 into ratingIcons.
     */
    public int selectedIndex = -1;

    public EmojiRatingComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context)
                      .inflate(R.layout.view_rating_bar, this, true);
        descriptionText = findViewById(R.id.ratingBarDescription);
        initRatingIcons();
        // From API 31, TypedArray is AutoCloseable and try-with-resources releases it; on older
        // versions the finally block recycles it.
        if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            try (final var attr = context.obtainStyledAttributes(attrs, R.styleable.EmojiRatingComponent)) {
                final int descriptionTextId = attr.getResourceId(R.styleable.EmojiRatingComponent_ratingText, 0);

                if (descriptionTextId != 0) {
                    setAstText(descriptionTextId);
                }

                final boolean voiceIconVisibility = attr.getBoolean(R.styleable.EmojiRatingComponent_hideInfoText, false);
                // Hiding uses INVISIBLE, so the description keeps its space in the layout.
                setInfoTextVisibility((voiceIconVisibility) ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            final var attr = context.obtainStyledAttributes(attrs, R.styleable.EmojiRatingComponent);
            try {
                final int descriptionTextId = attr.getResourceId(R.styleable.EmojiRatingComponent_ratingText, 0);

                if (descriptionTextId != 0) {
                    setAstText(descriptionTextId);
                }

                final boolean voiceIconVisibility = attr.getBoolean(R.styleable.EmojiRatingComponent_hideInfoText, false);
                setInfoTextVisibility((voiceIconVisibility) ? View.INVISIBLE : View.VISIBLE);
            } catch (final Exception e) {

            } finally {
                attr.recycle();
            }
        }
        final var language = SessionConfig.language;
        setLayoutDirection(language.layoutDirection());
        setTextDirection(language.textDirection());
    }

    /**
     * Callers treat 0 as not rated. With selectedIndex -1 this returns 0, and tapping the fourth
     * icon (index 3) returns 4.
     */
    public int getRatingValue() {
        // add 1 to start from 1 not 0
        return selectedIndex + 1;
    }

    public void setAstText(int resourceID) {
        descriptionText.setText(LocaleManager.getInstance()
                                             .getLocalizedResources(getContext())
                                             .getString(resourceID));
    }

    public void setInfoTextVisibility(int visibility) {
        descriptionText.setVisibility(visibility);
    }

    public EmojiRatingComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public final void initRatingIcons() {
        // Find all LinearLayouts by their ID
        ratingIcons[0] = findViewById(R.id.icon1);
        ratingIcons[1] = findViewById(R.id.icon2);
        ratingIcons[2] = findViewById(R.id.icon3);
        ratingIcons[3] = findViewById(R.id.icon4);
        ratingIcons[4] = findViewById(R.id.icon5);

        // Set click listeners
        for (int i = 0; i < ratingIcons.length; i++) {
            final int index = i;
            // Each listener captures its own final copy of the loop index, because a lambda cannot
            // capture the changing loop variable.
            ratingIcons[i].setOnClickListener(v -> selectRating(index, v));
        }
    }

    /**
     * Only the previously selected icon is tinted gray again before the new one is tinted blue, so
     * at most one icon carries the blue tint.
     */
    public final void selectRating(int index, View view) {
        // Reset the previously selected icon's background
        if (selectedIndex != -1) {
            ratingIcons[selectedIndex].setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.jalromex_light_gray_2));
        }

        // Set selected icon's background
        ratingIcons[index].setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.jalromex_blue_2));

        // Update selected state
        ratingIcons[index].setSelected(true);
        selectedIndex = index;
    }
}
