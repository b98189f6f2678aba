/*
 * Marks one chat message as downloading. onDownloadStart attaches a new progress handle, runs the
 * message's completion callback if one is set, and posts the message to whichever of ChatManager's
 * static file and chat listeners exist. HttpRequestUtil.sendAuthorizedRequest calls it through the
 * interceptor's progressListener once a response arrives, and uses this object's context and
 * message to report download errors.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

public final class FileDownloadListener {

    public final ChatManager chatManager;
    public final ChatMessage message;
    public final Context context;

    public FileDownloadListener(ChatManager chatManager, ChatMessage message, Context context) {
        this.chatManager = chatManager;
        this.message = message;
        this.context = context;
    }

    public final void onDownloadStart() {
        LogService.debug("ChatManager", "Downloading file onStart: " + message.binaryFileId);
        LogService.debug("ChatManager", "onDownloadStart: " + message.binaryFileId);
        // The handle is replaced on every call, so repeated starts leave only the newest one.
        message.downloadHandle = new DownloadProgress();
        CompletionCallback progressListener = message.downloadListener;
        if (progressListener != null) {
            progressListener.onComplete();
        }
        FileErrorReporter fileListener = ChatManager.fileViewModel;
        if (fileListener != null) {
            LogService.debug("FileViewModel", "onDownloadStart: " + message.binaryFileId);
            fileListener.viewModel.refreshTrigger.postValue(message);
        }
        ChatErrorHandler chatListener = ChatManager.chatViewModel;
        if (chatListener != null) {
            LogService.debug("ChatViewModel", "onDownloadStart: " + message.binaryFileId);
            chatListener.viewModel.downloadLiveData.postValue(message);
        }
    }
}
