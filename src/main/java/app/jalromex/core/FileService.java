/*
 * Uploads a JPEG held in memory to a media record without a Context, sending the bearer token
 * explicitly on every request. sendImageFile slices the byte array, Base64-encodes one chunk and
 * PUTs it through sendImageChunk. It then calls itself for the next chunk until the remaining
 * count reaches zero. getChunkSize is a separate GET on the file service's chunk size endpoint.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.Base64;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class FileService {
   
   /**
    * Returns the ApiResponse as is; unlike sendImageChunk, it does not throw when the request
    * fails.
    */
   public static ApiResponse getChunkSize(String baseUrl, String accessToken) {
      LogService.debug("FileService", "getChunkSize fired");
      String url = baseUrl + "/rest/api/fileService/chunkSize";
      Headers headers = new Headers.Builder().set("Content-Type", "application/json").set("Authorization", "Bearer " + accessToken).build();
      return HttpRequestUtil.sendRequest(url, HttpMethod.GET, headers, null);
   }
   
   /**
    * A rejected chunk throws, which stops sendImageFile.
    */
   public static void sendImageChunk(String baseUrl, String accessToken, long recordId, JSONObject chunk) throws Exception {
      LogService.debug("FileService", "sendImageChunk fired");
      String url = baseUrl + "/rest/api/v1/media-records/record/" + recordId;
      Headers headers = new Headers.Builder().set("Content-Type", "application/json").set("Authorization", "Bearer " + accessToken).build();
      RequestBody body = RequestBody.create(MediaType.parse("application/json"), chunk.toString());
      ApiResponse response = HttpRequestUtil.sendRequest(url, HttpMethod.PUT, headers, body);
      if (!response.successful) {
         throw new Exception("sendImageChunk failed: " + response);
      }
   }
   
   public static Object sendImageFile(
         int chunkNumber,
         int chunkSize,
         int remaining,
         byte[] fileBytes,
         String contentName,
         String fileId,
         long processRef,
         long recordId,
         String baseUrl,
         String accessToken) throws Exception {
      
      LogService.debug("FileService", "sendImageFile fired");
      // The recursion ends here and returns processRef boxed as a Long, so a first call with
      // remaining 0 sends nothing.
      if (remaining == 0) {
         return processRef;
      }
      int currentChunk = chunkNumber;
      try {
         int totalLength = fileBytes.length;
         // Chunk bounds: with 2500 bytes and chunkSize 1000, chunk 2 spans 2000 to 2500, which is
         // 500 bytes. remaining must not exceed the chunks left in fileBytes; otherwise start
         // passes the end, chunkLength goes negative and the array allocation throws.
         int start = chunkNumber * chunkSize;
         int end = Math.min(start + chunkSize, totalLength);
         int chunkLength = end - start;
         byte[] chunkBytes = new byte[chunkLength];
         System.arraycopy(fileBytes, start, chunkBytes, 0, chunkLength);
         
         String base64Chunk = Base64.getEncoder().encodeToString(chunkBytes);
         int nextChunk = currentChunk + 1;
         int nextRemaining = remaining - 1;
         
         JSONObject payload = new JSONObject();
         // remainingChunkCount carries the count before the decrement. processRef goes into
         // appointmentBinaryId while recordId selects the URL, and the content and file types are
         // fixed to a JPEG image.
         JSONObject body = payload.put("chunk", base64Chunk).put("chunkId", currentChunk).put("chunkSize", chunkSize).put("contentType", "image/jpeg").put("fileId", fileId)
               .put("fileType", "IMAGE").put("contentName", contentName).put("remainingChunkCount", remaining).put("appointmentBinaryId", processRef)
               .put("realTime", false);
         sendImageChunk(baseUrl, accessToken, recordId, body);
         
         // Each chunk adds one stack frame, so the recursion depth equals the initial remaining
         // count.
         return sendImageFile(nextChunk, chunkSize, nextRemaining, fileBytes, contentName, fileId, processRef, recordId, baseUrl, accessToken);
      } catch (Exception e) {
         // Every enclosing recursive call catches and wraps this again, so a failure on the third
         // chunk reaches the caller wrapped three times, with the message prefix repeated.
         LogService.error("FileService", "sendImageFile error:", e);
         throw new Exception("Request error for sendImageFile: " + e.getMessage(), e);
      }
   }
}
