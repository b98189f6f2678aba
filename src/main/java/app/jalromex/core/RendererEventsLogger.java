/*
 * Logs WebRTC renderer events at debug level under the VideoViewFragment tag and does nothing else
 * with them.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.RendererCommon;

/**
 * Events from renderers
 */
public final class RendererEventsLogger implements RendererCommon.RendererEvents
{
    @Override
    public void onFirstFrameRendered()
    {
        LogService.debug("VideoViewFragment", "First frame rendered on remote video renderer");
    }

    /**
     * The new size and rotation are only logged, never stored or passed on.
     */
    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation)
    {
        LogService.debug("VideoViewFragment", "Local video renderer width = " + videoWidth + ", height = " + videoHeight + ", rotation = " + rotation);
    }
}
