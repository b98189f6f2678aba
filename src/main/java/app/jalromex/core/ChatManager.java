/*
 * Coordinates chat work for the current user: loading the message list, sending messages over the
 * socket and downloading attachments. Long work runs on a caller-supplied executor, and results
 * come back through MainThreadSafeFuture. Outcomes are also pushed to two optional static hooks,
 * chatViewModel and fileViewModel, and every use checks each one for null. The current user is
 * read from CurrentUserHolder.currentUser, and its absence is treated as an error.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.res.Resources;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatManager {

    /**
     * Created lazily by getInstance without locking.
     */
    public static ChatManager instance;

    /**
     * Null means no chat screen is listening; every use checks for null first.
     */
    public static ChatErrorHandler chatViewModel;

    /**
     * Null means no file screen is listening; every use checks for null first.
     */
    public static FileErrorReporter fileViewModel;

    public static int retryCount = 0;

    public IntCallback chatState;

    /**
     * Returns at once with an uncompleted future. loadChatMessages then runs on the executor and
     * completes or fails it.
     */
    public MainThreadSafeFuture<List<ChatMessage>> fetchChatMessages(Context context, ExecutorService executor) {

        MainThreadSafeFuture<List<ChatMessage>> fut = new MainThreadSafeFuture<>();

        final Runnable commandLambda = (Runnable) () -> {
            loadChatMessages(fut, context);
        };

        executor.execute(commandLambda);

        return fut;
    }

    /**
     * Fetches messages for the current user's appointment, pushes the raw response to both hooks
     * and parses the body into ChatMessage objects.
     */
    public void loadChatMessages(MainThreadSafeFuture<List<ChatMessage>> fut, Context context) {
        ApiResponse response;
        try {
            // The appointment id comes from the current user. Without a user, both hooks get a
            // transient error and the future fails.
            User is = CurrentUserHolder.currentUser;
            if (is == null) {
                String errorMsg = "Current User returned null";
                LogService.error("ChatManager", errorMsg);
                LogService.error("ChatManager", errorMsg);
                if (fileViewModel != null) {
                    fileViewModel.reportTransientError(errorMsg);
                }
                if (chatViewModel != null) {
                    chatViewModel.onTransientError(errorMsg);
                }
                fut.completeExceptionally(new Exception(errorMsg));
                return;
            }

            response = ChatMessagesApi.getChatMessages(context, is.appointmentId);

            // The raw response reaches the hooks before the success check, so they also see
            // unsuccessful responses.
            if (fileViewModel != null) {
                LogService.debug("FileViewModel", "onChatMessagesResponse: " + response);
                fileViewModel.viewModel.selectionState.postValue(response);
            }
            if (chatViewModel != null) {
                LogService.debug("ChatViewModel", "onChatMessagesResponse: " + response);
                chatViewModel.viewModel.downloadProgressLiveData.postValue(response);
            }

            if (!response.successful) {
                LogService.error("ChatManager", "Could not get chat messages: " + response);
            } else {
                // A body that is not a JSON array throws, and the outer catch then fails the
                // future.
                JSONArray jsonArray = new JSONArray(response.responseBody);
                List<ChatMessage> chatMessageList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is parsed on its own. A malformed element, or one for which
                    // fromJson returns null, is logged or skipped, and the rest are kept. For
                    // example, three elements with a broken second one give a list of two.
                    try {
                        ChatMessage chatMessage = ChatMessage.fromJson(jsonArray.getJSONObject(i));
                        if (chatMessage != null)
                            chatMessageList.add(chatMessage);
                    } catch (Exception ex) {
                        LogService.error("ChatMessage", "Error in parsing chat message", ex);
                    }
                }
                fut.complete(chatMessageList);
            }
        } catch (Exception ex) {
            LogService.error("ChatManager", "Could not get chat messages: ", ex);
            String errorMsg = "Could not get chat messages: " + ex.getMessage();
            LogService.error("ChatManager", errorMsg);

            if (fileViewModel != null) {
                fileViewModel.reportTransientError(errorMsg);
            }
            if (chatViewModel != null) {
                chatViewModel.onTransientError(errorMsg);
            }
            fut.completeExceptionally(ex);
        }
    }

    /**
     * Takes the outcome of a send. On failure it clears the message's download fields, sends the
     * localized send error to both hooks and fails resultFuture. On success it completes
     * resultFuture with the result.
     */
    public void onMessageSent(ChatMessage message, Context context, MainThreadSafeFuture<Void> resultFuture, Void result, Throwable ex) {
        if (ex != null) {
            LogService.error("ChatManager", "Could not send chat message: ", ex);

            Resources resources = LocaleManager.getInstance().getLocalizedResources(context);

            String errorMsg = resources.getString(R.string.jalromex_error_while_send_chat);

            // The message may be null; the hooks still receive it.
            if (null != message) {
                message.downloadHandle = null;
                message.downloadListener = null;
            }

            if (fileViewModel != null) {
                fileViewModel.reportError(message, errorMsg);
            }
            if (chatViewModel != null) {
                chatViewModel.onError(message, errorMsg);
            }

            resultFuture.completeExceptionally(ex);
        } else {
            resultFuture.complete(result);
        }
    }

    /**
     * Runs synchronously; downloadFileAsync moves it onto an executor. Every failure path ends in
     * onDownloadError with a localized text.
     */
    public void downloadFile(ChatMessage chatMessage, Context context) {

        try {
            Long fileId = chatMessage.binaryFileId;
            if (fileId == null) {
                LogService.error("ChatManager", "Could not download file: Binary file id is null");
                Resources resources = LocaleManager.getInstance().getLocalizedResources(context);

                String errorMsg = resources.getString(R.string.jalromex_error_while_download);
                onDownloadError(chatMessage, errorMsg);
                return;
            }

            FileDownloadListener listener = new FileDownloadListener(this, chatMessage, context);
            MediaContentInterceptor interceptor = new MediaContentInterceptor(listener);

            // The interceptor wraps a FileDownloadListener bound to this message.
            ApiResponse downloadResponse = ChunkUploader.fetchStorage(context, interceptor, fileId);

            if (!downloadResponse.successful) {
                LogService.error("ChatManager", "Could not download file: " + downloadResponse);
                Resources resources = LocaleManager.getInstance().getLocalizedResources(context);
                String errorMsg = resources.getString(R.string.jalromex_error_while_download);
                onDownloadError(chatMessage, errorMsg);
                return;
            }

            // The response body is used as the path of the fetched file. That file is copied into
            // the app's files directory under the blob name.
            String encryptedFilePath = downloadResponse.responseBody;
            String fileName = chatMessage.binaryFile.blobName;
            File filesDir = context.getFilesDir();
            String targetPath = filesDir + File.separator + fileName;
            // The target is resolved canonically and must stay under the files directory. A blob
            // name such as "../x" resolves outside it and throws SecurityException. The generic
            // catch below reports that as a download error.
            String canonicalBase = filesDir.getCanonicalPath() + File.separator;
            if (!new File(targetPath).getCanonicalPath().startsWith(canonicalBase)) {
                throw new SecurityException("File name resolves outside of the files directory: " + fileName);
            }

            FileUtil.copyFile(encryptedFilePath, targetPath);
        } catch (RenameException ex) {
            LogService.error("ChatManager", "Could not download file: ", ex);
            Resources resources = LocaleManager.getInstance().getLocalizedResources(context);

            String errorMsg = resources.getString(ex.errorCode);
            onDownloadError(chatMessage, errorMsg);
        } catch (Exception ex) {
            LogService.error("ChatManager", "Could not download file: ", ex);
            Resources resources = LocaleManager.getInstance().getLocalizedResources(context);

            String errorMsg = resources.getString(R.string.jalromex_error_while_download);
            onDownloadError(chatMessage, errorMsg);
        }
    }

    /**
     * Queues downloadFile on the executor and returns immediately.
     */
    public void downloadFileAsync(final Context context, final ExecutorService executor,
            final ChatMessage chatMessage) {

        LogService.debug("ChatManager", "downloadFile fired");

        Runnable commandLambda = (Runnable) () -> {
            downloadFile(chatMessage, context);
        };

        executor.execute(commandLambda);
    }

    /**
     * Clears the message's download handle and listener, then posts the message to both hooks.
     * Only the chat hook also gets the error text; the file hook only logs it.
     */
    public static void onDownloadError(ChatMessage chatMessage, String errorMsg) {
        chatMessage.downloadHandle = null;
        chatMessage.downloadListener = null;

        if (null != fileViewModel) {
            LogHelper.logError("onDownloadError: ", errorMsg, "FileViewModel");
            fileViewModel.viewModel.refreshTrigger.postValue(chatMessage);
        }

        if (null != chatViewModel) {
            LogHelper.logError("onDownloadError: ", errorMsg, "ChatViewModel");
            chatViewModel.viewModel.downloadLiveData.postValue(chatMessage);
            chatViewModel.viewModel.errorMessageLiveData.postValue(errorMsg);
        }
    }

    /**
     * Emits the message as a "sendMessage" socket event. Every outcome, including an unconnected
     * socket or a JSON error, is routed into onMessageSent.
     */
    public void sendChatMessage(ChatMessage chatMessage, Context sendThreadContext) {

        // Text messages go to the chat hook before sending, so they are shown even if the send
        // later fails.
        if ("text".equals(chatMessage.messageType)) {
            if (chatViewModel != null) {
                chatViewModel.onNewMessage(chatMessage);
            }
        }

        MainThreadSafeFuture<Void> resultFuture = new MainThreadSafeFuture<>();

        SocketMessenger.getInstance();
        String token = TokenStorage.getAuthToken(sendThreadContext);
        SocketMessenger messenger = SocketMessenger.getInstance();

        MainThreadSafeFuture<Void> result = new MainThreadSafeFuture<>();
        // When the socket is not connected, the result future fails and onMessageSent reports the
        // send error.
        if (!messenger.connected) {
            LogService.error("SocketMessenger", "sendChatMessage: Socket is not connected");
            result.completeExceptionally(new Exception("Socket is not connected"));
        } else {
            try {
                JSONObject messageData = chatMessage.toJson();
                JSONObject payload = new JSONObject();
                payload.put("type", "chatMessage");
                payload.put("messageData", messageData);
                JSONObject auth = new JSONObject();
                auth.put("token", token);
                // The arguments are null, a payload of type "chatMessage" wrapping the message
                // JSON, and an object holding the auth token. The future completes once emit
                // returns, not when the server acknowledges the message.
                messenger.socket.emit("sendMessage", new Object[]{null, payload, auth});
                result.complete(null);
            } catch (JSONException ex) {
                LogService.error("SocketMessenger", "sendChatMessage", ex);
                result.completeExceptionally(ex);
            }
        }

        result.whenComplete((result1, ex) -> {
            onMessageSent(chatMessage, sendThreadContext, resultFuture, result1, ex);
        });
    }

    public static ChatManager getInstance() {
        if (null == instance) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * Returns 1 when the message belongs to the current user and 2 otherwise. Participant ids are
     * compared when the message has a non-zero id. Otherwise senderType "MOBILE_USER" decides. For
     * example, participantId 0 with senderType "MOBILE_USER" gives 1.
     */
    public static int senderTypeOf(ChatMessage chatMessage) {
        final Long userParticipantId;

        User is = CurrentUserHolder.currentUser;
        if (is == null) {
            String errorMsg = "Current User returned null";
            LogService.error("ChatManager", errorMsg);
            LogService.error("ChatManager", errorMsg);
            if (fileViewModel != null) {
                fileViewModel.reportTransientError(errorMsg);
            }
            if (chatViewModel != null) {
                chatViewModel.onTransientError(errorMsg);
            }
        }
        userParticipantId = is != null ? is.participantId : null;

        boolean isJalromexSender;
        Long messageParticipantId = chatMessage.participantId;
        // Zero is treated like null because ChatMessage.fromJson stores 0 for a missing
        // participantId.
        if (null != messageParticipantId && 0L != messageParticipantId) {
            isJalromexSender = messageParticipantId.equals(userParticipantId);
        } else {
            isJalromexSender = "MOBILE_USER".equals(chatMessage.senderType);
        }

        return isJalromexSender ? 1 : 2;
    }
}
