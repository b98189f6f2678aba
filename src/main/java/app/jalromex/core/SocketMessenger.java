/*
 * Wraps one Socket.IO client connection used for signalling. connect builds the socket with auth
 * and query data, wires the connection and reconnection handlers, and reports outcomes to the
 * shared eventHandler. The request methods emit named events with JSON payloads, and most attach
 * an ack callback that maps the server reply (null, an object with an "error" key, a "success"
 * string, an array or a number) onto a MainThreadSafeFuture or a log line. The socket, connected
 * and reconnecting fields are shared by these handlers. The first successful connect registers the
 * inbound listeners, while a connect that follows a manager reconnect calls handleReconnected
 * instead. closeSocket removes every listener and clears socket, after which emits throw until
 * connect runs again.
 */
package app.jalromex.core;

import android.text.TextUtils;
import android.util.Base64;

import io.jalromex.util.log.LogService;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketIOException;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketMessenger {
    private static final String TAG = "SocketMessenger";

    /**
     * Every callback in this class goes through this field. It starts as a NoOpCallback instance,
     * so handlers that fire before a real handler is assigned still have a non-null target. It is
     * public and reassignable, and each lambda reads it at fire time, so a replacement takes
     * effect for events that arrive later.
     */
    public CallEvents eventHandler = new NoOpCallback();
    /**
     * Becomes true only in the connect handler after socket.connected() is confirmed. It is reset
     * to false by disconnect, authenticate_error and closeSocket, so it tracks the last observed
     * state and not a live query.
     */
    public boolean connected = false;
    /**
     * Set by the manager's reconnect event and read by the connect handler to choose the
     * resumed-session path over first-time setup. It is cleared right after handleReconnected is
     * called, so each reconnect is handled once.
     */
    public boolean reconnecting = false;

    /**
     * Created lazily by getInstance. Being public, it can also be assigned directly, which
     * bypasses the lazy creation.
     */
    public static SocketMessenger instance;
    /**
     * Null until connect succeeds in creating it, and null again after closeSocket. Every emit
     * method dereferences it, so calling them outside that window throws at the emit.
     */
    public Socket socket;

    // region Singleton methods
    public static SocketMessenger getInstance() {
        // The first call creates the instance and later calls return the same object. There is no
        // locking around the check.
        if(instance == null) {
            instance = new SocketMessenger();
        }

        return instance;
    }
    // endregion

    // region Public utilities
    /**
     * Create the socket, set the query parameters and the listeners
     */
    public void connect(
            SignallingUser user,
            String socketUrl,
            String websocketAuthToken,
            String websocketTokenFingerPrint,
            Long userRoom
    ) {
        LogService.debug(TAG, "connect");

        try {
            // The id is written back onto the caller's user object, so a second connect with the
            // same user reuses it instead of minting a new "mobile-" UUID.
            if (TextUtils.isEmpty(user.jalromexSocketId)) {
                user.jalromexSocketId = "mobile-" + UUID.randomUUID().toString();
            }

            IO.Options options = new IO.Options();
            // forceNew makes the client build a fresh manager for this socket instead of sharing a
            // cached one for the same URL, so its options and reconnection state belong to this
            // connection alone.
            options.forceNew = true;
            // Only the websocket transport is allowed, so the client does not start with HTTP
            // long-polling and upgrade.
            options.transports = new String[] {"websocket"};
            options.reconnection = true;
            // Min and max delay are both 2000 ms, so the backoff cannot grow beyond 2 s. With 15
            // attempts that is at most about 15 × 2 s = 30 s of waiting before reconnect_failed
            // fires and the session is stopped.
            options.reconnectionAttempts = 15;
            options.reconnectionDelay = 2000L;
            options.reconnectionDelayMax = 2000L;

            // Both values travel in the Socket.IO handshake auth payload rather than the query
            // string. A server rejection arrives as authenticate_error, handled below.
            HashMap<String, String> authMap = new HashMap<>();
            authMap.put("token", websocketAuthToken);
            authMap.put("eventHandlerToken", websocketTokenFingerPrint);

            options.auth = authMap;

            // The room segment is added only when userRoom is non-null. In both branches the
            // socket id is always sent, so the server can tell this client's sockets apart.
            if (userRoom != null) {
                options.query += "&room=" + userRoom + "&jalromexSocketId=" + user.jalromexSocketId;
            } else {
                options.query += "&jalromexSocketId=" + user.jalromexSocketId;
            }

            // A malformed socketUrl makes IO.socket throw URISyntaxException before the field is
            // assigned. The catch at the end reports it, and socket keeps its previous value.
            socket = IO.socket(socketUrl, options);

            socket.off("authenticate_error");
            // Authentication failure is terminal here. connected is cleared, the socket is torn
            // down and the handler gets the message. The message is null when the first argument
            // is not a Throwable.
            socket.on("authenticate_error", args -> {
                LogService.error(TAG, "authenticate_error ack " + Arrays.toString(args));

                String message = null;
                // The same extraction appears in several handlers. Only a Throwable first argument
                // yields a message, and any other payload type leaves it null.
                if (args.length > 0 && args[0] instanceof Throwable) {
                    message = ((Throwable) args[0]).getMessage();
                }
                LogHelper.logError("authenticate_error: ", message, TAG);

                connected = false;
                closeSocket();
                eventHandler.onMessage(message);
            });

            // Events for socket
            socket.off(Socket.EVENT_CONNECT);
            // The connect event can fire again after an automatic reconnect on the same Socket
            // object. This handler therefore splits first-time setup from resume, depending on the
            // reconnecting flag.
            socket.on(Socket.EVENT_CONNECT, args -> {
                LogService.info(TAG, Socket.EVENT_CONNECT + " ack");
                // If the event fires while the socket reports not connected, the session is
                // abandoned. The socket is closed and onMessage gets a null message.
                if (!socket.connected()) {
                    LogService.error(TAG, "connected event fired when socket is not connected");
                    closeSocket();
                    eventHandler.onMessage((String) null);
                    return;
                }
                connected = true;
                // The socket id is assigned by the server at connect time and changes on every
                // reconnection. Refreshing it here keeps user.socket matching the live connection.
                user.socket = socket.id();

                // Listeners are registered only on the first connect. The same Socket object keeps
                // them through reconnections, so registering again would add duplicates. On a
                // reconnect the server is told to resume the room instead.
                if (reconnecting) {
                    handleReconnected(userRoom);
                    reconnecting = false;
                } else {
                    eventHandler.onTrackReady(user);
                    registerListeners();
                }
            });

            socket.off(Socket.EVENT_DISCONNECT);
            // Only the flag is cleared. Recovery is left to the manager's automatic reconnection,
            // whose outcome arrives through the reconnect_* events below.
            socket.on(Socket.EVENT_DISCONNECT, args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("Socket.EVENT_DISCONNECT ack "), "SocketMessenger");
                connected = false;
            });

            socket.off(Socket.EVENT_CONNECT_ERROR);
            // once removes the listener after its first firing. Only the first connect error of
            // this socket is logged through LogHelper, and later ones are not handled here.
            socket.once(Socket.EVENT_CONNECT_ERROR, args -> {
                LogService.error(TAG, "Socket.EVENT_CONNECT_ERROR ack " + Arrays.toString(args));
                String message = null;
                if (args.length > 0 && args[0] instanceof Throwable) {
                    message = ((Throwable) args[0]).getMessage();
                }

                LogHelper.logError(Socket.EVENT_CONNECT_ERROR, message, TAG);
            });

            socket.io().off("error");
            // A generic socket error tears the connection down and passes the Throwable's message,
            // or null, to onMessage.
            socket.on("error", args -> {
                LogService.error(TAG, "Manager.EVENT_ERROR ack " + Arrays.toString(args));
                String message = null;
                if (args.length > 0 && args[0] instanceof Throwable) {
                    message = ((Throwable) args[0]).getMessage();
                }
                LogService.error(TAG, "Manager.EVENT_ERROR" + message);

                closeSocket();
                eventHandler.onMessage(message);
            });

            socket.io().off("reconnect_attempt");
            socket.io().on("reconnect_attempt", args -> {
                // The manager passes the attempt number as the first argument. It counts 1, 2, …
                // up to the 15 configured attempts.
                int reconnectAttempt = (int) args[0];

                LogService.debug(TAG, "Manager.EVENT_RECONNECT_ATTEMPT ack: " + reconnectAttempt);
                // Only attempt 1 calls onCallEnded, so the call is ended once when the connection
                // drops. Attempts 2 to 15 only log.
                if(reconnectAttempt == 1) {
                    eventHandler.onCallEnded();
                }
            });

            socket.io().off("reconnect");
            socket.io().on("reconnect", args -> {
                LogService.debug(TAG, "Manager.EVENT_RECONNECT ack");
                // The flag must be set before the socket's connect event for the same reconnection
                // is handled, or that handler takes the first-connect path and registers listeners
                // again.
                reconnecting = true;
            });

            socket.io().off("reconnect_error");
            socket.io().on("reconnect_error", args -> {
                // The first argument is cast to SocketIOException before logging. Any other type
                // would throw inside the handler.
                LogService.error(TAG, "Manager.EVENT_RECONNECT_ERROR ack ", (SocketIOException) args[0]);
            });

            socket.io().off("reconnect_failed");
            // Fires after all reconnection attempts are used up. The socket is closed and onStop
            // ends the session, so nothing retries after this point.
            socket.io().on("reconnect_failed", args -> {
                LogService.error(TAG, "Manager.EVENT_RECONNECT_FAILED ack " + Arrays.toString(args));
                closeSocket();
                eventHandler.onStop();
            });

            // Every handler is attached before connecting, so no early event is missed. The
            // connection then proceeds asynchronously, and the result arrives through the handlers
            // above.
            socket.connect();
        } catch (URISyntaxException e) {
            // Only URL parsing errors are caught here. The handler gets the parser's message
            // through onMessage.
            eventHandler.onMessage(e.getMessage());
        }
    }

    /**
     * Release resources related to socket
     */
    public void closeSocket() {
        LogService.debug(TAG, "closeSocket");

        if (socket != null) {
            // Removing all listeners before close keeps close() from driving this class's own
            // disconnect or error handlers during teardown. The method can be called repeatedly,
            // because a null socket is skipped and the fields are reset either way.
            socket.off();
            socket.close();
        }

        socket = null;
        connected = false;
    }

    // region Socket.IO event emitters

    // Event emitters with callbacks
    public MainThreadSafeFuture<JSONArray> online(SignallingUser signallingUser) {
        // The future is created and its timeout scheduled before the emit, so the timer is already
        // running by the time an ack could arrive.
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "online");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject options = new JSONObject();
            // The server receives the user's JSON form and the room separately under "user" and
            // "room".
            options.put("user", signallingUser.toJsonObject());
            options.put("room", signallingUser.room);

            // Any exception while building or emitting, including a null socket, is caught at the
            // end and fails the future with that exception.
            socket.emit("login", options, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("login ack "), "SocketMessenger");

                Object response = args[0];
                // A null first ack argument counts as failure and does not mean "nothing online".
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }
                else if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    // isNull is true for both a missing key and JSON null. Only an object whose
                    // "error" holds a value fails here, and the error text becomes the exception
                    // message.
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                // Only a JSONArray completes the future. An object without an error, or a string,
                // falls to "Unknown response". For example, {"ok":1} fails while [ ] succeeds with
                // an empty array.
                if(response instanceof JSONArray) {
                    future.complete((JSONArray) response);
                }
                else {
                    FutureErrors.failFuture("Unknown response", future);
                }
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The ack mapping used by most void requests below: a null argument fails with "Empty
     * response", an object with a non-null "error" fails with that text, and the exact string
     * "success" completes with null. Anything else, including "Success" or an error-free object,
     * fails with "Unknown response".
     */
    public MainThreadSafeFuture<Void> joinRoom(Long room) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "joinRoom");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("join_room", room, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("join_room ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Follows the same ack mapping as joinRoom, but the future is local and not returned. The ack
     * outcome settles only that local future and is not handed back to the caller.
     */
    public void inactivateUser(
            Long room,
            Date lastActiveDate
    ) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "inactivateUser");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject options = new JSONObject();
            options.put("room", room);
            // The Date object is put into the JSON as is. Its wire form depends on how the payload
            // is serialized when emitted.
            options.put("date", lastActiveDate);

            socket.emit("inactivate_user", options, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("inactivate_user ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }
    }

    /**
     * Sends the bare room value as the event argument, not wrapped in an object. As in
     * inactivateUser, the future is not returned to the caller.
     */
    public void activateUser(Long room) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "activateUser");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("activate_user", room, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("activate_user ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }
    }

    /**
     * Forwards the caller's sessionData unchanged and resolves only on the exact "success" ack,
     * using the same mapping as joinRoom.
     */
    public MainThreadSafeFuture<Void> sendPublisherSessionReady(JSONObject sessionData) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "sendPublisherSessionReady");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("publisher_session_ready", sessionData, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("publisher_session_ready ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Forwards the caller's sessionData unchanged and resolves only on the exact "success" ack,
     * using the same mapping as joinRoom.
     */
    public MainThreadSafeFuture<Void> sendSubscriberSessionReady(JSONObject sessionData) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "sendSubscriberSessionReady");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("subscriber_session_ready", sessionData, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("subscriber_session_ready ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The answer goes out on the generic "sendMessage" event with the signal and the request
     * metadata as separate arguments, so the server can route it by the "type" field.
     */
    public MainThreadSafeFuture sendAnswerSignal(
            JSONObject answerSignal,
            RoomTopology roomTopology,
            String callEventId,
            Date lastActiveDate
    ) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "sendAnswerSignal");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject callRequest = new JSONObject();
            callRequest.put("type", "answer");
            // name() sends the enum constant's declared name as the call architecture string.
            callRequest.put("callArchitecture", roomTopology.name());
            callRequest.put("callEventId", callEventId);
            callRequest.put("date", lastActiveDate);

            // The argument order is signal, request, null third argument, then the ack. The null
            // occupies the slot that other sendMessage calls fill with an empty JSONObject or
            // leave null.
            socket.emit("sendMessage", answerSignal, callRequest, null, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("sendAnswerSignal ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * No ack is requested and no timeout is scheduled. The returned future is completed only on
     * the exceptional path below, when building the payload or emitting throws.
     */
    public MainThreadSafeFuture replaceExistingUser(
            SignallingUser user,
            Date newUserStartedDate
    ) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "replaceExistingUser");
        try {
            JSONObject options = new JSONObject();
            options.put("user", user.toJsonObject());
            options.put("date", newUserStartedDate);

            // Fire-and-forget: delivery is not confirmed, and server-side errors cannot reach this
            // code.
            socket.emit("replace_existing_user", options);
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Reports the local mute flags as "sound" and "camera" inside messageData. Acks only produce
     * log lines, so a failed send is not surfaced to the caller.
     */
    public void sendMediaState(
            SignallingUser me,
            boolean soundMuted,
            boolean cameraMuted
    ) {
        try {
            JSONObject outPayload = new JSONObject();
            outPayload.put("sound", soundMuted);
            outPayload.put("camera", cameraMuted);

            // The recipient slot carries this user's own JSON and the fourth argument is an empty
            // JSONObject. The JSONObject put calls chain because put returns the same object.
            socket.emit("sendMessage", me.toJsonObject(), new JSONObject().put("type", "mediaState").put("messageData", outPayload), new JSONObject(), (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("sendMessage ack "), "SocketMessenger");
                Object response = args[0];
                // This and the checks below follow the joinRoom ack mapping but only log. Each
                // branch returns early, so exactly one outcome line is written per ack.
                if (response == null) {
                    LogService.error(TAG, "sendMessage returned empty response");
                    return;
                }

                if (response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if (!responseJson.isNull("error")) {
                        LogService.error(TAG, "sendMessage returned response with error " + responseJson.optString("error"));
                        return;
                    }
                }

                if (response instanceof String) {
                    String responseStr = (String) response;
                    if (responseStr.equals("success")) {
                        LogService.debug(TAG, "sendMessage returned success");
                        return;
                    }
                }

                LogService.error(TAG, "sendMessage returned unknown response");
            });
        }
        catch(Exception ex) {
            LogService.error(TAG, "sendMediaState", ex);
        }
    }

    /**
     * Sends the blur request with null in both the recipient and third slots. The ack is logged
     * without inspecting its content.
     */
    public void sendBlurMessage(JSONObject body) {
        LogService.debug(TAG, "sendBlurMessage");
        try {
            socket.emit("sendMessage", null, new JSONObject().put("type", "blurRemoteVideoView").put("messageData", body), null, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("blur ack "), "SocketMessenger");
            });
        } catch (Exception ex) {
            LogService.error(TAG, "sendBlurMessage", ex);
        }
    }

    /**
     * The whole handshake JSON is logged before sending.
     */
    public void sendRtcHandshake(SignallingUser user, JSONObject handshake) {
        LogService.debug(TAG, "sendRtcHandshake" + handshake);
        try {
            JSONObject body = new JSONObject();
            body.put("type", "phonertc_handshake");
            // The handshake is stringified, turned into bytes with the platform default charset,
            // and Base64-encoded with NO_WRAP so no line breaks are inserted. "encoded" tells the
            // receiver to decode first. A 7-byte string like {"a":1} becomes 12 characters, since
            // each 3 bytes map to 4 characters plus padding.
            body.put("data", Base64.encodeToString(handshake.toString().getBytes(), Base64.NO_WRAP));
            body.put("encoded", true);

            socket.emit("sendMessage", user.toJsonObject(), body, null, (Ack) args -> {
                LogService.debug(TAG, "phonertc_handshake ack");
                Object response = args[0];
                if (response == null) {
                    LogService.error(TAG, "phonertc_handshake returned empty response");
                    return;
                }

                if (response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if (!responseJson.isNull("error")) {
                        LogService.error(TAG, "phonertc_handshake returned response with error " + responseJson.optString("error"));
                        return;
                    }
                }

                if (response instanceof String) {
                    String responseStr = (String) response;
                    if (responseStr.equals("success")) {
                        LogService.debug(TAG, "phonertc_handshake returned success");
                        return;
                    }
                }

                LogService.error(TAG, "phonertc_handshake returned unknown response");
            });
        }
        catch(Exception ex) {
            LogService.error(TAG, "sendRtcHandshake", ex);
        }
    }

    /**
     * No ack is attached, so the result of the remote action is sent without confirmation.
     */
    public void sendRemoteActionResponse(SignallingUser user, JSONObject actionResponse) {
        LogService.debug(TAG, "sendRemoteActionResponse");
        try {
            JSONObject body = new JSONObject();
            body.put("type", "triggerRemoteActionResult");
            body.put("remoteActionResult", actionResponse);

            // Only JSONException is caught in this method. A failure of the emit itself, for
            // example with a null socket, propagates to the caller, unlike in the other senders.
            socket.emit("sendMessage", user.toJsonObject(), body);
        }
        catch(JSONException ex) {
            LogService.error(TAG, "sendRemoteActionResponse", ex);
        }
    }

    /**
     * user1 is the sender and user2 the recipient. user2 is used both as the routing argument and
     * inside the body as "toUser".
     */
    public void sendHoldModeAck(
            SignallingUser user1,
            JSONObject user2
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("toUser", user2);
            body.put("fromUser", user1.toJsonObject());

            JSONObject outPayload = new JSONObject();
            outPayload.put("type", "putOnHoldAck");
            outPayload.put("messageData", body);

            // The ack only produces log lines, using the same four-way mapping as sendMediaState.
            socket.emit("sendMessage", user2, outPayload, new JSONObject(), (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("sendMessage ack "), "SocketMessenger");
                Object response = args[0];
                if (response == null) {
                    LogService.error(TAG, "sendMessage returned empty response");
                    return;
                }

                if (response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if (!responseJson.isNull("error")) {
                        LogService.error(TAG, "sendMessage returned response with error " + responseJson.optString("error"));
                        return;
                    }
                }

                if (response instanceof String) {
                    String responseStr = (String) response;
                    if (responseStr.equals("success")) {
                        LogService.debug(TAG, "sendMessage returned success");
                        return;
                    }
                }

                LogService.error(TAG, "sendMessage returned unknown response");
            });
        }
        catch(Exception ex) {
            LogService.error(TAG, "sendHoldModeAck", ex);
        }
    }

    /**
     * The body carries the enabled flags, named "camera" and "sound", together with both parties'
     * JSON. It is routed to the user passed as the first parameter.
     */
    public void sendMediaStateAck(
            JSONObject user,
            boolean cameraEnabled,
            boolean soundEnabled,
            SignallingUser userInfo
    ) {
        try {
            JSONObject body = new JSONObject();
            body.put("toUser", user);
            body.put("fromUser", userInfo.toJsonObject());
            body.put("camera", cameraEnabled);
            body.put("sound", soundEnabled);

            JSONObject req = new JSONObject();
            req.put("type", "mediaStateAck");
            req.put("messageData", body);

            // The recipient JSON doubles as the routing argument. The ack is handled by logging
            // only, as in sendMediaState.
            socket.emit("sendMessage", user, req, new JSONObject(), (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("sendMessage ack "), "SocketMessenger");
                Object response = args[0];
                if (response == null) {
                    LogService.error(TAG, "sendMessage returned empty response");
                    return;
                }

                if (response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if (!responseJson.isNull("error")) {
                        LogService.error(TAG, "sendMessage returned response with error " + responseJson.optString("error"));
                        return;
                    }
                }

                if (response instanceof String) {
                    String responseStr = (String) response;
                    if (responseStr.equals("success")) {
                        LogService.debug(TAG, "sendMessage returned success");
                        return;
                    }
                }

                LogService.error(TAG, "sendMessage returned unknown response");
            });
        }
        catch(Exception ex) {
            LogService.error(TAG, "sendMediaStateAck", ex);
        }
    }

    /**
     * Sends the info object and the user id as two separate event arguments. The returned future
     * resolves on the exact "success" ack, using the joinRoom mapping.
     */
    public MainThreadSafeFuture<Void> addJanusInfoToRedis(JSONObject janusInfo, Long userId) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "addJanusInfoToRedis");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("add_janus_info_to_redis", janusInfo, userId, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("add_janus_info_to_redis ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The room id is sent as the single event argument. The ack is mapped as in joinRoom.
     */
    public MainThreadSafeFuture<Void> onJanusVideoRoomCreated(Long videoRoomId) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "onJanusVideoRoomCreated");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("janus_video_room_created", videoRoomId, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("janus_video_room_created ack "), "SocketMessenger");

                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The token and the user's JSON go out together in one request object.
     */
    public MainThreadSafeFuture destroyJanusAuthToken(SignallingUser userInfo, String jwtToken) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "destroyJanusAuthToken");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject reqForm = new JSONObject();
            reqForm.put("jwtToken", jwtToken);
            reqForm.put("user", userInfo.toJsonObject());

            socket.emit("destroy_janus_auth_token", reqForm, (Ack) args -> {
                Object response = args[0];
                if(response == null) {
                    LogService.error(TAG, "destroyJanusAuthToken error Empty response");
                    future.completeExceptionally(new Exception("Empty response"));
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        LogService.error(TAG,"destroyJanusAuthToken error " + responseJson.optString("error"));
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                // Less strict than the joinRoom mapping. Any non-null reply without an "error"
                // value counts as success, including strings other than "success" and arrays, and
                // completes with null.
                LogService.debug(TAG, "destroyJanusAuthToken success");
                future.complete(null);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Creates a plain MainThreadSafeFuture instead of going through DebugLogFuture, so the method
     * logs its own call with the event id.
     */
    public MainThreadSafeFuture getCallEvent(String callEventId) {
        LogService.debug(TAG, "getCallEvent " + callEventId);

        MainThreadSafeFuture future = new MainThreadSafeFuture();
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("get_call_event_by_event_id", callEventId, (Ack) args -> {
                // The first ack argument is cast straight to JSONObject, so the server is expected
                // to answer with an object or null here.
                JSONObject response = (JSONObject) args[0];
                LogService.debug(TAG, "get_call_event_by_event_id ack " + callEventId + " response: " + response);

                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }
                else if(!response.isNull("error")) {
                    future.completeExceptionally(new Exception(response.optString("error")));
                    return;
                }

                // CallEventBuilder decides whether the object is a valid event. A null result
                // fails with "Unknown response" instead of completing with null.
                CallEventData result = new CallEventBuilder().parse(response);
                if(result != null) {
                    future.complete(result);
                }
                else {
                    FutureErrors.failFuture("Unknown response", future);
                }
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Resolves with an ArrayList of parsed CallEventData when the server replies with a JSONArray.
     */
    public MainThreadSafeFuture getCallEventsByParticipantId(
            Long participantId,
            Long callEventType
    ) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "getCallEventsByParticipantId");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("get_call_events_by_participant_id", participantId, callEventType, (Ack) args -> {
                Object response = args[0];
                ArrayLogUtil.logArray(args, new StringBuilder("get_call_events_by_participant_id ack "), "SocketMessenger");

                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }
                else if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof JSONArray) {
                    JSONArray callEvents = (JSONArray) response;

                    ArrayList<CallEventData> ret = new ArrayList<>();
                    for (int i = 0; i < callEvents.length(); i++) {
                        // optJSONObject gives null for elements that are not objects, and entries
                        // that parse to null are dropped. For example, a 3-element array with one
                        // bad entry completes with a 2-item list, and an empty array completes
                        // with an empty list.
                        CallEventData item = new CallEventBuilder().parse(callEvents.optJSONObject(i));
                        if (item != null) {
                            ret.add(item);
                        }
                    }

                    future.complete(ret);
                }
                else {
                    FutureErrors.failFuture("Unknown response", future);
                }
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The caller cannot choose the event type, because the request always carries GATEWAY_DOWN.
     * The JWT is sent inside the request body as "token".
     */
    public MainThreadSafeFuture mergeCallDetailRecord(
            Long room,
            Date lastActiveDate,
            String jwt
    ) {
        // Fixed value. It is used in the debug log line and in the "callEventType" field.
        CallEndReason callEventType = CallEndReason.GATEWAY_DOWN;

        LogService.debug(TAG, "mergeCallDetailRecord " + callEventType);

        MainThreadSafeFuture future = new MainThreadSafeFuture();
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("room", room);
            jsonData.put("callEventType", callEventType);
            jsonData.put("date", lastActiveDate);
            jsonData.put("token", jwt);

            socket.emit("merge_call_detail_record", jsonData, (Ack) args -> {
                Object response = args[0];

                if(response == null) {
                    LogService.error(TAG, "mergeCallDetailRecord error Empty response");
                    future.completeExceptionally(new Exception("Empty response"));
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        LogService.error(TAG,"mergeCallDetailRecord error " + responseJson.optString("error"));
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                LogService.debug(TAG, "mergeCallDetailRecord success");
                future.complete(null);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    public MainThreadSafeFuture removeCallEvent(
            String callEventId,
            Long room,
            CallEndReason callEventType,
            Date lastActiveDate
    ) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "removeCallEvent");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("callEventId", callEventId);
            requestBody.put("room", room);
            requestBody.put("callEventType", callEventType);
            requestBody.put("date", lastActiveDate);

            socket.emit("remove_call_events_by_event_id", requestBody, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("remove_call_events_by_event_id ack "), "SocketMessenger");

                // The only ack handler that checks args.length. Both an empty ack and a null first
                // argument count as success here, whereas most other methods treat null as "Empty
                // response".
                Object response = args.length == 0 ? null : args[0];

                // A missing reply resolves the future with null, the same result as "success".
                if(response == null) {
                    future.complete(null);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        future.complete(null);
                        return;
                    }
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * The room token is added to the user's own JSON object rather than to the outer body, and the
     * room goes next to it as "room".
     */
    public MainThreadSafeFuture<SignallingUser> checkUserInRoom(SignallingUser user, String roomToken) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "checkUserInRoom");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            JSONObject userData = user.toJsonObject();
            userData.put("token", roomToken);

            JSONObject body = new JSONObject();
            body.put("user", userData);
            body.put("room", user.room);

            // The ack is handled by the static onCheckUserInRoomAck, which completes the same
            // future that is returned here.
            socket.emit("check_user_in_room", body, (Ack) args -> onCheckUserInRoomAck(future, args));
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Resolves with the server's boolean "result". An error object, a null reply or an object
     * without "result" fails the future.
     */
    public MainThreadSafeFuture<Boolean> hasAnyJanusDestroyLock(Long videoRoomId) {
        MainThreadSafeFuture future = DebugLogFuture.logDebug(TAG, "hasAnyJanusDestroyLock");
        future.scheduleTimeout(TimeUnit.SECONDS);
        try {
            socket.emit("has_any_destroy_lock", videoRoomId, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("has_any_destroy_lock ack "), "SocketMessenger");

                JSONObject response = (JSONObject) args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }
                else if(!response.isNull("error")) {
                    future.completeExceptionally(new Exception(response.optString("error")));
                    return;
                }
                else if(!response.isNull("result")) {
                    // optBoolean accepts a boolean or a "true"/"false" string and falls back to
                    // true otherwise. For example, "result":"false" gives false, while
                    // "result":"yes" gives true.
                    future.complete(response.optBoolean("result", true));
                    return;
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        }
        catch(Exception ex) {
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     * Unlike most requests, no timeout is scheduled, so the future settles only through the ack or
     * the catch. The user JSON is nested under "options".
     */
    public MainThreadSafeFuture<SignallingUser> checkAgentOnline(SignallingUser user) {
        MainThreadSafeFuture future = new MainThreadSafeFuture();
        try {
            JSONObject newObj = new JSONObject();
            newObj.put("options", user.toJsonObject());

            // Reply handling lives in onCheckAgentOnlineAck, which, unlike onCheckUserInRoomAck,
            // treats a null reply as failure.
            socket.emit("check_agent_online", newObj, (Ack) args -> onCheckAgentOnlineAck(future, args));

            return future;
        } catch (Exception e) {
            LogService.error(TAG, "checkAgentOnline", e);
            future.completeExceptionally(e);
            return future;
        }
    }

    /**
     * No timeout is scheduled for this request. The websocket token travels inside the request
     * object as "token".
     */
    public MainThreadSafeFuture<Integer> joinClientQueue(Long queueId, SignallingUser user, String websocketToken) {
        MainThreadSafeFuture future = new MainThreadSafeFuture();
        try {
            JSONObject options = new JSONObject();
            options.put("queueId", queueId);
            options.put("user", user.toJsonObject());
            options.put("token", websocketToken);

            socket.emit("join_client_queue", options, (Ack) args -> {
                Object response = args[0];
                if(response == null) {
                    FutureErrors.failFuture("Empty response", future);
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        future.completeExceptionally(new Exception(responseJson.optString("error")));
                        return;
                    }
                }

                // Any numeric ack is narrowed with intValue. 3.0 becomes 3, and a long such as
                // 4294967297 becomes 1 because only the low 32 bits are kept.
                if(response instanceof Number) {
                    Number queueNumber = (Number) response;
                    future.complete(queueNumber.intValue());
                    return;
                }

                FutureErrors.failFuture("Unknown response", future);
            });
        } catch (Exception e) {
            LogService.error(TAG, "joinClientQueue", e);
            future.completeExceptionally(e);
        }

        return future;
    }
    // endregion
    // endregion

    // region Connection utilities
    public void handleReconnected(Long userRoom) {
        // Called from the connect handler when a reconnection completes. It asks the server to
        // resume the room, and any answer other than the exact "success" string ends the session
        // through onStop.
        LogService.debug(TAG, "reconnected");

        try {
            // The socket may have been cleared by closeSocket between the reconnect and this call.
            // In that case the method only logs and returns.
            if (socket == null) {
                LogService.debug(TAG, "socket is null");
                return;
            }

            socket.emit("socket_reconnected", userRoom, (Ack) args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("socket_reconnected ack "), "SocketMessenger");

                Object response = args[0];
                // The same mapping as joinRoom, but every failure case calls onStop instead of
                // failing a future. Only the exact "success" string keeps the session alive.
                if(response == null) {
                    eventHandler.onStop();
                    return;
                }

                if(response instanceof JSONObject) {
                    JSONObject responseJson = (JSONObject) response;
                    if(!responseJson.isNull("error")) {
                        eventHandler.onStop();
                        return;
                    }
                }

                if(response instanceof String) {
                    String responseStr = (String) response;
                    if(responseStr.equals("success")) {
                        // Reconnected successfully, nothing else to do
                        return;
                    }
                }

                eventHandler.onStop();
            });
        } catch (Exception e) {
            LogService.error(TAG, "reconnected", e);
            eventHandler.onStop();
        }
    }

    // region Initialization
    public void initTimeSync() {
        // Needs a live socket, because the socket.on call below throws when connect has not
        // created one. Each call adds another listener and starts another Timer.
        LogService.debug(TAG, "initTimeSync fired");

        // A one-element array gives TimeSyncTask a counter it can change in place, starting at 0.
        int[] secCounter = {0};
        Timer timer = new Timer();
        socket.on("server_time_sync", args -> {
            try {
                JSONObject json = (JSONObject) args[0];
                // optLong yields 0 for a missing or non-numeric key, so an incomplete sync message
                // still produces a number. For example, a missing t1 makes the first term equal to
                // now.
                long t0 = json.optLong("t0");
                long t1 = json.optLong("t1");
                long now = System.currentTimeMillis();
                // Worked example: now = 10000, t1 = 9900, t0 = 9800 gives (10000 - 9900) - (10000
                // - 9800) / 2 = 100 - 100 = 0. The division is integer division, so an odd span
                // rounds toward zero.
                long clockDiff = (now - t1) - ((now - t0) / 2);
                // The computed offset is passed to eventHandler.onUserIdChanged.
                eventHandler.onUserIdChanged(clockDiff);
            }
            catch (Exception ex) {
                LogService.error(TAG, "onTimeSync error", ex);
            }
        });

        TimerTask task = new TimeSyncTask(this, secCounter, timer);
        // The task runs immediately, then every 1000 ms on the Timer's own background thread, not
        // on the socket's event thread.
        timer.schedule(task, 0L, 1000L);
    }

    public void registerListeners() {
        // Runs only from the first-connect path of the connect handler. Each inbound event gets
        // its own try/catch, so a bad payload is logged and does not stop the other listeners.
        LogService.debug(TAG, "setListeners");

        try {
            // messageReceived is delivered as a pair of JSON objects. The listener comes from
            // messageReceivedListener below.
            socket.on("messageReceived", messageReceivedListener());

            socket.on("online", this::onOnlineEvent);

            socket.on("activate_user", this::onActivateUserEvent);

            socket.on("inactivate_user", this::onInactivateUserEvent);

            socket.on("offline", this::onOfflineEvent);

            socket.on("replace_socket", this::onReplaceSocketEvent);

            // These two events carry no data that is read here. They only trigger onReconnecting
            // and onCallStarted respectively.
            socket.on("socket_replaced", args -> {
                try {
                    eventHandler.onReconnecting();
                } catch (Exception ex) {
                    LogService.error(TAG, "socket_replaced", ex);
                }
            });

            socket.on("occupy_user", args -> {
                try {
                    eventHandler.onCallStarted();
                } catch (Exception ex) {
                    LogService.error(TAG, "occupy_user", ex);
                }
            });

            socket.on("message_template", args -> {
                try {
                    JSONObject payload = (JSONObject) args[0];
                    LogService.debug(TAG, "message_template data received " + payload);

                    eventHandler.onPayload(payload);
                } catch (Exception ex) {
                    LogService.error(TAG, "message_template", ex);
                }
            });

            socket.on("agent_online_successful", args -> {
                try {
                    LogService.debug(TAG, "agent_online_successful");

                    eventHandler.onIdle();
                } catch (Exception ex) {
                    LogService.error(TAG, "agent_online_successful", ex);
                }
            });

            socket.on("agent_online_error", args -> {
                ArrayLogUtil.logArray(args, new StringBuilder("agent_online_error ack "), "SocketMessenger");

                try {
                    // An error with no arguments is reported as null. Otherwise the first argument
                    // is cast to String, and a non-string payload throws and is logged without
                    // calling onError.
                    if (args.length == 0) {
                        eventHandler.onError((String) null);
                    }
                    else {
                        String errorText = (String) args[0];
                        eventHandler.onError(errorText);
                    }
                } catch (Exception ex) {
                    LogService.error(TAG, "agent_online_error", ex);
                }
            });
        }
        catch(Exception ex) {
            LogService.error(TAG, "setListeners", ex);
        }
    }
    // endregion

    // region Event handlers
    public Emitter.Listener messageReceivedListener() {
        // Both arguments are cast to JSONObject and passed on as a pair. A message with fewer than
        // two arguments, or other types, ends in the catch and only logs.
        return args -> {
            try {
                LogService.debug(TAG, "messageReceived ack " + Arrays.toString(args));

                JSONObject inner = (JSONObject) args[0];
                JSONObject outer = (JSONObject) args[1];
                eventHandler.onPayloadPair(inner, outer);
            } catch (Exception ex) {
                LogService.error(TAG, "onMessageReceived", ex);
            }
        };
    }

    public void onOnlineEvent(Object[] args) {
        ArrayLogUtil.logArray(args, new StringBuilder("online ack "), "SocketMessenger");

        try {
            // Each user event below parses args[0] into a SignallingUser the same way and forwards
            // it to one eventHandler method. The "online" event goes to onPeerRemoved.
            SignallingUserParser parser = new SignallingUserParser().parse((JSONObject) args[0]);
            SignallingUser user = new SignallingUser(parser);
            eventHandler.onPeerRemoved(user);
        } catch (Exception e) {
            LogService.error(TAG, "online", e);
        }
    }

    public void onActivateUserEvent(Object[] args) {
        try {
            // "activate_user" is forwarded to onPeerAdded, and the inactivate handler below
            // forwards to onCallRejected.
            SignallingUserParser parser = new SignallingUserParser().parse((JSONObject) args[0]);
            SignallingUser user = new SignallingUser(parser);
            eventHandler.onPeerAdded(user);
        } catch (Exception e) {
            LogService.error(TAG, "online", e);
        }
    }

    public void onInactivateUserEvent(Object[] args) {
        try {
            SignallingUserParser parser = new SignallingUserParser().parse((JSONObject) args[0]);
            SignallingUser user = new SignallingUser(parser);
            eventHandler.onCallRejected(user);
        } catch (Exception e) {
            LogService.error(TAG, "online", e);
        }
    }

    public void onOfflineEvent(Object[] args) {
        try {
            SignallingUserParser parser = new SignallingUserParser().parse((JSONObject) args[0]);
            SignallingUser user = new SignallingUser(parser);
            // The room is optional. It is taken from a second argument when present and cast to
            // String, so a numeric room would throw and only be logged.
            String userRoom = args.length > 1 ? (String) args[1] : null;
            eventHandler.onCallFailed(user, userRoom);
        } catch (Exception e) {
            LogService.error(TAG, "offline", e);
        }
    }

    public void onReplaceSocketEvent(Object[] args) {
        try {
            // "replace_socket" is forwarded to onCallAccepted with the parsed user.
            SignallingUserParser parser = new SignallingUserParser().parse((JSONObject) args[0]);
            SignallingUser user = new SignallingUser(parser);
            eventHandler.onCallAccepted(user);
        } catch (Exception e) {
            LogService.error(TAG, "replace_socket", e);
        }
    }
    // endregion

    public static void onCheckUserInRoomAck(MainThreadSafeFuture future, Object[] args) {
        // A null reply completes with null, which callers read as "no user in the room", not as an
        // error. An object with a non-null "error" fails, an object with "existingUser" completes
        // with that parsed user, and any other reply completes with null.
        ArrayLogUtil.logArray(args, new StringBuilder("check_user_in_room ack "), "SocketMessenger");

        Object response = args[0];
        if(response == null) {
            future.complete(null);
            return;
        }

        if(response instanceof JSONObject) {
            JSONObject responseJson = (JSONObject) response;
            if(!responseJson.isNull("error")) {
                future.completeExceptionally(new Exception(responseJson.optString("error")));
                return;
            }
        }

        // Reached only by objects without an error value. The existingUser field is parsed into a
        // new SignallingUser.
        if(response instanceof JSONObject) {
            JSONObject responseJson = (JSONObject) response;
            if(!responseJson.isNull("existingUser")) {
                SignallingUserParser parser = new SignallingUserParser().parse(responseJson.optJSONObject("existingUser"));
                future.complete(new SignallingUser(parser));
                return;
            }
        }

        // Strings, arrays and objects lacking both keys all fall through to a null result instead
        // of "Unknown response".
        future.complete(null);
    }

    /**
     * Stricter than onCheckUserInRoomAck. A null reply fails with "Empty response", and non-object
     * replies fail with "Unknown response".
     */
    public static void onCheckAgentOnlineAck(MainThreadSafeFuture future, Object[] args) {
        Object response = args[0];
        if(response == null) {
            FutureErrors.failFuture("Empty response", future);
            return;
        }

        if(response instanceof JSONObject) {
            JSONObject responseJson = (JSONObject) response;
            if(!responseJson.isNull("error")) {
                future.completeExceptionally(new Exception(responseJson.optString("error")));
                return;
            }
        }

        // An object without "error" always completes. The result is the parsed existingUser when
        // present, or null otherwise.
        if(response instanceof JSONObject) {
            JSONObject responseJson = (JSONObject) response;
            if(!responseJson.isNull("existingUser")) {
                SignallingUserParser parser = new SignallingUserParser().parse(responseJson.optJSONObject("existingUser"));
                future.complete(new SignallingUser(parser));
            }
            else {
                future.complete(null);
            }
            return;
        }

        // Reached only for non-null replies that are not JSONObjects, such as strings, numbers or
        // arrays.
        FutureErrors.failFuture("Unknown response", future);
    }
    // endregion
}
