/*
 * Sends Janus gateway requests over HTTP and passes the replies to a JanusGateway listener. Every
 * request goes through sendHttpRequest, which adds the serverName query parameter and the
 * appointment and auth headers, then runs the call synchronously. sendMessageToSession and
 * sendMessageToHandle set the shared sessionUrl and delegate to sendMessage. handleReceivedMessage
 * parses each reply body as a JSON object or array. longPoll reads session events the same way,
 * retrying failed polls recursively; errors go to listener.onError, and repeated poll failures to
 * listener.onClose.
 */
package app.jalromex.core;

import android.net.Uri;
import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JanusRestMessenger implements CallControl
{
    /**
     * Janus server base url.
     */
    public final String baseUrl;

    /**
     * Message receiving listener.
     */
    public final JanusGateway listener;
    /**
     * Target of sendMessage. The session and handle sends overwrite it, so a later plain send
     * reuses the last target, or baseUrl if none was set.
     */
    public String sessionUrl;

    /**
     * Operation parameters.
     */
    public final ConnectionOptions config;

    /**
     * Number of long poll failures in a row.
     */
    public int failureCount = 0;

    /**
     * Creates the message sender.
     */
    public JanusRestMessenger(final ConnectionOptions config, final String baseUrl, final JanusGateway listener)
    {
        LogService.debug("JanusRestMessenger", "constructor");
        this.config = config;
        this.baseUrl = baseUrl;
        this.listener = listener;
    }

    /**
     * Utility method which sends HTTP request and returns its Response.
     *
     * @param method request method.
     * @param url HTTP endpoint to send the request to.
     * @param body request body.
     * @param connectTimeout the optional connect, read and write timeout in seconds.
     * @return server response.
     */
    public final Response sendHttpRequest(final HttpMethod method, final String url,
                                          final RequestBody body, final Long connectTimeout)
            throws IOException
    {
        // The query may carry the token and the API secret, so only the part before it is logged
        final int queryStart = url != null ? url.indexOf('?') : -1;
        final String loggedUrl = queryStart >= 0 ? url.substring(0, queryStart) : url;
        LogService.debug("JanusRestMessenger", "httpAPICall method:" + method + " url:" + loggedUrl
                + " body:" + body + " timeout:" + connectTimeout);
        // A new client is built for each request so each call can carry its own timeouts; a null
        // timeout leaves the builder's defaults in place.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        if(connectTimeout != null)
        {
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
            clientBuilder.readTimeout(connectTimeout, TimeUnit.SECONDS);
            clientBuilder.writeTimeout(connectTimeout, TimeUnit.SECONDS);
        }

        OkHttpClient client = clientBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        String serverName = config.serverName;
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        // serverName is appended after any query already present, so ".../12?rid=5" becomes
        // ".../12?rid=5&serverName=..." with the value encoded.
        Uri requestUri = uriBuilder.appendQueryParameter("serverName", serverName).build();
        String urlString = requestUri.toString();
        requestBuilder.url(urlString);
        requestBuilder.addHeader("Accept", "application/json, text/plain, */*");
        final String appointmentId = String.valueOf(config.appointmentId);
        requestBuilder.addHeader("appointmentId", appointmentId);
        requestBuilder.addHeader("Auth", config.authToken);
        // Only POST declares a JSON content type; GET callers pass a null body, which OkHttp
        // requires for GET.
        if(method == HttpMethod.POST)
        {
            requestBuilder.addHeader("Content-Type", "application/json");
        }
        // FORCE_NETWORK bypasses any HTTP cache, so every send and poll reaches the server.
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        String methodValue = method.value;
        requestBuilder.method(methodValue, body);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        // execute blocks the calling thread until the reply arrives; every caller here closes the
        // returned Response itself.
        return call.execute();
    }

    /**
     * Tries to connect to janus REST server.
     */
    @Override
    public void connect()
    {
        LogService.debug("JanusRestMessenger", "try to connect to janus server");
        final String requestUrl = baseUrl + "/info";
        try
        {
            // sendHttpRequest reads this value as seconds, so each phase may take up to 20 s.
            final Response response = sendHttpRequest(HttpMethod.GET, requestUrl, null, 20L);
            // Any 2xx reply counts as connected, and its body is not read.
            if(response.isSuccessful())
            {
                listener.onConnected();
            }
            else
            {
                // The body of a failed reply is read only to include it in the error text.
                final String body = response.body() != null ? response.body().string() : null;
                final int code = response.code();
                Exception exception = new Exception("Failed to connect to Janus server code: " + code + ", body: " + body);
                listener.onError(exception);
            }
            response.close();
        }
        catch(final IOException e)
        {
            LogService.error("JanusRestMessenger", "Failed to connect to Janus server", e);
            listener.onError(e);
        }
    }

    @Override
    public void timeout()
    {
    }

    /**
     * Only logs: no connection is held between requests, since each one builds its own client.
     */
    @Override
    public void disconnect()
    {
        LogService.debug("JanusRestMessenger", "disconnect");
    }

    @Override
    public void sendMessage(final String message)
    {
        LogService.debug("JanusRestMessenger", "sendMessage(message)");
        try
        {
            final String url = sessionUrl == null ? baseUrl : sessionUrl;
            // This pins the fallback, so after the first plain send sessionUrl equals baseUrl
            // until a session or handle send replaces it.
            sessionUrl = url;
            final MediaType jsonMediaType = MediaType.parse("application/json");
            final RequestBody requestBody = RequestBody.create(jsonMediaType, message);
            // No timeout is passed, so the client's default timeouts apply.
            final Response response = sendHttpRequest(HttpMethod.POST, sessionUrl, requestBody, null);
            if(response.isSuccessful())
            {
                // A missing body passes null, which fails both JSON parses and ends in
                // listener.onError.
                handleReceivedMessage(response.body() != null ? response.body().string() : null);
            }
            else
            {
                int responseCode = response.code();
                ResponseBody responseBody = response.body();
                final String errorText = responseBody != null ? responseBody.string() : null;
                Exception e = new Exception("Failed to send message " + responseCode + " " + errorText);
                listener.onError(e);
            }
            response.close();
        }
        catch(final IOException e)
        {
            listener.onError(e);
        }
    }

    @Override
    public void sendMessageToSession(final String message, final BigInteger sessionId)
    {
        // Unlike sendMessageToHandle there is no null check: a null sessionId throws
        // NullPointerException from toString before anything is sent.
        LogService.debug("JanusRestMessenger", "sendMessage(message, sessionId)");
        // Overwrites the shared target, so later sendMessage calls go here too.
        this.sessionUrl = baseUrl + "/" + sessionId.toString();
        sendMessage(message);
    }

    @Override
    public void sendMessageToHandle(final String message, final BigInteger sessionId, final BigInteger handleId)
    {
        LogService.debug("JanusRestMessenger", "sendMessage(message, sessionId, handleId)");
        // If either id is null the message is dropped without sending anything or telling the
        // listener.
        if(sessionId != null && handleId != null)
        {
            // Builds baseUrl/session/handle, such as ".../12/34", and leaves it as the target for
            // later plain sends.
            sessionUrl = baseUrl + "/" + sessionId + "/" + handleId;
            sendMessage(message);
        }
    }

    @Override
    public void onSessionEnd(final BigInteger sessionId)
    {
    }

    /**
     * Keeps reading messages emitted by the REST server.
     *
     * @param sessionId janus server session id.
     */
    @Override
    public void longPoll(final BigInteger sessionId)
    {
        LogService.debug("JanusRestMessenger", "longPoll");
        // Without a session there is nothing to poll, so the call returns without notifying the
        // listener.
        if(sessionId == null)
        {
            return;
        }

        try
        {
            // rid takes the current time in milliseconds, so each poll URL differs from the one
            // before.
            String url = baseUrl + "/" + sessionId + "?rid=" + System.currentTimeMillis();
            if(config.maxPollEvents != null)
            {
                url += "&maxev=" + config.maxPollEvents;
            }

            if(!TextUtils.isEmpty(config.token))
            {
                url += "&token=" + config.token;
            }
            if(!TextUtils.isEmpty(config.apiSecret))
            {
                url += "&apisecret=" + config.apiSecret;
            }

            // longPollTimeout is divided by 1000 to give the seconds sendHttpRequest expects, so
            // 30000 gives 30, while values under 1000 truncate to 0.
            final Response response = sendHttpRequest(HttpMethod.GET, url, null, config.longPollTimeout / 1000);
            if(response.isSuccessful())
            {
                // A successful poll resets the failure streak and hands the reply on, but it
                // doesn't start the next poll; that is left to the caller.
                failureCount = 0;
                handleReceivedMessage(response.body() != null ? response.body().string() : null);
            }
            else
            {
                // The post-increment compares the old count. Failures seen at counts 0 to 3 retry,
                // so the fifth failure in a row (count 4) reports the error and closes instead of
                // polling again.
                if(failureCount++ > 3)
                {
                    listener.onError(new Exception("Lost connection to the server (is it down?)"));
                    listener.onClose();
                }
                else
                {
                    // The retry runs at once, recursively on the same thread, with no delay
                    // between attempts.
                    longPoll(sessionId);
                }
            }
            response.close();
        }
        catch(final Exception e)
        {
            LogService.error("JanusRestMessenger", "longPoll", e);
            // Exceptions share the same failure counter, but giving up on this path calls only
            // onClose, without onError.
            if(failureCount++ > 3)
            {
                listener.onClose();
            }
            else
            {
                longPoll(sessionId);
            }
        }
    }

    @Override
    public int getTransportType()
    {
        return 2;
    }

    /**
     * Parses a received message and passes it to the listener.
     *
     * @param message received message.
     */
    public void handleReceivedMessage(final String message)
    {
        EventLogger.log("receivedMessage: ", message, "JanusRestMessenger");
        JSONObject receivedMessageJSON;
        try
        {
            // A single object is tried first. This catch also receives exceptions thrown by the
            // listener, after which the text is parsed again as an array.
            receivedMessageJSON = new JSONObject(message);
            listener.onJsonReceived(receivedMessageJSON);
        }
        catch(Exception e)
        {
            try
            {
                // The message may also be a JSON array of messages; each one is handled separately
                JSONArray jsonArray = new JSONArray(message);
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    // optJSONObject returns null for an element that isn't an object, and that
                    // null is still passed to the listener.
                    receivedMessageJSON = jsonArray.optJSONObject(i);
                    listener.onJsonReceived(receivedMessageJSON);
                }
            }
            catch(Exception e2)
            {
                // Only the array parse error is reported; the exception from the object attempt is
                // dropped.
                listener.onError(e2);
            }
        }
    }
}
