/*
 * Turns an incoming chat JSON payload into a ChatMessage and hands it to the chat observers held
 * in static fields on ChatManager. onJsonReceived first parses the sender and the message fields,
 * and any exception there drops the message with only a log entry. For messages of type "file" it
 * then makes an authorized GET for the file's metadata and waits for it, mapping the returned MIME
 * and file-type strings to integer codes on the message's BinaryFileDto. The message then goes to
 * the file view model (file messages only), to the chat view model, and to the chat-state callback
 * with a counter raised by one.
 */
package app.jalromex.core;

import android.content.Context;
import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatMessageHandler implements JsonSignalHandler {
    /**
     * Used only for the endpoint lookup and the authorized request that fetch file metadata.
     */
    public final Context context;

    public ChatMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public final void onJsonReceived(final JSONObject json) {
        ChatMessage chatMessage = null;

        try {
            final JSONObject fromUserJson = json.optJSONObject("fromUser");
            final SignallingUserParser userParser = new SignallingUserParser().parse(fromUserJson);

            final SignallingUser fromUser = new SignallingUser(userParser);
            chatMessage = new ChatMessage();

            // A missing or JSON-null binaryFileDto still gets an empty BinaryFileDto, so the file
            // branch below can write contentType, the names and fileType without a null check.
            if (json.has("binaryFileDto") && !json.isNull("binaryFileDto")) {
                chatMessage.binaryFile = BinaryFileDto.fromJsonObject(json.optJSONObject("binaryFileDto"));
            } else {
                chatMessage.binaryFile = new BinaryFileDto();
            }

            // optLong and optString return 0 and an empty string for absent keys, so a sparse
            // payload yields default fields rather than an exception.
            chatMessage.appointmentId = json.optLong("appointmentId");
            chatMessage.binaryFileId = json.optLong("binaryFileId");
            chatMessage.message = json.optString("message");
            chatMessage.messageType = json.optString("messageType");
            chatMessage.senderType = json.optString("senderType");
            chatMessage.messageTime = json.optLong("messageDateTime");
            chatMessage.setMessageDate(json.optString("messageDateString"));
            chatMessage.participantId = json.optLong("participantId");
            chatMessage.toUser = json.optString("toUser");

            String fromUserFirstName;
            String fromUserLastName;

            fromUserFirstName = fromUser.getDisplayFirstName();

            // without a last name, take the last word of the full name
            if (TextUtils.isEmpty(fromUser.lastName) && !TextUtils.isEmpty(fromUser.fullName)) {
                final String[] split = fromUser.fullName.split(" ");

                // Example: fullName "Ana Maria Lopez" with no lastName gives "Lopez"; a one-word
                // fullName such as "Ana" gives an empty last name.
                if (split.length > 1) {
                    fromUserLastName = split[split.length - 1];
                } else {
                    fromUserLastName = "";
                }
            } else {
                fromUserLastName = fromUser.lastName;
            }

            chatMessage.fromUserFirstName = fromUserFirstName;
            chatMessage.fromUserLastName = fromUserLastName;
            chatMessage.fromUserFullName = fromUser.fullName;
            chatMessage.fromUser = fromUser;
        } catch (Exception ex) {
            LogService.error("ChatMessage", "Error in parsing chat message", ex);
            chatMessage = null;
        }

        if (chatMessage == null) {
            return;
        }

        // sendAuthorizedRequest returns its ApiResponse directly, so this branch waits for the
        // request on the thread that delivered the signal.
        if ("file".equals(chatMessage.messageType)) {
            try {
                final Context context = this.context;
                final long binaryFileId = chatMessage.binaryFileId;
                final ApiResponse response;

                {
                    ApiResponse temp = null;
                    try {
                        String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/fileService/withoutDownload/" + binaryFileId;
                        final Headers.Builder headers = new Headers.Builder();
                        temp = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, headers, null);
                    } catch (Exception ex) {
                        // A request exception becomes an ApiResponse rather than leaving the
                        // method, so control still reaches the body parse below.
                        temp = ApiBase.fromException(ex);
                    }
                    response = temp;
                }

                final JSONObject filejson = new JSONObject(response.responseBody);

                final BinaryFileDto binaryFile = chatMessage.binaryFile;

                final String mimeType = filejson.getString("contentType");
                final int contentType;

                {
                    // Scans the codes returned for 65 and keeps the first whose MIME name equals
                    // contentType; when none matches, 65 itself is stored.
                    final int[] supportedMimeTypes = AudioDeviceMapper.values(65);
                    final int len = supportedMimeTypes.length;

                    int loc = 65;
                    for (int i = 0; i < len; i++) {
                        final int type = supportedMimeTypes[i];
                        final String supportedMime = FileTypeNames.getMimeType(type);

                        if (supportedMime.equals(mimeType)) {
                            loc = type;
                            break;
                        }
                    }

                    contentType = loc;
                }

                binaryFile.contentType = contentType;

                chatMessage.binaryFile.fileName = filejson.getString("fileName");
                chatMessage.binaryFile.blobName = filejson.getString("blobName");

                final BinaryFileDto binaryFile2 = chatMessage.binaryFile;
                final String fileType = filejson.getString("fileType");
                final int binaryFileType;

                {
                    // Same scan for the file type: the first code whose name equals fileType is
                    // kept, otherwise 4 is stored.
                    final int[] types = AudioDeviceMapper.values(4);
                    int loc = 4;

                    for(final int type : types) {
                        final String typeName = FileTypes.nameOf(type);
                        if (typeName.equals(fileType)) {
                            loc = type;
                            break;
                        }
                    }

                    binaryFileType = loc;
                }

                binaryFile2.fileType = binaryFileType;
            } catch (JSONException ex) {
                LogService.error("ChatManager", "Could not get file information: ", ex);
            }
        }

        LogService.debug("ChatManager", "onNewMessage");

        if ("file".equals(chatMessage.messageType)) {
            // ChatManager's static targets may be null when nothing is listening, so each one is
            // checked before use.
            final FileErrorReporter fileViewModel = ChatManager.fileViewModel;

            if (fileViewModel != null) {
                LogService.debug("FileViewModel", "onNewMessage");
                // postValue hands the message over to the main thread, so this line may run on a
                // background thread.
                fileViewModel.viewModel.progressState.postValue(chatMessage);
            }
        }

        final ChatErrorHandler chatViewModel = ChatManager.chatViewModel;

        if (chatViewModel != null) {
            chatViewModel.onNewMessage(chatMessage);
        }

        final IntCallback callback = ChatManager.instance.chatState;

        if (callback != null) {
            // Pre-increment: the shared static counter grows by one per delivered message and the
            // callback receives the new value, for example 3 becomes 4 and 4 is reported.
            callback.onValue(++ChatManager.retryCount);
        }
    }
}
