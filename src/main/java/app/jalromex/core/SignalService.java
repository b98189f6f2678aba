/*
 * Wraps one Socket.IO connection for call signaling. connect opens it with a token and a generated
 * socket id, and the other methods register event handlers and emit events over it. A shared
 * instance from getInstance holds the socket, while static fields hold the connected flag, the
 * socket id, the list of online peers and the server clock offset. setOnlineUsers and every method
 * from answerCallWithCallback onward first call onReady, which throws unless the shared instance's
 * socket is connected, so connect must have succeeded before them. Peer messages go out as
 * sendMessage to entries of onlineUsers: login fills that list, offline and inactivate events
 * shrink it, and onClosed clears it and drops the socket.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.ASTIncomingCallHandler;
import io.jalromex.BuildConfigHelper;
import io.jalromex.CallbackListener;
import io.jalromex.util.log.LogService;
import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalService {

    private static final String TAG = "SignalService";

    /**
     * Created lazily by getInstance. onReady checks this instance's socket, not the socket of
     * whichever object calls it.
     */
    public static SignalService instance;
    /**
     * Holds the peers other than this client, as JSON objects carrying jalromexSocketId and, for
     * targeted messages, participantId. setOnlineUsers and onClosed replace it, and offline or
     * inactivate_user events remove single entries.
     */
    public static JSONArray onlineUsers = new JSONArray();
    /**
     * Set true by the connect event and cleared by the error handlers and onClosed; onReady does
     * not consult it.
     */
    public static boolean connected = false;
    /**
     * Regenerated on every connect and sent in the connection query, so it is how this client is
     * recognised in peer lists.
     */
    public static String socketId;
    /**
     * Milliseconds subtracted from local call times before they are sent. It stays 0 until a
     * server_time_sync reply has been handled.
     */
    public static long timeOffset = 0;
    public Socket socket;
    /**
     * Last map passed to agentOnline or login.
     */
    public LinkedHashMap agentInfo;

    public static SignalService getInstance() {
        if (instance == null) {
            instance = new SignalService();
        }
        return instance;
    }

    /**
     * Throws SocketNotConnectedException when there is no socket or it is not currently connected;
     * SneakyThrows lets callers omit it from their signatures. getInstance must have created the
     * instance first, since the check reads instance.socket.
     */
    @SneakyThrows
    public static void onReady() {
        Socket socket = instance.socket;
        if (socket == null || !socket.connected()) {
            LogService.warning(TAG, "Socket not connected");
            throw new SocketNotConnectedException();
        }
    }

    /**
     * Keeps each user whose jalromexSocketId differs from ours and returns how many remain. An
     * entry without that key throws JSONException.
     */
    public static Integer setOnlineUsers(JSONArray users) throws JSONException {
        LogService.info(TAG, "setOnlineUsers: " + users.toString());
        // The check runs before the old list is replaced, so a disconnected socket leaves
        // onlineUsers as it was.
        onReady();
        onlineUsers = new JSONArray();
        // For example, with three entries where one carries our own socketId, the new list holds
        // two entries and 2 is returned.
        for (int i = 0; i < users.length(); i++) {
            JSONObject onlineUser = users.getJSONObject(i);
            if (!onlineUser.getString("jalromexSocketId").equals(socketId)) {
                onlineUsers.put(onlineUser);
            }
        }
        return onlineUsers.length();
    }

    /**
     * Does not call onReady. It generates a new socketId and replaces socket with a fresh
     * websocket-only connection (forceNew). onSuccess runs on the first connect event, and onError
     * on the first authenticate_error or connect_error.
     */
    public final void connect(String url, String token, Integer appointmentId, CallbackListener onSuccess, CallbackListener onError) throws URISyntaxException {
        LogService.info(TAG, "connect: "+ url);
        // Socket id is "mobile" followed by 8 random characters
        StringBuilder socketIdSb = new StringBuilder("mobile");
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 8; i-- != 0; ) {
            String character = String.valueOf(alphabet.charAt(new SecureRandom().nextInt(alphabet.length())));
            socketIdSb.append(character);
        }
        socketId = socketIdSb.toString();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        // The token travels in the handshake auth payload, not in a header.
        HashMap<String, String> auth = new HashMap<>();
        auth.put("token", token);
        options.auth = auth;
        // The room parameter is added only when an appointment id is given, while jalromexSocketId
        // is appended in both branches.
        if (appointmentId != null) {
            options.query += "&room="+ appointmentId +"&jalromexSocketId="+ socketId;
        }
        else {
            options.query += "&jalromexSocketId="+ socketId;
        }
        socket = IO.socket(url, options);
        // All handlers are registered before socket.connect, so no early event can be missed.
        socket.once("authenticate_error", args -> onAuthenticateError(onError, args));
        socket.once("connect", args -> {
            LogService.info(TAG, "connect.onConnect");
            connected = true;
            onSuccess.onResponse();
        });
        socket.once("connect_error", args -> onConnectError(onError, args));
        socket.once("disconnect", args -> LogService.warning(TAG, "socket disconnect event reason: "+ args[0]));
        // This handler is attached with on to the manager returned by socket.io(), so it logs
        // every manager error for that manager's life, not just the first.
        socket.io().on("error", args -> LogService.error(TAG, "socket error event error: ", (args.length > 0 && args[0] instanceof Throwable) ? (Throwable) args[0] : null));
        LogService.info(TAG, "connect.calling socket.connect()");
        socket.connect();
    }

    /**
     * Clears connected and closes the socket but keeps the reference. Later onReady calls
     * therefore throw until a new connect.
     */
    public final void onAuthenticateError(CallbackListener onError, Object[] args) {
        LogService.error(TAG, "connect.authenticate_error error: ", (args.length > 0 && args[0] instanceof Throwable) ? (Throwable) args[0] : null);
        connected = false;
        Socket socket = this.socket;
        if (socket != null) {
            socket.close();
        }
        onError.onResponse();
    }

    /**
     * Does the same cleanup as onAuthenticateError for connection failures: the flag is cleared
     * and the socket closed, while the reference stays.
     */
    public final void onConnectError(CallbackListener onError, Object[] args) {
        LogService.error(TAG, "connect.onConnectError error: ", (args.length > 0 && args[0] instanceof Throwable) ? (Throwable) args[0] : null);
        connected = false;
        Socket socket = this.socket;
        if (socket != null) {
            socket.close();
        }
        onError.onResponse();
    }

    /**
     * Sends an answered notification to the caller and calls onSuccess once the peer acknowledges
     * it.
     */
    @SneakyThrows
    public final void answerCallWithCallback(JSONObject data, CallbackListener onSuccess) {
        LogService.info(TAG, "answerCallWithCallback");
        onReady();
        // The reply listener is registered before anything is sent, so an early answer is not
        // lost. It stays until a receivedAnsweredVoIpNotification arrives or reading a message
        // fails. Both cases remove it and call onSuccess, and other message types are ignored.
        socket.on("messageReceived", new Emitter.Listener() { @Override public void call(Object... args) {
            // args[1] must be a JSONObject; this cast sits outside the try, so any other type
            // throws ClassCastException from the listener.
            JSONObject receivedMessage = (JSONObject) args[1];
            try {
                if (receivedMessage.getString("type").equals("receivedAnsweredVoIpNotification")) {
                    LogService.info(TAG, "message type: receivedAnsweredVoIpNotification");
                    socket.off("messageReceived", this);
                    onSuccess.onResponse();
                }
            }
            catch (Exception e) {
                LogService.error(TAG, "receivedAnsweredVoIpNotification error: ", e);
                socket.off("messageReceived", this);
                onSuccess.onResponse();
            }
        }});
        JSONObject message = new JSONObject();
        message.put("type", "answeredVoIpNotification");
        message.put("version", BuildConfigHelper.SDK_VERSION_NAME);
        // Both keys must exist in data, or getString throws JSONException, which SneakyThrows
        // passes on unchecked. A blank callEventId is simply left out of the message.
        String callEventId = data.getString("callEventId");
        String callerParticipantId = data.getString("callerParticipantId");
        if (StringUtils.isNotBlank(callEventId)) {
            message.put("callEventId", callEventId);
        }
        // A non-blank caller id targets only the peers with that participantId. For example, with
        // peers p1 and p2 and caller p2, one sendMessage goes to the second entry; otherwise every
        // peer gets the message.
        if (StringUtils.isNotBlank(callerParticipantId)) {
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject user = onlineUsers.getJSONObject(i);
                if (user.getString("participantId").equals(callerParticipantId)) {
                    socket.emit("sendMessage", onlineUsers.get(i), message);
                }
            }
        }
        else {
            for (int i = 0; i < onlineUsers.length(); i++) {
                socket.emit("sendMessage", onlineUsers.get(i), message);
            }
        }
    }

    public final void agentOnline(Context baseActivity, LinkedHashMap agentInfo, CallbackListener onSuccess, CallbackListener onError, String sessionId) {
        onReady();
        this.agentInfo = agentInfo;
        Object[] data = { new JSONObject(this.agentInfo), sessionId };
        // All five handlers are removed first, so calling agentOnline again replaces its handlers
        // instead of adding duplicates.
        socket.off("agent_online_successful");
        socket.off("agent_online_error");
        socket.off("close_call_screen");
        socket.off("clients_in_queue");
        socket.off("check_connection");
        socket.on("agent_online_successful", data1 -> onSuccess.onResponse(data1));
        socket.on("agent_online_error", data1 -> onError.onResponse(data1));
        socket.on("close_call_screen", data1 -> {
            // Needs two arguments, an Integer and a JSONArray, which are passed with the context
            // to the incoming call handler.
            if (data1.length < 2) return;
            try {
                ASTIncomingCallHandler.getInstance().closeQueueCallScreen(baseActivity, (Integer) data1[0], (JSONArray) data1[1]);
            } catch (JSONException e) {
                LogService.error(TAG, "agentOnline close_call_screen json error: ", e);
            }
        });
        socket.on("clients_in_queue", data1 -> {
            LogService.debug(TAG, "clients_in_queue");
            try {
                if (data1.length < 2) return;
                final JSONArray array = (JSONArray)data1[1];
                // The first element of the second argument is the client key, and an empty key
                // means there is nothing to look up. The client info comes back through the ack
                // and is forwarded as a socket notification.
                if (StringUtils.isNullOrEmpty(array.getString(0))) return;
                socket.emit("get_client_info", array.getString(0), (Ack)args -> {
                    final JSONObject jsonObject = (JSONObject) args[0];
                    ASTIncomingCallHandler.getInstance().receivedSocketNotification(baseActivity, jsonObject);
                });
            }catch (Exception e){
                LogService.error(TAG, "clients_in_queue error: ", e);
            }
        });
        socket.on("check_connection", args -> {
            LogService.debug(TAG, "check_connection");
            // The second argument is the server's Ack, and it is answered with true.
            final Ack ack = (Ack)args[1];
            ack.call(true);
        });
        // Emitted only after every handler is in place. The payload is the agent info as JSON plus
        // the session id.
        socket.emit("agent_online", data);
    }

    public final void setAgentState(Context context, CallbackListener onSuccess, CallbackListener onError) {
        LogService.debug(TAG, "setAgentState fired!");
        onReady();
        // In the ack, a non-null first argument is an error and goes to onError as a string. A
        // null first argument means success, with the result string in the second argument.
        socket.emit("set_agent_state", "AVAILABLE", TokenStorage.getAuthToken(context), "MOBILE", CallPrefs.getSessionId(context), false, (Ack) args -> {
            final Object arg = args[0];
            if (arg != null) {
                onError.onResponse(arg.toString());
            }
            else {
                final String mobileOpenResult = (String)args[1];
                EventLogger.log("Set agent state result: ", mobileOpenResult, TAG);
                onSuccess.onResponse();
            }
        });
    }

    public final void login(LinkedHashMap agentInfo, CallbackListener onSuccess, CallbackListener onError) {
        LogService.debug(TAG, "login");
        onReady();
        this.agentInfo = agentInfo;
        // appointmentId must be an Integer in agentInfo, or the cast throws ClassCastException. It
        // is sent with the login and later used for join_room.
        Integer appointmentId = (Integer) agentInfo.get("appointmentId");
        Object[] data = { new JSONObject(this.agentInfo), appointmentId };
        // On success, both login handlers are removed, the peer list is rebuilt without this
        // client, the room is joined and onSuccess receives the peer count. Any exception there,
        // including a disconnected socket in setOnlineUsers, goes to onError instead.
        socket.on("login_successful", args -> {
            try {
                LogService.info(TAG, "login.login_successful");
                socket.off("login_successful");
                socket.off("login_error");
                Integer onlineUserCount = getInstance().setOnlineUsers((JSONArray) args[0]);
                socket.emit("join_room", appointmentId);
                onSuccess.onResponse(onlineUserCount);
            } 
            catch (Exception e) {
                LogService.error(TAG, "login catch error: ", e);
                onError.onResponse();
            }
        });
        socket.on("login_error", args -> {
            LogService.error(TAG, "login.login_error: "+ Arrays.toString(args));
            // A login error shuts down the whole connection through onClosed before onError runs,
            // so connect must be called again before any further call.
            onClosed();
            onError.onResponse();
        });
        socket.emit("login", data);
    }

    public final void getClientsInQueues(Integer room, CallbackListener onSuccess) {
        onReady();
        // The success handler passes the raw event arguments to onSuccess, and the error event
        // closes the whole connection through onClosed. The room goes out wrapped in a one-element
        // JSON array.
        socket.on("get_clients_in_queues", args -> { onSuccess.onResponse(args); });
        socket.on("get_clients_in_queues_error", args -> onClosed());
        JSONArray array = new JSONArray();
        array.put(room);
        socket.emit("get_clients_in_queues", array);
    }

    public final void emitCallReceivedTimeFromQueue(LinkedHashMap agentInfo, String callEventType, Long receivedCallTime, String callUniqueId, String mainCampaignId, Integer campaignId, String clientKey, CallbackListener onSuccess) {
        LogService.info(TAG, "emitCallReceivedTimeFromQueue");
        onReady();
        try {
            // agent_received_call goes out only after the server answers client_time_sync, so it
            // carries the freshly computed offset; onSuccess follows it.
            socket.once("server_time_sync", args -> {
                JSONObject jsonObject = (JSONObject) args[0];
                try {
                    Date t2 = new Date();
                    Date t1 = new Date();
                    // Offset between local clock and server time, used to correct call timestamps
                    timeOffset = (t2.getTime() - jsonObject.getLong("t1")) - ((t1.getTime() - jsonObject.getLong("t0")) / 2);
                    LogService.info(TAG, "server_time_sync: "+ timeOffset);
                    // The sent time is the local receive time minus the offset; for example,
                    // 1,000,000 with an offset of 250 gives 999,750. userId is sent as a string. A
                    // JSONException while reading the reply skips both this emit and onSuccess.
                    socket.emit("agent_received_call", String.valueOf(agentInfo.get("userId")), callEventType, "MOBILE", (receivedCallTime - timeOffset), callUniqueId, mainCampaignId, campaignId, clientKey);
                    onSuccess.onResponse();
                } 
                catch (JSONException e) {
                    LogService.error(TAG, "receivedCallTimeFromQueue server_time_sync error: ", e);
                }
            });
            // t0 is the local send time in milliseconds. The server_time_sync reply must carry t0
            // and t1, both of which the offset formula reads.
            JSONObject data = new JSONObject().put("t0", new Date().getTime());
            socket.emit("client_time_sync", data);
        } 
        catch (JSONException e) {
            LogService.error(TAG, "receivedCallTimeFromQueue client_time_sync error: ", e);
        }
    }

    public final void rejectCallFromQueue(Integer userId, String callEventType, Date receivedCallTime, String callUniqueId, String mainCampaignId, String campaignId, String clientKey, CallbackListener onSuccess) {
        LogService.info(TAG, "rejectCallFromQueue");
        onReady();
        socket.once("agent_reject_received", args -> onSuccess.onResponse());
        // Uses the offset from the last time sync, or 0 if none has happened. onSuccess waits for
        // a single agent_reject_received event.
        socket.emit("agent_reject_call", userId, callEventType, "MOBILE", (receivedCallTime.getTime() - timeOffset), callUniqueId, mainCampaignId, campaignId, clientKey);
    }

    public final void checkQueues(String mainCampaignId, CallbackListener onSuccess) {
        LogService.info(TAG, "trigger");
        onReady();
        // The raw event arguments are handed to onSuccess unchanged.
        socket.on("queues_checked", args -> onSuccess.onResponse(args));
        socket.emit("check_queues", mainCampaignId);
    }

    @SneakyThrows
    public final void rejectCallWithCallback(JSONObject data, CallbackListener onSuccess) {
        LogService.warning(TAG, "rejectCallWithCallback");
        onReady();
        // Follows the same listen-then-send pattern as answerCallWithCallback, ending on
        // receivedRejectedVoIpNotification or on a read error, both of which call onSuccess. This
        // message carries no version field.
        socket.on("messageReceived", new Emitter.Listener() { @Override public void call(Object... args) {
            LogService.info(TAG, "messageReceived: "+ Arrays.toString(args));
            JSONObject receivedMessage = (JSONObject) args[1];
            try {
                if (receivedMessage.getString("type").equals("receivedRejectedVoIpNotification")) {
                    LogService.info(TAG, "message type: receivedRejectedVoIpNotification");
                    socket.off("messageReceived", this);
                    onSuccess.onResponse();
                }
            }
            catch (Exception e) {
                LogService.error(TAG, "receivedRejectedVoIpNotification error: ", e);
                socket.off("messageReceived", this);
                onSuccess.onResponse();
            }
        }});
        JSONObject message = new JSONObject();
        message.put("type", "rejectedVoIpNotification");
        String callEventId = data.getString("callEventId");
        String callerParticipantId = data.getString("callerParticipantId");
        if (StringUtils.isNotBlank(callEventId)) {
            message.put("callEventId", callEventId);
        }
        // Uses the same targeting rule as the answer path, and data must hold both keys.
        if (StringUtils.isNotBlank(callerParticipantId)) {
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject user = onlineUsers.getJSONObject(i);
                if (user.getString("participantId").equals(callerParticipantId)) {
                    socket.emit("sendMessage", onlineUsers.get(i), message);
                }
            }
        }
        else {
            for (int i = 0; i < onlineUsers.length(); i++) {
                socket.emit("sendMessage", onlineUsers.get(i), message);
            }
        }
    }

    public final void onInactivate(CallbackListener onSuccess) {
        LogService.info(TAG, "onInactivate");
        onReady();
        // off before on replaces any earlier inactivate_user handler, so repeated calls leave
        // exactly one.
        socket.off("inactivate_user");
        socket.on("inactivate_user", args -> {
            if (args == null || args.length <= 0) {
                return;
            }
            JSONObject inactivateUser = (JSONObject) args[0];
            LogService.info(TAG, "onInactivate.inactivate_user inactivateUser: "+ inactivateUser.toString());
            // Only the first peer with a matching jalromexSocketId is removed, and an entry that
            // cannot be read is logged and skipped. With three peers and one match, onSuccess gets
            // 2; with no match, it gets the unchanged count.
            for (int i = 0; i < onlineUsers.length(); i++) {
                try {
                    JSONObject onlineUser = onlineUsers.getJSONObject(i);
                     if (inactivateUser.getString("jalromexSocketId").equals(onlineUser.getString("jalromexSocketId"))) {
                         onlineUsers.remove(i);
                         break;
                    }
                }
                catch (JSONException e) {
                    LogService.error(TAG, "onInactivate.inactivate_user error: ", e);
                }
            }
            onSuccess.onResponse(onlineUsers.length());
        });
    }

    public final void onOffline(CallbackListener onSuccess) {
        LogService.info(TAG, "onOffline");
        onReady();
        socket.off("offline");
        // Replaces any earlier offline handler and applies the same first-match removal and count
        // reporting as inactivate_user.
        socket.on("offline", args -> {
            JSONObject offlineUser = (JSONObject) args[0];
            LogService.info(TAG, "onOffline.offline offlineUser: "+ offlineUser.toString());
            for (int i = 0; i < onlineUsers.length(); i++) {
                try {
                    JSONObject onlineUser = onlineUsers.getJSONObject(i);
                    if (offlineUser.getString("jalromexSocketId").equals(onlineUser.getString("jalromexSocketId"))) {
                        onlineUsers.remove(i);
                        break;
                    }
                } catch (Exception e) {
                    LogService.error(TAG, "onOffline.offline error: ", e);
                }
            }
            onSuccess.onResponse(onlineUsers.length());
        });
    }

    @SneakyThrows
    public final void sendVersionNotSupported(JSONObject data, CallbackListener onSuccess) {
        LogService.info(TAG, "sendVersionNotSupportedSignal");
        onReady();
        // Follows the same listen-then-send pattern, ending on receivedVersionNotSupported or on a
        // read error. The message includes this SDK's version.
        socket.on("messageReceived", new Emitter.Listener() { @Override public void call(Object... args) {
            JSONObject receivedMessage = (JSONObject) args[1];
            try {
                if (receivedMessage.getString("type").equals("receivedVersionNotSupported")) {
                    LogService.info(TAG, "message type: receivedVersionNotSupported");
                    socket.off("messageReceived", this);
                    onSuccess.onResponse();
                }
            }
            catch (Exception e) {
                LogService.error(TAG, "receivedVersionNotSupported error: ", e);
                socket.off("messageReceived", this);
                onSuccess.onResponse();
            }
        }});
        JSONObject message = new JSONObject();
        message.put("type", "versionNotSupported");
        message.put("version", BuildConfigHelper.SDK_VERSION_NAME);
        String callEventId = data.getString("callEventId");
        String callerParticipantId = data.getString("callerParticipantId");
        if (StringUtils.isNotBlank(callEventId)) {
            message.put("callEventId", callEventId);
        }
        if (StringUtils.isNotBlank(callerParticipantId)) {
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject user = onlineUsers.getJSONObject(i);
                if (user.getString("participantId").equals(callerParticipantId)) {
                    socket.emit("sendMessage", onlineUsers.get(i), message);
                }
            }
        }
        else {
            for (int i = 0; i < onlineUsers.length(); i++) {
                socket.emit("sendMessage", onlineUsers.get(i), message);
            }
        }
    }

    @SneakyThrows
    public final void receivedCall(JSONObject data) {
        LogService.info(TAG, "receivedCall");
        // Broadcasts to every online peer, with no reply listener and no caller targeting; nothing
        // waits for an answer.
        onReady();
        JSONObject message = new JSONObject();
        message.put("type", "receivedVoIpNotification");
        message.put("version", BuildConfigHelper.SDK_VERSION_NAME);
        String callEventId = data.getString("callEventId");
        if (StringUtils.isNotBlank(callEventId)) {
            message.put("callEventId", callEventId);
        }
        for (int i = 0; i < onlineUsers.length(); i++) {
            socket.emit("sendMessage", onlineUsers.get(i), message);
        }
    }

    public final void onDiallingEnd(CallbackListener onSuccess) {
        LogService.info(TAG, "onDiallingEnd");
        onReady();
        // Nothing is sent here. The listener waits for either diallingEnd or cancelDialling, and
        // both, like a read failure, remove it and call onSuccess.
        socket.on("messageReceived", new Emitter.Listener() { @Override public void call(Object... args) {
            try {
                String messageType = ((JSONObject) args[1]).getString("type");
                if ("diallingEnd".equals(messageType)) {
                    LogService.info(TAG, "message type: diallingEnd");
                    socket.off("messageReceived", this);
                    onSuccess.onResponse();
                }
                else if ("cancelDialling".equals(messageType)) {
                    LogService.info(TAG, "message type: cancelDialling");
                    socket.off("messageReceived", this);
                    onSuccess.onResponse();
                }
            }
            catch (Exception e) {
                LogService.error(TAG, "onDiallingEnd error: ", e);
                socket.off("messageReceived", this);
                onSuccess.onResponse();
            }
        }});
    }

    public final void onClosed() {
        // The peer list is cleared even when there is no socket.
        onlineUsers = new JSONArray();
        if (socket == null) {
            return;
        }
        LogService.info(TAG, "disconnect");
        LogService.info(TAG, "removeHandlers");
        try {
            // Every listener is removed first, so the handlers set by connect and the other
            // methods do not run during this shutdown.
            socket.off();
        }
        catch (Exception e) {
            LogService.error(TAG, "socket off error: ", e);
        }
        connected = false;
        // offline is emitted while the socket is still open. Setting socket to null then makes
        // later onReady calls throw until connect runs again.
        socket.emit("offline");
        socket.disconnect();
        socket = null;
    }
}
