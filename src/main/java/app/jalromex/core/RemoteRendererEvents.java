/*
 * Renderer callbacks for one remote video stream that only write debug logs, tagged with the
 * session key so frame and resolution events can be tied to a session.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.UUID;

import org.webrtc.RendererCommon;

public final class RemoteRendererEvents implements RendererCommon.RendererEvents
{

	public final UUID sessionKey;

	public RemoteRendererEvents(UUID sessionKey) {
		this.sessionKey = sessionKey;
	}

	@Override
	public void onFirstFrameRendered() {
		LogService.debug("VideoViewFragment", "First frame rendered on remote video renderer, sessionKey: " + sessionKey);
	}

	@Override
	public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
		LogService.debug(
				"VideoViewFragment",
				"Remote video renderer width = " + videoWidth
						+ ", height = " + videoHeight + ", rotation = " + rotation
		);
	}

}
