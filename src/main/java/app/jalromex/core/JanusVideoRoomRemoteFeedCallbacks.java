/*
 * Callbacks for one subscriber handle that receives a single remote feed of the room. When the
 * handle is attached it is registered in the room's shared handle map and a subscriber join for
 * the feed is sent using the room's private id. Plugin messages then record the remote feed id and
 * its parsed display, and any JSEP offer is forwarded to the JavaScript side with the session and
 * handle ids. Two of the callbacks remove the handle from the map again; they assume the
 * handle-attached callback ran first, since they read its id.
 */
package app.jalromex.core;

import android.text.TextUtils;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin callbacks for a subscriber handle that receives a single remote feed of the video room.
 */
public final class JanusVideoRoomRemoteFeedCallbacks implements CallEventHandler {

   private static final String TAG = "JanusRemoteFeedPluginCallbacks";

   public final JanusVideoRoomHandler room;
   public final BigInteger feedId;
   public final JSONObject displayInfo;
   public JanusPluginHandle pluginHandle;
   /**
    * Remote feed id taken from the "attached" message; it stays null until that message arrives
    * and is then sent along with the offer.
    */
   public BigInteger rfid;
   public JSONObject display;

   public JanusVideoRoomRemoteFeedCallbacks(JanusVideoRoomHandler room, BigInteger feedId, JSONObject displayInfo) {
      LogService.debug(TAG, "constructor");
      this.room = room;
      this.feedId = feedId;
      this.displayInfo = displayInfo;
   }

   @Override
   public void onReplaceSocket() {
      LogService.debug(TAG, "onCleanup");

      synchronized (room.handlesLock) {
         // pluginHandle must already be set by onEvent, or reading its handleId throws.
         room.pluginHandles.remove(pluginHandle.handleId);
      }
   }

   @Override
   public void onEvent(JanusPluginHandle pluginHandle) {
      LogService.debug(TAG, "success");
      this.pluginHandle = pluginHandle;
      synchronized (room.handlesLock) {
         // Registering the handle before joining lets trickle candidates for it be routed as soon
         // as they arrive.
         room.pluginHandles.put(this.pluginHandle.handleId, this.pluginHandle);
      }

      // Join the room as a subscriber of this feed
      JSONObject body = new JSONObject();
      try {
         body.put("request", "join");
         body.put("room", room.roomId);
         body.put("ptype", "subscriber");
         body.put("feed", feedId);
         LogService.info(TAG, "private_id: " + room.privateId);
         // The room's private id links this subscription to the publisher session; if it is still
         // null the request carries no private_id value.
         body.put("private_id", room.privateId);
         this.pluginHandle.sendMessage(body, null, null);
      } catch (JSONException e) {
         LogService.error(TAG, "JanusRemoteFeedPluginCallbacks exception in creating message: ", e);
      }

   }

   @Override
   public void onMessage(String err) {
      LogHelper.logError("onCallbackError: ", err, TAG);
   }

   /**
    * Callback fired when we receive a new message from the plugin.
    */
   @Override
   public void onTakeOffHold(JSONObject msg, JSONObject jsep) {
      LogService.debug(TAG, "onMessage: " + msg.toString());
      String event = msg.optString("videoroom");
      String error = msg.optString("error");

      if (!TextUtils.isEmpty(error)) { // Error received
         // optInt gives 0 when error_code is missing, so only an explicit 426 while the room has a
         // gateway session reports a missing room.
         int error_code = msg.optInt("error_code");
         if (Integer.valueOf(error_code).equals(426) && room.janusSession != null) {
            room.communicator.onNoSuchRoomError();
         }
      } else if (!TextUtils.isEmpty(event)) {
         if (event.equals("attached")) {
            rfid = BigInteger.valueOf(msg.optLong("id"));
            display = msg.optJSONObject("display");
            try {
               // Replaces the object read on the line above. The display arrives as a JSON string,
               // for example "{\"username\":\"a\"}" becomes an object with username a; if parsing
               // fails, the value from optJSONObject is kept.
               display = msg.has("display") && !msg.isNull("display") ? new JSONObject(msg.getString("display")) : null;
            } catch (JSONException e) {
               LogService.error(TAG, "attached: publisher.getString(display) exception: ", e);
            }
         } else if (event.equals("event")) {
            LogService.debug(TAG, "SfuVideoRoom: newRemoteFeed onmessage event: " + msg);
         }
      }

      // Runs whether or not an error or event was seen above, so an offer is forwarded even with
      // an error in the same message.
      if (jsep != null) {
         JanusCordovaCommunicator communicator = room.communicator;
         BigInteger sessionId = room.janusSession.sessionId;
         BigInteger handleId = pluginHandle.handleId;
         LogService.debug("ASTJanusCordovaCommunicator", "subscribeFromVideoRoom");
         try {
            JSONObject message = new JSONObject();
            message.put("type", "subscribeFromVideoRoom");
            message.put("display", displayInfo);
            message.put("sessionId", sessionId);
            message.put("pluginHandleId", handleId);
            message.put("jsep", jsep);
            message.put("rfid", rfid);
            message.put("rfDisplay", display);
            communicator.sendToJs(message);
         } catch (Exception e) {
            LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
         }
      }
   }

   @Override
   public void onStart() {
      LogService.debug(TAG, "onDetached");
      synchronized (room.handlesLock) {
         // Same removal as onReplaceSocket; removing an id already gone does nothing.
         room.pluginHandles.remove(pluginHandle.handleId);
      }
   }

   @Override
   public void onReconnect() {
      LogService.debug(TAG, "slowLink");
   }

   @Override
   public void onHangUp() {
      LogService.debug(TAG, "mediaState");
   }

   @Override
   public void onKick() {
      LogService.debug(TAG, "webRtcState");

   }
}
