package app.jalromex.core;

import android.app.Application;
import android.content.Context;

import io.jalromex.util.log.LogService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signalling session of the native flows, one instance. It connects through SocketMessenger
 * with the user and its token, keeps the current user, the participants and the clock offsets
 * reported by the server's time sync, and hands every socket event on to its listeners through
 * SignallingManager.
 */
public final class SessionManager {
    private static final String TAG = "SessionManager";
    /** How often a held destroy lock is asked for again before its answer is taken as final. */
    private static final int DESTROY_LOCK_ATTEMPTS = 5;

    public static SessionManager instance;

    public Context context;
    /** The own signalling user; its socket fields are filled by SocketMessenger on connect. */
    public SignallingUser currentUser;
    /** The other users in the room, unique by jalromexSocketId. */
    public final List<SignallingUser> participants = new CopyOnWriteArrayList<>();
    /** Clock differences (local minus server, in ms) from server_time_sync since the last connect. */
    public final List<Long> userIds = new CopyOnWriteArrayList<>();
    public CallStateListener callEventHandler = new PlaceholderSessionHandler();
    public CallEventListener connectionListener = new NoOpCallbacks();
    public JsonSignalHandler messageHandler = new PlaceholderRenderListener();
    /** Set while another screen holds the camera and the call's local video is paused. */
    public boolean videoPaused;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Connects as the given user to the room, with the token of the current use module. Socket
     * events reach this session's listeners through a SignallingManager. A socket still open from
     * an earlier screen is closed first.
     */
    public void connect(Application application, SignallingUser user, String url, Long appointmentId) {
        LogService.debug(TAG, "connect");
        context = application;
        currentUser = user;
        participants.clear();
        SocketMessenger messenger = SocketMessenger.getInstance();
        messenger.closeSocket();
        messenger.eventHandler = new SignallingManager(this);
        String token = TokenStorage.getAuthToken(application, SessionConfig.useModule);
        messenger.connect(user, url, token, SessionConfig.eventHandlerToken, appointmentId);
    }

    /**
     * Closes the socket and forgets the room's participants and clock samples; the user and the
     * listeners stay for a later connect.
     */
    public void disconnect() {
        LogService.debug(TAG, "disconnect");
        SocketMessenger.getInstance().closeSocket();
        participants.clear();
        userIds.clear();
    }

    /**
     * Disconnects and drops the user and the listeners.
     */
    public void clear() {
        disconnect();
        currentUser = null;
        videoPaused = false;
        callEventHandler = new PlaceholderSessionHandler();
        connectionListener = new NoOpCallbacks();
        messageHandler = new PlaceholderRenderListener();
    }

    /**
     * Logs in to the room. The users the server lists as already online become participants.
     */
    public CompletableFuture<Void> online() {
        MainThreadSafeFuture<Void> result = new MainThreadSafeFuture<>();
        CompletableFuture<JSONArray> login = SocketMessenger.getInstance().online(currentUser);
        login.whenComplete((users, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
                return;
            }
            JSONArray onlineUsers = users;
            for (int i = 0; i < onlineUsers.length(); i++) {
                JSONObject json = onlineUsers.optJSONObject(i);
                if (json == null) continue;
                SignallingUser user = new SignallingUser(new SignallingUserParser().parse(json));
                if (user.jalromexSocketId == null || user.jalromexSocketId.equals(currentUser.jalromexSocketId)) continue;
                if (participants.stream().noneMatch(p -> user.jalromexSocketId.equals(p.jalromexSocketId))) {
                    participants.add(user);
                }
            }
            result.complete(null);
        });
        return result;
    }

    /**
     * Asks whether this user is already in the room under another connection; completes with
     * that user, or with null when there is none.
     */
    public CompletableFuture<SignallingUser> checkUserInRoom() {
        String token = TokenStorage.getAuthToken(context, SessionConfig.useModule);
        return SocketMessenger.getInstance().checkUserInRoom(currentUser, token);
    }

    /**
     * Asks whether the room's video room is being destroyed. A held lock is asked for again once a
     * second; after the last attempt its answer stands.
     */
    public CompletableFuture<Boolean> checkDestroyLock(int attempt) {
        MainThreadSafeFuture<Boolean> result = new MainThreadSafeFuture<>();
        CompletableFuture<Boolean> lock = SocketMessenger.getInstance().hasAnyJanusDestroyLock(currentUser.room);
        lock.whenComplete((locked, error) -> {
            if (error != null) {
                result.completeExceptionally(error);
            } else if (Boolean.TRUE.equals(locked) && attempt + 1 < DESTROY_LOCK_ATTEMPTS) {
                scheduler.schedule(() -> checkDestroyLock(attempt + 1).whenComplete((again, retryError) -> {
                    if (retryError != null) result.completeExceptionally(retryError);
                    else result.complete(again);
                }), 1, TimeUnit.SECONDS);
            } else {
                result.complete(locked);
            }
        });
        return result;
    }

    /**
     * Tells the server that the publisher session is ready, with what it publishes.
     */
    public CompletableFuture<Void> sendPublisherSessionMedia(JSONObject session, boolean audio, boolean video) {
        try {
            session.put("audio", audio);
            session.put("video", video);
        } catch (JSONException e) {
            return CompletableFuture.failedFuture(e);
        }
        return SocketMessenger.getInstance().sendPublisherSessionReady(session);
    }

    /**
     * Answers a remote action to its requester: whether it was carried out, its parameters and the
     * error when it was not.
     */
    public void sendRemoteActionResult(RemoteActionRequest request, boolean successful, HashMap<String, Object> params, String error) {
        sendActionResult(request.requester, request.actionType, successful, params, error);
    }

    /**
     * Tells the requester of a flashlight action that the camera can't carry it out.
     */
    public void recordCameraError(SignallingUser requester, String error) {
        sendActionResult(requester, RemoteActionTypes.CAMERA_FLASH_ON, false, null, error);
    }

    /**
     * Tells the requester of the location that it could not be read.
     */
    public static void onLocationError(SignallingUser requester, Integer code, String message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("code", code);
        getInstance().sendActionResult(requester, RemoteActionTypes.LOCATION, false, params, message);
    }

    private void sendActionResult(SignallingUser requester, int actionType, boolean successful, Map<String, Object> params, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("type", RemoteActionTypes.typeToName(actionType));
            result.put("successful", successful);
            if (params != null) result.put("params", new JSONObject(params));
            result.put("error", error);
            SocketMessenger.getInstance().sendRemoteActionResponse(requester, result);
        } catch (Exception e) {
            LogService.error(TAG, "sendRemoteActionResult", e);
        }
    }

    public void setVideoPaused(boolean paused) {
        videoPaused = paused;
    }

    /**
     * Drops the participant whose socket the given key names.
     */
    public void removeSession(String key) {
        participants.removeIf(p -> key.equals(p.jalromexSocketId));
    }

    /**
     * Now on the server's clock: the local time less the mean of the clock differences measured
     * since the last connect, or the local time before any was measured.
     */
    public Date getCurrentDate() {
        long now = System.currentTimeMillis();
        long offset = (long) userIds.stream().mapToLong(Long::longValue).average().orElse(0);
        return new Date(now - offset);
    }
}
