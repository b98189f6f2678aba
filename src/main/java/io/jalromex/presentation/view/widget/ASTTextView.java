/*
 * Text view whose android:text, when it refers to a string resource, is fetched again through
 * LocaleManager's localized resources, and whose text direction follows SessionConfig's language.
 * The AttributeSet constructors call applyAstAttributes once the superclass has processed the XML.
 * A view created from a Context alone keeps its default text and direction until setAstText is
 * called.
 */
package io.jalromex.presentation.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.jalromex.core.LocaleManager;
import app.jalromex.core.SessionConfig;

public class ASTTextView extends AppCompatTextView {

    public ASTTextView(Context context) {
        super(context);
    }

    public ASTTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAstAttributes(context, attrs);
    }

    public ASTTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAstAttributes(context, attrs);
    }

    public final void applyAstAttributes(final Context context, final AttributeSet attrs) {

        // Only the text attribute is requested, so it is read from index 0.
        int[] textAttrs = new int[]{
                android.R.attr.text
        };

        // TypedArray is AutoCloseable from API 31 and is closed by try-with-resources. Earlier
        // versions recycle it in finally and swallow exceptions from the lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try (TypedArray a = context.obtainStyledAttributes(attrs, textAttrs)) {
                int textId = a.getResourceId(0, 0);
                // getResourceId yields 0 for an absent or literal text, and the base class's text
                // then stays.
                if (textId != 0) {
                    setAstText(textId);
                }

            }
        } else {

            TypedArray a = context.obtainStyledAttributes(attrs, textAttrs);

            try {
                int textId = a.getResourceId(0, 0);
                if (textId != 0) {
                    setAstText(textId);
                }

            } catch (Exception ignore) {
            } finally {
                a.recycle();
            }
        }

        // Set regardless of whether a text resource was present.
        setTextDirection(SessionConfig.language.textDirection());
    }

    /**
     * Resolves resId against LocaleManager's resources rather than getContext().getResources().
     */
    public void setAstText(final int resId) {
        String template = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(resId);
        setText(template);
    }

}
