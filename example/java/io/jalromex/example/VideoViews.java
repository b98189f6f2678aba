package io.jalromex.example;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import app.jalromex.core.TextOverlayDrawable;

import org.webrtc.SurfaceViewRenderer;

/**
 * The example device's screen print of the video renderers (SurfaceViewRenderer), which show no text and may
 * have no id: each is listed, shown or gone, with the foreground that the app lays over its video (the blurred
 * image with its text).
 */
final class VideoViews {
    private VideoViews() {
    }

    /** " shown" and the foreground for a renderer, nothing for another view. */
    static String shown(View view) {
        if (!(view instanceof SurfaceViewRenderer)) return "";
        Drawable foreground = view.getForeground();
        return " shown" + (foreground == null ? ""
                : foreground instanceof TextOverlayDrawable blurred ? " blurred \"" + blurred.text + '"'
                : " foreground " + foreground.getClass().getSimpleName());
    }

    /** Each renderer in a view that isn't shown, as gone. */
    static void gone(View view, StringBuilder out) {
        if (view instanceof SurfaceViewRenderer) {
            String id = HostDevice.idName(view);
            out.append("  ").append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName()).append(" gone\n");
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) gone(group.getChildAt(i), out);
        }
    }
}
