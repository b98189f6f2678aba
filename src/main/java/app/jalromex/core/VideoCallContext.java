/*
 * Bundles a video call activity with the signalling user of its session so the two travel together
 * as one value.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.activity.VideoCallActivity;

public final class VideoCallContext {
    public final VideoCallActivity activity;
    public final SignallingUser session;

    public VideoCallContext(VideoCallActivity activity, SignallingUser session) {
        this.activity = activity;
        this.session = session;
    }
}
