/*
 * Uploads an attachment to a media record as a series of Base64 JSON chunks, with one authorized
 * PUT per chunk, and also offers a GET on the storage service. uploadFile reads each chunk through
 * FileUtil and sends it with updateMediaRecord. Between chunks it reports progress on the
 * listener's current message. Both request methods build their URL from the stored mobile service
 * endpoint plus processRef. All three methods turn any thrown exception into an ApiResponse
 * through ApiBase.fromException instead of throwing.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.util.Base64;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class ChunkUploader extends ApiBase {
   
   public static ApiResponse uploadFile(Context context, AttachmentFile file, ChatUploadListener listener, long processRef, long appointmentBinaryRef, int chunkSize) {
      try {
         // Number of chunks, rounded up: a 2500-byte file with chunkSize 1000 gives 3. A zero-size
         // file gives 0, so no PUT is sent and success is returned at once.
         int remaining = (int) Math.ceil((double) file.getSize() / chunkSize);
         int currentChunk = 0;
         if (listener != null) {
            listener.onStart(file, appointmentBinaryRef);
         }
         
         // In the example above, chunkId goes 0, 1, 2 while remainingChunkCount goes 3, 2, 1; the
         // count includes the chunk being sent.
         while (remaining > 0) {
            byte[] chunkBytes = FileUtil.readChunk(file, currentChunk, chunkSize);
            String base64Chunk = Base64.getEncoder().encodeToString(chunkBytes);
            ApiResponse response = updateMediaRecord(context, new JSONObject()
                  .put("chunk", base64Chunk)
                  .put("chunkId", currentChunk)
                  .put("chunkSize", chunkSize)
                  .put("contentType", FileTypeNames.getMimeType(file.contentType))
                  .put("fileId", file.fileId)
                  .put("fileType", FileTypes.nameOf(file.fileType))
                  .put("contentName", file.fileName)
                  .put("remainingChunkCount", remaining)
                  .put("appointmentBinaryId", appointmentBinaryRef)
                  .put("realTime", file.inline), processRef);
            // A rejected chunk ends the upload and its response is returned as is, so later chunks
            // are not sent.
            if (!response.successful) {
               return response;
            } else if (listener != null) {
               LogService.debug("ChatManager", "onProgress: " + currentChunk + " remaining: " + remaining);
               // After each accepted chunk, the current message gets a new progress snapshot and
               // its download listener is notified. A null current message throws, and the catch
               // below returns that as a failure.
               ChatMessage msg = listener.currentMessage;
               msg.downloadHandle = new DownloadProgress(currentChunk, remaining);
               if (msg.downloadListener != null) {
                  msg.downloadListener.onComplete();
               }
            }
            ++currentChunk;
            --remaining;
         }
         
         // The server's responses are not passed on: the result is built here with status 200, and
         // the binary reference as decimal text fills both body and recordId.
         ApiResult result = new ApiResult();
         result.success = true;
         result.statusCode = 200;
         String binaryId = String.valueOf(appointmentBinaryRef);
         result.body = binaryId;
         result.recordId = binaryId;
         return new ApiResponse(result);
      } catch (Exception e) {
         return ApiBase.fromException(e);
      }
   }
   
   public static ApiResponse updateMediaRecord(Context context, JSONObject body, long processRef) {
      try {
         // processRef selects the record in the path, while the JSON body carries the chunk and
         // its metadata.
         String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/v1/media-records/record/" + processRef;
         Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
         RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
         return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.PUT, null, headers, requestBody);
      } catch (Exception e) {
         return ApiBase.fromException(e);
      }
   }
   
   /**
    * A GET with no body; the interceptor is handed to the request helper, whereas
    * updateMediaRecord passes null.
    */
   public static ApiResponse fetchStorage(Context context, MediaContentInterceptor interceptor, long processRef) {
      try {
         String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/storageService/v2/" + processRef;
         Headers.Builder headers = new Headers.Builder();
         return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, interceptor, headers, null);
      } catch (Exception e) {
         return ApiBase.fromException(e);
      }
   }
}
