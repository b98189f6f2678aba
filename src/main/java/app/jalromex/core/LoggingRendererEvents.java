/*
 * Implements the WebRTC renderer events only to log them under the "LobbyActivity" tag. It records
 * the first rendered frame and each change of frame size or rotation, and changes no state.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.RendererCommon;

/**
 * Log first frame rendered delegate for debugging.
 */
public final class LoggingRendererEvents implements RendererCommon.RendererEvents {

    @Override
    public final void onFirstFrameRendered() {
        LogService.debug("LobbyActivity", "First frame rendered on remote video renderer");
    }

    @Override
    public final void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
        // Receives every resolution or rotation change, not only the first.
        LogService.debug("LobbyActivity", "Local video renderer width = "
                + videoWidth + ", height = " + videoHeight + ", rotation = " + rotation);
    }

}
