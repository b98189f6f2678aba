/*
 * Holds the chat screen's observable state and loads the message history. loadChats asks the
 * ChatManager singleton to fetch messages on the view model's background executor and posts either
 * the list or the error text. A ChatErrorHandler built over this instance fills the remaining
 * LiveData fields from chat callbacks, so the screen observes one object for both loading and
 * messaging events.
 */
package app.jalromex.core;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

/**
 * Chat screen state. downloadProgressLiveData carries the last chat history response.
 */
public final class ChatListViewModel extends BaseViewModel {
    public final MutableLiveData<List<ChatMessage>> chatList;
    public final MutableLiveData<ChatMessage> newMessage;
    public final MutableLiveData<ChatMessage> attachmentLiveData;
    public final MutableLiveData<ChatMessage> downloadLiveData;
    public final MutableLiveData<ChatMessage> failedMessageLiveData;
    public final MutableLiveData<ApiResponse> downloadProgressLiveData;
    public final MutableLiveData<String> errorMessageLiveData;

    public final ChatErrorHandler errorHandler;


    public ChatListViewModel(Application fromContext) {
        super(fromContext);
        this.chatList = new MutableLiveData<>();
        this.newMessage = new MutableLiveData<>();
        this.attachmentLiveData = new MutableLiveData<>();
        this.downloadLiveData = new MutableLiveData<>();
        this.failedMessageLiveData = new MutableLiveData<>();
        this.downloadProgressLiveData = new MutableLiveData<>();
        this.errorMessageLiveData = new MutableLiveData<>();
        // Created last, after every LiveData field is assigned, so the handler never reaches a
        // null field through this reference.
        this.errorHandler = new ChatErrorHandler(this);
    }

    public void loadChats() {
        ChatManager.getInstance()
                .fetchChatMessages(getApplication().getApplicationContext(), this.backgroundExecutor)
                .whenComplete((messages, error) -> {
                    if (error != null) {
                        // On failure chatList keeps its previous value; only the error message is
                        // posted.
                        this.errorMessageLiveData.postValue(error.getMessage());
                    } else {
                        this.chatList.postValue(messages);
                    }
                });
    }

}
