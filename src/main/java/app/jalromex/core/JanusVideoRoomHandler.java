/*
 * Runs one participant's side of a video room on a Janus gateway. The constructor resolves the
 * server URL, stores it in the connection options and opens a gateway session whose init callbacks
 * get this handler. The create, join, exists, destroy and configure methods each build a JSON
 * request and send it through pluginHandle, so pluginHandle must be assigned before any of them is
 * called. Subscriber handles for remote feeds are kept in pluginHandles under handlesLock, and ICE
 * candidates are routed either to the main handle or to one of those.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public final class JanusVideoRoomHandler {
   private static final String TAG = "ASTJanusVideoRoomHandler";

   public final JanusCordovaCommunicator communicator;

   public final String socketId;
   public final String username;
   public final Long roomId;
   public final Long participantId;
   public final String callEventId;

   /**
    * Read by the remote-feed subscribers when they join, so it must be set before a subscriber's
    * join request is built.
    */
   public BigInteger privateId;
   public final ArrayList<String> pendingCandidates;
   public BigInteger pendingRoomId;
   public JanusPluginHandle pluginHandle;
   public Boolean roomCreated = false;
   public JanusGateway janusSession;

   /**
    * Maps a plugin handle id to its subscriber handle; entries are added and removed by the
    * remote-feed callbacks while holding handlesLock.
    */
   public final ConcurrentHashMap pluginHandles = new ConcurrentHashMap<>();
   public final Object handlesLock = new Object();

   public JanusVideoRoomHandler(ConnectionOptions options,
                                String socketId,
                                String jwtToken,
                                String callEventId,
                                String username,
                                JanusCordovaCommunicator communicator) throws Exception {
      LogService.debug(TAG, "constructor");

      pendingCandidates = new ArrayList<>();
      this.socketId = socketId;
      this.callEventId = callEventId;
      this.username = username;
      this.roomId = options.appointmentId;
      this.participantId = options.participantId;

      this.communicator = communicator;
      // Creates the shared URL resolver on first use; two threads reaching this check at once
      // could each build one.
      if (JanusUrlResolver.instance == null) {
         JanusUrlResolver.instance = new JanusUrlResolver();
      }
      // The resolved URL is written back into options before the gateway is built, so the gateway
      // connects to the resolved server, not the raw name.
      options.server = JanusUrlResolver.instance.resolveServerUrl(options.serverName, jwtToken);
      this.janusSession = new JanusGateway(
              options,
              new JanusVideoRoomInitCallbacks(JanusVideoRoomHandler.this)
      );
   }

   /**
    * The room number is the appointment id and the display is the participant id; the result is
    * handled by JanusVideoRoomCreateCallback.
    */
   public void createVideoRoom() {
      LogService.debug(TAG, "createVideoRoom");

      JanusVideoRoomCreateCallback callback = new JanusVideoRoomCreateCallback(this);
      JSONObject body = new JSONObject();
      try {
         body.put("request", "create");
         body.put("room", roomId);
         body.put("display", participantId);
         body.put("videoorient_ext", false);
         this.pluginHandle.sendMessage(body, null, callback);
      } catch (JSONException e) {
         LogService.error(TAG, "joinVideoRoom exception in creating message: ", e);
      }
   }

   public void joinVideoRoom() {
      LogService.debug(TAG, "joinVideoRoom");

      JoinRoomCallback callback = new JoinRoomCallback(this);
      JSONObject body = new JSONObject();
      JSONObject displayData = new JSONObject();
      try {
         displayData.put("socket", socketId);
         displayData.put("username", username);
         displayData.put("participantId", participantId);
         displayData.put("callEventId", callEventId);
         // The display data is sent as a JSON string
         body.put("request", "join");
         body.put("room", roomId);
         body.put("ptype", "publisher");
         // display is sent as a string holding JSON, for example {"socket":…,"username":…}, so
         // subscribers read it back as text to parse.
         body.put("display", displayData.toString());
         this.pluginHandle.sendMessage(body, null, callback);
      } catch (JSONException e) {
         LogService.error(TAG, "joinVideoRoom exception in creating message: ", e);
      }
   }

   /**
    * Blocks the calling thread until the callback completes the future. If the request body cannot
    * be built, the future is completed with false right away, so this returns false instead of
    * waiting.
    */
   public boolean videoRoomExists(Long janusRoomId) throws InterruptedException, ExecutionException {
      LogService.debug(TAG, "videoRoomExists");

      CompletableFuture future = new CompletableFuture<>();
      VideoRoomExistsCallback callback = new VideoRoomExistsCallback(future);

      JSONObject body = new JSONObject();
      try {
         body.put("request", "exists");
         body.put("room", janusRoomId);
         this.pluginHandle.sendMessage(body, null, callback);
      } catch (JSONException e) {
         LogService.error(TAG, "videoRoomExists exception in creating message: ", e);
         future.complete(false);
      }

      return (Boolean) future.get();
   }

   public void destroyVideoRoom(Long janusRoomId) {
      LogService.debug(TAG, "destroyVideoRoom");
      try {
         JSONObject body = new JSONObject();
         body.put("request", JanusResponseType.destroy);
         body.put("room", janusRoomId);
         // No callback is passed, so any reply to the destroy request is not observed.
         this.pluginHandle.sendMessage(body, null, null);
      } catch (JSONException e) {
         LogService.error(TAG, "joinVideoRoom exception in creating message: ", e);
      }
   }

   public void configure(Boolean audio, Boolean video, JSONObject jsep) {
      LogService.debug(TAG, "configure");
      try {
         JSONObject body = new JSONObject();
         body.put("request", "configure");
         body.put("audio", audio);
         body.put("video", video);
         // jsep may be null for a plain audio and video toggle. Every exception, including one
         // from a null pluginHandle, is only logged.
         pluginHandle.sendMessage(body, jsep, null);
      } catch (Exception e) {
         LogService.error(TAG, "configure exception: ", e);
      }
   }

   public void sendTrickleCandidate(IceCandidate candidate, BigInteger handleId) {
      LogService.debug(TAG, "sendTrickleCandidate");

      // A null handleId means the candidate belongs to the publisher handle.
      if (handleId == null) {
         this.pluginHandle.sendTrickleCandidate(candidate);
         return;
      }

      synchronized (handlesLock) {
         JanusPluginHandle handle = (JanusPluginHandle) pluginHandles.get(handleId);
         // A candidate for a handle already removed or never registered is dropped without any
         // error.
         if (handle == null) {
            return;
         }
         handle.sendTrickleCandidate(candidate);
      }
   }

}
