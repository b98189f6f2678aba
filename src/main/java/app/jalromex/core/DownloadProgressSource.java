/*
 * Counts the bytes passing through a wrapped okio source and turns each read into download
 * feedback for the message held by the owning ProgressResponseBody's progress listener. When the
 * body's content length is known, a read with data stores a new DownloadProgress on the message
 * and calls its downloadListener. The end-of-stream read clears both and posts the message to
 * whichever of ChatManager's file and chat view models exist.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;

public final class DownloadProgressSource extends ForwardingSource
{
  public long bytesRead;
  public final ProgressResponseBody download;

  public DownloadProgressSource(ProgressResponseBody download, BufferedSource delegate)
  {
    super(delegate);
    this.bytesRead = 0;
    this.download = download;
  }

  @Override
  public final long read(Buffer sink, long byteCount) throws IOException
  {
    long bytesRead = super.read(sink, byteCount);
    // super.read returns -1 at end of stream; counting that as 0 keeps the running total from
    // dropping by one.
    long fullLength = (bytesRead != -1) ? bytesRead : 0;
    this.bytesRead += fullLength;
    if (bytesRead == -1)
    {
      FileDownloadListener listener = download.progressListener;
      LogService.debug("ChatManager", "Downloaded file onSuccess: " + listener.message.binaryFileId);
      LogService.debug("ChatManager", "onDownloadSuccess: " + listener.message.binaryFileId);
      listener.message.downloadHandle = null;
      listener.message.downloadListener = null;
      FileErrorReporter fileObserver = ChatManager.fileViewModel;
      if (fileObserver != null)
      {
        LogService.debug("FileViewModel", "onDownloadSuccess: " + listener.message.binaryFileId);
        fileObserver.viewModel.refreshTrigger.postValue(listener.message);
      }
      ChatErrorHandler chatObserver = ChatManager.chatViewModel;
      if (chatObserver != null)
      {
        LogService.debug("ChatViewModel", "onDownloadSuccess: " + listener.message.binaryFileId);
        chatObserver.viewModel.downloadLiveData.postValue(listener.message);
      }
    }
    else
    {
      FileDownloadListener listener = download.progressListener;
      long contentLength = download.delegate.contentLength();
      LogService.debug("ChatManager", "Downloading file onProgress binaryFileId " + listener.message.binaryFileId + " bytesRead: " + this.bytesRead + " contentLength: " + contentLength);
      // A length of -1 means unknown, and 0 would divide by zero, so no progress is published in
      // either case.
      if (contentLength <= 0)
      {
        return bytesRead;
      }
      // Integer division rounds down: with contentLength 1000 and 333 bytes read so far,
      // percentRemaining is 66 and percentRead is 33.
      int percentRemaining = (int) ((contentLength - this.bytesRead) * 100L / contentLength);
      int percentRead = (int) (this.bytesRead * 100L / contentLength);
      listener.message.downloadHandle = new DownloadProgress(percentRead, percentRemaining);
      CompletionCallback progressObserver = listener.message.downloadListener;
      if (progressObserver != null)
      {
        progressObserver.onComplete();
      }
    }
    return bytesRead;
  }
}
