/*
 * Tracks one file upload into chat. onStart builds a file ChatMessage for the current user and
 * stores it in currentMessage, and onSuccess or onError later finish that same message. Each step
 * posts the message to whichever of ChatManager's static fileViewModel and chatViewModel listeners
 * are set, and onSuccess ends by sending the message through ChatManager. onSuccess reads
 * currentMessage, so onStart must run first.
 */
package app.jalromex.core;

import android.content.Context;
import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ChatUploadListener {

    public final ChatManager chatManager;
    public final Context context;
    /**
     * Shared by all three callbacks but replaced only in onStart, so a new upload overwrites the
     * previous message.
     */
    public ChatMessage currentMessage;

    public ChatUploadListener(ChatManager chatManager, Context context) {
        this.chatManager = chatManager;
        this.context = context;
    }

    public final void onStart(AttachmentFile file, Long id) {
        LogService.debug("ChatManager", "onStart: " + id);
        User user = CurrentUserHolder.currentUser;
        // Without a current user no message is built and currentMessage keeps its earlier value.
        // Both listeners get a transient error instead.
        if (user == null) {
            LogService.error("ChatManager", "Current User returned null");
            LogService.error("ChatManager", "Current User returned null");
            FileErrorReporter fileListener = ChatManager.fileViewModel;
            if (fileListener != null) {
                fileListener.reportTransientError("Current User returned null");
            }
            ChatErrorHandler chatListener = ChatManager.chatViewModel;
            if (chatListener != null) {
                chatListener.onTransientError("Current User returned null");
            }
            return;
        }
        BinaryFileDto attachment = new BinaryFileDto();
        // blobName is the last path segment of the local file, so "/dir/photo.jpg" gives
        // "photo.jpg".
        attachment.blobName = new File(file.path).getName();
        attachment.fileName = file.fileName;
        attachment.contentType = file.contentType;
        Long createdAt = System.currentTimeMillis();
        Date date = new Date();
        // The display date uses a fixed day.month.year hour:minute pattern, while messageTime
        // keeps the raw milliseconds.
        String formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
        Long senderId = user.participantId;
        SignallingUser sessionInfo = SessionManager.getInstance().currentUser;
        Long accountId = user.appointmentId;
        ChatMessage message = new ChatMessage();
        message.participantId = senderId;
        message.binaryFileId = id;
        message.binaryFile = attachment;
        String lastName = "";
        message.message = "";
        message.messageType = "file";
        message.senderType = "MOBILE_USER";
        message.messageTime = createdAt;
        message.setMessageDate(formattedDate);
        message.appointmentId = accountId;
        message.fromUser = sessionInfo;
        message.toUser = null;
        message.fromUserFirstName = user.getFirstName();
        // Without a last name, fall back to the last word of the full name
        if (TextUtils.isEmpty(user.surname) && !TextUtils.isEmpty(user.fullName)) {
            String[] parts = user.fullName.split(" ");
            if (parts.length > 1) {
                lastName = parts[parts.length - 1];
            }
        } else {
            lastName = user.surname;
        }
        message.fromUserLastName = lastName;
        // A fresh progress handle marks the message as in progress. The message's completion
        // callback runs only if one is already set.
        message.downloadHandle = new DownloadProgress();
        CompletionCallback progressListener = message.downloadListener;
        if (progressListener != null) {
            progressListener.onComplete();
        }
        currentMessage = message;
        LogService.debug("ChatManager", "onUploadStart: " + message.binaryFileId);
        FileErrorReporter fileListener = ChatManager.fileViewModel;
        if (fileListener != null) {
            LogService.debug("FileViewModel", "onStart: " + message.binaryFileId);
            // The file listener receives the message on progressState, and the chat listener
            // receives it as a new message on newMessage.
            fileListener.viewModel.progressState.postValue(message);
        }
        ChatErrorHandler chatListener = ChatManager.chatViewModel;
        if (chatListener != null) {
            LogService.debug("ChatViewModel", "onStart: " + message);
            chatListener.viewModel.newMessage.postValue(message);
        }
    }

    /**
     * Needs the currentMessage that onStart stored. The binaryFileId argument is only logged; the
     * message keeps the id it got in onStart.
     */
    public final void onSuccess(Long binaryFileId) {
        LogService.debug("ChatManager", "onSuccess: " + binaryFileId);
        ChatMessage message = currentMessage;
        LogService.debug("ChatManager", "onUploadSuccess: " + message.binaryFileId);
        // Clearing both progress fields marks the upload as finished before the message is posted
        // and sent.
        message.downloadHandle = null;
        message.downloadListener = null;
        FileErrorReporter fileListener = ChatManager.fileViewModel;
        if (fileListener != null) {
            LogService.debug("FileViewModel", "onSuccess: " + message.binaryFileId);
            fileListener.viewModel.statusUpdate.postValue(message);
        }
        ChatErrorHandler chatListener = ChatManager.chatViewModel;
        if (chatListener != null) {
            LogService.debug("ChatViewModel", "onSuccess: " + message);
            chatListener.viewModel.attachmentLiveData.postValue(message);
        }
        // Sending comes last, after both listeners already hold the completed message.
        chatManager.sendChatMessage(message, context);
    }

    /**
     * currentMessage can be null here if onStart never built a message, and it is then passed as
     * null to both error listeners.
     */
    public final void onError(String errorMessage) {
        LogHelper.logError("onError: ", errorMessage, "ChatManager");
        ChatMessage message = currentMessage;
        if (message != null) {
            message.downloadHandle = null;
            message.downloadListener = null;
        }
        FileErrorReporter fileListener = ChatManager.fileViewModel;
        if (fileListener != null) {
            fileListener.reportError(message, errorMessage);
        }
        ChatErrorHandler chatListener = ChatManager.chatViewModel;
        if (chatListener != null) {
            chatListener.onError(message, errorMessage);
        }
    }

}
