/*
 * Extends the WebRTC surface renderer with a participant id and an optional foreground that covers
 * the video with a blurred picture and a localized notice. setBlurredForeground turns the cover on
 * or off. While the cover is on, a layout listener rebuilds it whenever the bounds change, because
 * the overlay is sized from the view's current height and width.
 */
package io.jalromex.presentation.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.jalromex.core.LocaleManager;
import app.jalromex.core.TextOverlayDrawable;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import org.webrtc.SurfaceViewRenderer;

public class JalromexSurfaceViewRenderer extends SurfaceViewRenderer {

    /**
     * Records whether the cover is shown. setBlurredForeground compares against it, so a repeated
     * request only logs.
     */
    public boolean blurred;
    public Long participantId;
    /**
     * Held in one field so that the same listener instance that was added can later be removed.
     */
    public final View.OnLayoutChangeListener layoutChangeListener = this::onViewLayoutChanged;

    public JalromexSurfaceViewRenderer(Context context) {
        super(context);
    }

    public JalromexSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes the blurred picture and pairs it with the localized stopped-transmission text, sized
     * to the current height and width. Each call builds a new bitmap and a new drawable.
     */
    private Drawable getBlurredImage() {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.image_blurred);
        LocaleManager localeManager = LocaleManager.getInstance();
        String pausedTranscription = localeManager.getLocalizedResources(getContext())
                .getString(R.string.jalromex_remote_video_transmission_stopped);
        return new TextOverlayDrawable(getContext(), bitmap, pausedTranscription, getHeight(), getWidth());
    }

    // Redraws the overlay so it matches the new view size while blurred
    public final void onViewLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (blurred) {
            setForeground(getBlurredImage());
        }
    }

    public Long getParticipantId() {
        return participantId;
    }

    public void setBlurred(boolean blurred) {
        this.blurred = blurred;
    }

    /**
     * Acts only on a real state change. Turning the cover on sets the foreground, the flag and the
     * listener. Turning it off clears the foreground, resets the flag and removes the listener. A
     * request that matches the current state is logged at debug level and changes nothing.
     */
    public void setBlurredForeground(boolean blur) {
        if (blur && !blurred) {
            setForeground(getBlurredImage());
            setBlurred(true);
            addOnLayoutChangeListener(layoutChangeListener);
        } else if (!blur && blurred) {
            setForeground(null);
            setBlurred(false);
            removeOnLayoutChangeListener(layoutChangeListener);
        } else {
            LogService.debug("JalromexSurfaceViewRenderer", "Remote view is already in the desired state: " + (blur ? "blurred" : "unblurred"));
        }
    }

    public void setParticipantId(Long participantId) {
        this.participantId = participantId;
    }

    public void setAudioStream(boolean visible) {
    }

    public void setVideoStream(boolean visible) {
    }
}
