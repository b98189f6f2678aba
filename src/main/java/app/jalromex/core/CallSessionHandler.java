/*
 * Gives MeshCallListener a way to reach the RTCCallManager. As a SessionListener it always reports
 * itself inactive and ignores reconnects and disconnects.
 */
package app.jalromex.core;

public final class CallSessionHandler implements SessionListener {

	public final RTCCallManager callSession;

	public CallSessionHandler(RTCCallManager callSession) {
		this.callSession = callSession;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void onReconnected(Long disconnectTime) {}

	@Override
	public void onDisconnected() {}
}
