/*
 * Reacts to call state events for the queue screen. Only onSocketReplaced changes anything; the
 * other events are just logged.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public final class QueueListener implements CallStateListener {

	public final QueueViewModel viewModel;

	public QueueListener(QueueViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public void onAgentOnlineError(String errorMessage) {
		LogHelper.logError("onAgentOnlineError: ", errorMessage, "QueueViewModel");
	}

	@Override
	public void onAgentOnline() {
		LogService.debug("QueueViewModel", "onAgentOnlineSuccessful");
	}

	@Override
	public void onSocketReplaced() {
		LogService.debug("QueueViewModel", "onSocketReplaced");
		// Flags the replacement on socketReplaced first, then disconnects the shared
		// SessionManager.
		viewModel.socketReplaced.postValue(Boolean.TRUE);
		SessionManager.getInstance().disconnect();
	}

	@Override
	public void onReplaceSocket() {
		LogService.debug("QueueViewModel", "onReplaceSocket");
	}
}
