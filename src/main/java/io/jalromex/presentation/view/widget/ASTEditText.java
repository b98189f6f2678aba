/*
 * Edit text whose hint, when android:hint refers to a string resource, is resolved again through
 * LocaleManager's localized resources, and whose text direction follows SessionConfig's language.
 * The AttributeSet constructors run applyAstAttributes after the base setup. setAstHint and
 * setAstError let code set a hint or an error message from a resource id in the same localized
 * way.
 */
package io.jalromex.presentation.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import app.jalromex.core.LocaleManager;
import app.jalromex.core.SessionConfig;

public class ASTEditText extends AppCompatEditText {

    public ASTEditText(Context context) {
        super(context);
    }

    public ASTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAstAttributes(context, attrs);
    }

    public ASTEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAstAttributes(context, attrs);
    }

    public final void applyAstAttributes(final Context context, final AttributeSet attrs) {

        // Reads only the hint, so content typed or set as text is never replaced from XML here.
        int[] attributes = new int[]{
                android.R.attr.hint
        };

        // From API 31, the TypedArray is closed through try-with-resources. Older versions recycle
        // it in finally and discard any lookup exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try (TypedArray a = context.obtainStyledAttributes(attrs, attributes)) {
                int textId = a.getResourceId(0, 0);
                // A zero id, from a missing or literal hint, keeps whatever hint the base class
                // applied.
                if (textId != 0) {
                    setAstHint(textId);
                }
            }

        } else {
            TypedArray a = context.obtainStyledAttributes(attrs, attributes);

            try {
                int textId = a.getResourceId(0, 0);
                if (textId != 0) {
                    setAstHint(textId);
                }
            } catch (Exception ignore) {
            } finally {
                a.recycle();
            }
        }

        // Applied even when no hint resource was found.
        setTextDirection(SessionConfig.language.textDirection());

    }

    /**
     * Shows the localized string as the field's error through setError.
     */
    public void setAstError(final int resId) {
        String template = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(resId);
        setError(template);
    }

    public void setAstHint(final int resId) {
        String template = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(resId);
        setHint(template);
    }

}
