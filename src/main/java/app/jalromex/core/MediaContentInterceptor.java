/*
 * OkHttp interceptor that passes each request on unchanged and checks the Content-Type of the
 * response. Image, video, audio and application/octet-stream responses get their body wrapped in a
 * ProgressResponseBody tied to the given listener; all other responses come back untouched.
 */
package app.jalromex.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that wraps media responses to report download progress
 *
 */
public final class MediaContentInterceptor implements Interceptor {

  public final FileDownloadListener progressListener;

  public MediaContentInterceptor(FileDownloadListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response originalResponse = chain.proceed(request);
    var mimeType = originalResponse.header("Content-Type");
    // Matching is by prefix, so a type with parameters such as "image/png; charset=x" is still
    // wrapped. A missing header leaves the response as it is.
    if (mimeType != null && (mimeType.startsWith("image/") ||
            mimeType.startsWith("video/") ||
            mimeType.startsWith("audio/") ||
            mimeType.startsWith("application/octet-stream"))) {
      return originalResponse.newBuilder()
              // Wrap the body so that the download progress can be reported
                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                .build();
    }
    return originalResponse;

  }
}
