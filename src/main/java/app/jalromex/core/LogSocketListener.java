/*
 * Reacts to OkHttp WebSocket events for a LogSocketClient by updating its closed, connecting and
 * stopped flags and by logging each event both to Logcat and through
 * LogSocketClient.sendLogRecord. Incoming messages are only written to Logcat. Opening sets closed
 * to true and clears the other two flags, and a closing frame sets stopped. A completed close or a
 * failure clears all three flags, and a close with code 1000 also calls
 * LogService.resetLogParameters.
 */
package app.jalromex.core;

import android.util.Log;

import androidx.annotation.NonNull;

import io.jalromex.util.log.LogService;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class LogSocketListener extends WebSocketListener {
  
  public final LogSocketClient client;
  
  public LogSocketListener(LogSocketClient client) {
    super();
    this.client = client;
  }
  
  @Override
  public final void onOpen(WebSocket webSocket, Response response) {
    super.onOpen(webSocket, response);
    client.closed = true;
    client.connecting = false;
    client.stopped = false;
    Log.d("LogSocketClient", "Connected to " + webSocket.request().url() + ", response: " + response);
    LogSocketClient.sendLogRecord(client, "LogSocketClient: Connected", LogLevel.INFO);
  }
  
  @Override
  public final void onMessage(WebSocket webSocket, String result) {
    super.onMessage(webSocket, result);
    Log.d("LogSocketClient", "onMessage result: " + result);
  }
  
  
  @Override
  public final void onMessage(WebSocket webSocket, ByteString bytes) {
    super.onMessage(webSocket, bytes);
    Log.d("LogSocketClient", String.format("onMessage bytes: %s", bytes));
  }
  
  @Override
  public final void onClosing(WebSocket webSocket, int code, String reason) {
    super.onClosing(webSocket, code, reason);
    client.stopped = true;
    Log.d("LogSocketClient", "onClosing code: " + code + ", reason: " + reason);
    LogSocketClient.sendLogRecord(client, "LogSocketClient: onClosing code: " + code + ", reason: " + reason, LogLevel.INFO);
    // Answers the peer's close frame with the same code and reason, which completes the close
    // handshake so onClosed follows.
    webSocket.close(code, reason);
  }
  
  @Override
  public final void onClosed(WebSocket webSocket, int code, String reason) {
    super.onClosed(webSocket, code, reason);
    Log.d("LogSocketClient", "onClosed code: " + code + ", reason: " + reason);
    LogSocketClient.sendLogRecord(client, "LogSocketClient: onClosed code: " + code + ", reason: " + reason, LogLevel.INFO);
    // 1000 is the WebSocket normal-closure code; any other code leaves the log parameters as they
    // are.
    if (code == 1000) {
      LogService.resetLogParameters();
    }
    
    client.closed = false;
    client.connecting = false;
    client.stopped = false;
  }
  
  @Override
  public final void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
    super.onFailure(webSocket, t, response);
    Log.e("LogSocketClient", String.format("onFailure throwable: %s, response: %s", t, response), t);
    LogSocketClient.sendLogRecord(client, String.format("LogSocketClient: onFailure throwable: %s, response: %s", t, response), LogLevel.ERROR);
    // OkHttp does not call onClosed after onFailure, so the flags are reset here as well.
    client.connecting = false;
    client.closed = false;
    client.stopped = false;
  }

}
