/*
 * Performs one blocking HTTP call with HttpURLConnection and returns the response text. execute
 * stores the method, URL, headers and body in fields, wraps performRequest in a FutureTask, starts
 * a RequestThread with the executor's wrapper and waits on the future. performRequest reads those
 * fields back, so they must be set before it runs. The executor is created once per instance and
 * reused by later calls.
 */
package app.jalromex.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class HttpRequest {
   public HttpMethod method;
   public String url;
   public HashMap headers;
   public String body;
   public ThreadPerTaskExecutor executor;
   public FutureTask future;
   
   public HttpRequest() {
   }
   
   /**
    * Blocks the calling thread until the future finishes; an exception from performRequest comes
    * out of get as an ExecutionException.
    */
   public final Object execute(HttpMethod method, String url, HashMap headers, String body) throws InterruptedException, ExecutionException {
      this.method = method;
      this.url = url;
      this.headers = headers;
      this.body = body;
      if (this.executor == null) {
         this.executor = new ThreadPerTaskExecutor(this);
      }
      
      // The lambda captures the method argument, while performRequest also reads this.method for
      // the verb; both hold the same value because of the assignment above.
      Callable lambda = () -> performRequest(method);
      this.future = new FutureTask<>(lambda);
      ThreadPerTaskExecutor executor = this.executor;
      // The future is run on a separate thread; this call blocks until it finishes
      new RequestThread(executor.requestWrapper).start();
      return this.future.get();
   }
   
   public final Object performRequest(HttpMethod method) {
      OutputStream os = null;
      BufferedReader in = null;
      BufferedWriter writer = null;
      HttpURLConnection conn = null;
      
      try {
         conn = (HttpURLConnection) (new URL(this.url)).openConnection();
         Map.Entry entry;
         // Every header entry becomes a request property. The update clause runs after the loop
         // body assigns entry, so each entry is set once. Keys and values must be Strings, or the
         // cast throws.
         for (Iterator iterator = this.headers.entrySet().iterator(); iterator.hasNext(); conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue())) {
            entry = (Map.Entry) iterator.next();
         }
         
         conn.setRequestMethod(this.method.value);
         // Connect timeout is 6 seconds and read timeout is 10 seconds.
         conn.setConnectTimeout(6000);
         conn.setReadTimeout(10000);
         // Only non-GET requests with a body get an output stream; the body is written as UTF-8,
         // and the streams are closed before the response is read.
         if (method != HttpMethod.GET && this.body != null) {
            conn.setDoOutput(true);
            
            os = new DataOutputStream(conn.getOutputStream());
            writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(this.body);
            writer.close();
            os.close();
         }
         
         in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
         StringBuilder response = new StringBuilder();
         
         String responseBody;
         // readLine drops line breaks, so a multi-line body comes back joined without newlines.
         while ((responseBody = in.readLine()) != null) {
            response.append(responseBody);
         }
         
         int statusCode = conn.getResponseCode();
         responseBody = response.toString();
         // Statuses 200 to 299 count as success, and an empty body is returned as null rather than
         // as an empty string.
         if (statusCode >= 200 && statusCode < 300) {
            int length = responseBody.length();
            if (length > 0) {
               return responseBody;
            } else {
               return null;
            }
         } else {
            throw new JanusRuntimeException("Request did not return success code! ResponseStatus: " + statusCode + ", response: " + responseBody);
         }
      } catch (Exception e) {
         // This catch also takes the JanusRuntimeException thrown above for non-2xx statuses, so
         // every failure leaves the method as a new JanusRuntimeException with the message
         // prefixed.
         Log.e("HttpRequestService", e.getMessage(), e);
         throw new JanusRuntimeException("Encountered error while making request! " + e.getMessage());
      } finally {
         // Runs on success and on failure. An IOException while closing replaces any returned
         // value or pending exception with a new JanusRuntimeException.
         try {
            if (os != null) {
               os.close();
            }
            if (writer != null) {
               writer.close();
            }
            if (in != null) {
               in.close();
            }
            
            if (conn != null) {
               conn.disconnect();
            }
         } catch (IOException e) {
            Log.e("HttpRequestService", e.getMessage(), (Throwable) e);
            throw new JanusRuntimeException("Encountered error while closing request! " + e.getMessage());
         }
         
      }
   }
}
