/*
 * Response body that forwards content length and type to the wrapped body. Its source is read
 * through a DownloadProgressSource, which gets this body and the source of the wrapped body, so
 * reads go through the progress listener.
 */
package app.jalromex.core;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

/**
 * Custom response body to add progress notification when downloading content
 *
 */
public final class ProgressResponseBody extends ResponseBody {

  public final ResponseBody delegate;
  public final FileDownloadListener progressListener;
  /**
   * Created the first time source() is called and cached after that.
   */
  public BufferedSource bufferedSource;

  public ProgressResponseBody(ResponseBody responseBody, FileDownloadListener progressListener) {
    this.delegate = responseBody;
    this.progressListener = progressListener;
  }

  @Override
  public final long contentLength() {
    return delegate.contentLength();
  }

  @Override
  public final MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public final BufferedSource source() {
    // Caching makes every call return the same buffered source, so the wrapped body's source is
    // wrapped only once.
    if (bufferedSource == null) {
        bufferedSource = Okio.buffer(new DownloadProgressSource(this, delegate.source()));
    }
    return bufferedSource;
  }
}
