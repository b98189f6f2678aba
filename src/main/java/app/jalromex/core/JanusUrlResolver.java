package app.jalromex.core;

import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class JanusUrlResolver
{

    public static JanusUrlResolver instance;

    public static String resolveServerUrl(String serverName, String apiGatewayDns) throws Exception {

        // Build websocket endpoint check URIs
        final String websocketUrl = "wss://" + apiGatewayDns;
        final Uri websocketUri = Uri.parse(websocketUrl);
        final String websocketCheckUrl = websocketUri.buildUpon()
                .appendQueryParameter("serverName", serverName)
                .build()
                .toString();

        // Build HTTPS endpoint URIs
        final String httpUrl = "https://" + apiGatewayDns + "/janus";
        // The info path is only probed; on success the caller receives the plain /janus base
        // instead.
        final String httpInfoUrl = "https://" + apiGatewayDns + "/janus/info";
        final Uri httpUri = Uri.parse(httpInfoUrl);
        final String httpCheckUrl = httpUri.buildUpon()
                .appendQueryParameter("serverName", serverName)
                .build()
                .toString();

        try {
            if (probeWebSocket(websocketCheckUrl)) {
                return websocketUrl;
            } else if (probeHttpInfo(httpCheckUrl)) {
                return httpUrl;
            } else {
                throw new Exception("Cannot connect to janus server");
            }

        } catch (ExecutionException | InterruptedException e) {
            // Only ExecutionException and InterruptedException are rewrapped here; an IOException
            // from the HTTP probe passes out unchanged.
            throw new Exception("Cannot connect to janus server");
        }
    }

    /**
     * Opens a real WebSocket with the janus-protocol subprotocol header, then blocks until
     * WebSocketOpenListener completes the future. The result is whatever Boolean the listener
     * supplies, and an exceptional completion surfaces as ExecutionException.
     */
    public static Boolean probeWebSocket(String url) throws InterruptedException, ExecutionException {
        CompletableFuture<Boolean> wsSuccess = new CompletableFuture<>();
        OkHttpClient client = new OkHttpClient();

        Request.Builder httpRequestBuilder = new Request.Builder().url(url);
        Headers.Builder headersBuilder = new Headers.Builder();
        headersBuilder.add("Sec-WebSocket-Protocol", "janus-protocol");
        Headers headers = headersBuilder.build();

        Request request = httpRequestBuilder.headers(headers).build();
        client.newWebSocket(request, new WebSocketOpenListener(wsSuccess));

        return wsSuccess.get();
    }

    /**
     * Sends a GET with 20-second connect, read and write timeouts. FORCE_NETWORK keeps a cached
     * reply from counting as reachable. Any 2xx status returns true, other statuses return false,
     * and network errors throw IOException.
     */
    public static boolean probeHttpInfo(String url) throws IOException {

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        final int requestTimeoutSeconds = 20;
        httpClientBuilder.connectTimeout(requestTimeoutSeconds, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(requestTimeoutSeconds, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(requestTimeoutSeconds, TimeUnit.SECONDS);
        OkHttpClient client = httpClientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.addHeader("Accept", "application/json, text/plain, */*");
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        requestBuilder.get();

        Response response = client.newCall(requestBuilder.build()).execute();
        // The status code stays readable after close, so closing first frees the connection
        // without changing the result.
        response.close();
        return response.isSuccessful();
    }

}
