/*
 * Compound button view that inflates button_reception into itself and exposes its text, left box
 * and icon views as public fields. Both constructors call initView, which reads three custom
 * attributes (text resource, left-box color, icon resource) and applies each only when it was set.
 * The text is resolved through LocaleManager, so it follows the app's localized resources.
 */
package io.jalromex.presentation.view.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.jalromex.core.LocaleManager;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;

public class ReceptionButton extends LinearLayout {

    /**
     * Public so callers can change the text, tint or icon after inflation.
     */
    public ASTTextView iconButtonText;
    public LinearLayout leftBox;
    public ImageView leftBoxIcon;

    public ReceptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Both API-level branches read the same attributes and apply them the same way.
     */
    public final void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.button_reception, this, true);

        iconButtonText = findViewById(R.id.iconButtonText);
        leftBox = findViewById(R.id.left_box);
        leftBoxIcon = findViewById(R.id.left_box_icon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // TypedArray indices follow this array's order: 0 is the text resource, 1 the left-box
            // color, 2 the icon.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{R.attr.iconButtonText, R.attr.leftBoxColor, R.attr.leftBoxIcon});
            try {
                int iconButtonTextResId = typedArray.getResourceId(0, 0);
                if (iconButtonTextResId != 0) {
                    // A resource id of 0 means the attribute was not given, so the layout's own
                    // text stays.
                    setAstText(iconButtonTextResId);
                }

                // Transparent is the unset default, so an explicitly transparent color is ignored
                // as well and leaves the box tint untouched.
                int leftBoxColor = typedArray.getColor(1, Color.TRANSPARENT);
                if (leftBoxColor != Color.TRANSPARENT) {
                    // A single empty state set matches every state, giving one tint for normal,
                    // pressed and disabled.
                    int[][] states = new int[][]{
                            new int[]{}, // All states
                    };

                    int[] colors = new int[]{
                            leftBoxColor,
                    };

                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    leftBox.setBackgroundTintList(colorStateList);
                }

                int leftBoxIconResId = typedArray.getResourceId(2, 0);
                if (leftBoxIconResId != 0) {
                    leftBoxIcon.setImageResource(leftBoxIconResId);
                }
            } finally {
                // Recycling in finally releases the TypedArray even when applying an attribute
                // throws.
                typedArray.recycle();
            }
        } else {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{R.attr.iconButtonText, R.attr.leftBoxColor, R.attr.leftBoxIcon});
            try {
                int iconButtonTextResId = typedArray.getResourceId(0, 0);
                if (iconButtonTextResId != 0) {
                    setAstText(iconButtonTextResId);
                }

                int leftBoxColor = typedArray.getColor(1, Color.TRANSPARENT);
                if (leftBoxColor != Color.TRANSPARENT) {
                    int[][] states = new int[][]{
                            new int[]{}, // All states
                    };

                    int[] colors = new int[]{
                            leftBoxColor,
                    };

                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    leftBox.setBackgroundTintList(colorStateList);
                }

                int leftBoxIconResId = typedArray.getResourceId(2, 0);
                if (leftBoxIconResId != 0) {
                    leftBoxIcon.setImageResource(leftBoxIconResId);
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Resolves the string from LocaleManager's localized resources for this view's context, so the
     * label follows the app locale rather than the system one.
     */
    public void setAstText(int resourceId) {
        final String text = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(resourceId);
        iconButtonText.setText(text);
    }

    public ReceptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }
}
