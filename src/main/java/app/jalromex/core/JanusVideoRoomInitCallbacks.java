/*
 * Receives the Janus library's initialization lifecycle and relays it to the video room handler
 * and to the JavaScript side. An error or a destroy is sent to JS as a JSON event through the
 * handler's Cordova communicator, and send failures are only logged. Destroy first clears the
 * handler's session state. Success attaches the video room plugin to the handler's session.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONObject;

public final class JanusVideoRoomInitCallbacks implements JanusCallbacks {
   public final JanusVideoRoomHandler communicator;
   
   public JanusVideoRoomInitCallbacks(JanusVideoRoomHandler communicator) {
      this.communicator = communicator;
   }
   
   @Override
   public final void onCallbackError(String error) {
      LogHelper.logError("onCallbackError: ", error, "JanusInitializationCallbacks");
      JanusCordovaCommunicator cordovaCommunicator = this.communicator.communicator;
      LogService.debug("ASTJanusCordovaCommunicator", "onJanusLibInitializationFailed");
      try {
         // Event shape: type onJanusLibInitializationFailed plus the error text.
         JSONObject event = new JSONObject();
         event.put("type", "onJanusLibInitializationFailed");
         event.put("error", error);
         cordovaCommunicator.sendToJs(event);
      } catch (Exception e) {
         LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
      }
   }
   
   @Override
   public final void onDestroy() {
      LogService.debug("JanusInitializationCallbacks", "onDestroy");
      JanusVideoRoomHandler handler = this.communicator;
      // Clears the session, pending room, private id and plugin handle so nothing stale is used
      // after destroy; an onSuccess after this would dereference a null session.
      handler.janusSession = null;
      handler.pendingRoomId = null;
      handler.privateId = null;
      handler.pluginHandle = null;
      JanusCordovaCommunicator cordovaCommunicator = handler.communicator;
      LogService.debug("ASTJanusCordovaCommunicator", "onJanusLibInitializationDestroyed");
      try {
         JSONObject event = new JSONObject();
         event.put("type", "onJanusLibInitializationDestroyed");
         cordovaCommunicator.sendToJs(event);
      } catch (Exception e) {
         LogService.error("ASTJanusCordovaCommunicator", e.getMessage(), e);
      }
   }
   
   @Override
   public final void onSuccess() {
      LogService.debug("JanusInitializationCallbacks", "onSuccess");
      JanusVideoRoomHandler handler = this.communicator;
      // Requires janusSession to be set on the handler before initialization reports success.
      handler.janusSession.attachPlugin(new JanusVideoRoomCallbacks(handler));
   }
}
