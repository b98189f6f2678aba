/*
 * Routes chat callbacks into ChatListViewModel's LiveData: a failed send posts both the message
 * and its error, a transient error posts a localized generic error text into dataLiveData, and a
 * new message is posted to newMessage.
 */
package app.jalromex.core;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public final class ChatErrorHandler {
    public final ChatListViewModel viewModel;

    public ChatErrorHandler(ChatListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void onError(ChatMessage message, String error) {
        LogHelper.logError("onError: ", error, "ChatViewModel");
        viewModel.failedMessageLiveData.postValue(message);
        viewModel.errorMessageLiveData.postValue(error);
    }

    public void onTransientError(String error) {
        LogHelper.logError("onTransientError: ", error, "ChatViewModel");
        // The raw error text is only logged; the screen gets the unknown-error string looked up in
        // the current locale.
        viewModel.dataLiveData.postValue(LocaleManager.getInstance()
                .getLocalizedResources(viewModel.getApplication().getApplicationContext())
                .getString(R.string.jalromex_unknown_error));
    }

    public void onNewMessage(ChatMessage message) {
        LogService.debug("ChatViewModel", "onNewMessage: " + message);
        viewModel.newMessage.postValue(message);
    }
}
