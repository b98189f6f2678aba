package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;

/**
 * The chat history of one appointment. The body of a successful response is the JSON array of
 * messages that ChatManager.loadChatMessages parses with ChatMessage.fromJson.
 */
public abstract class ChatMessagesApi extends ApiBase {

    /**
     * Never throws: any failure, including building the URL, is returned through fromException.
     */
    public static ApiResponse getChatMessages(Context context, Long appointmentId) {
        try {
            final String url = EndpointPreferences.getMobileServiceEndpoint(context) +
                    "/rest/api/chatMessageService/appointment/" +
                    appointmentId;
            final Headers.Builder headersBuilder = new Headers.Builder().set("Content-Type", "application/json");
            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, headersBuilder, null);
        }
        catch (Exception e) {
            return fromException(e);
        }
    }
}
