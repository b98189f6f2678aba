/*
 * Bridges a Cordova plugin and a JanusVideoRoomHandler. handleJanusActions reads an action name
 * and a parameter object sent from JavaScript and calls the matching handler or gateway method.
 * The on* methods turn handler events into {type, ...} JSON results sent back to JavaScript.
 * createJanusGateway has to come first, because it creates janusHandler, which every other action
 * dereferences, and it stores the CallbackContext that sendToJs uses for all later events. Errors
 * inside an action are logged and, for most actions, answered with an empty error on the context
 * of that call.
 */
package app.jalromex.core;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import io.jalromex.util.log.LogService;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public final class JanusCordovaCommunicator
{
  public static JanusCordovaCommunicator instance;

  public CallbackContext callbackContext;
  public JanusVideoRoomHandler janusHandler;

  /**
   * args[0] is the action name and args[1] its parameter object. A missing name becomes "" and
   * lands in the invalid-action branch. A missing object is null, so actions that read it throw
   * and reach the outer catch.
   */
  public final void handleJanusActions(JSONArray args, CallbackContext callbackContext)
  {
    try
    {
      String action = args.optString(0);
      LogService.debug("ASTJanusCordovaCommunicator", "handleJanusActions action: " + action);
      JSONObject args0 = args.optJSONObject(1);

      if (action.equals("createJanusGateway"))
      {
        // Kept for the session: later calls pass their own contexts, but those are used only to
        // report errors.
        this.callbackContext = callbackContext;
        ConnectionOptions options = ConnectionOptions.fromJson(args0);
        // getString throws JSONException for any missing key, which the outer catch reports as an
        // error.
        String callEventId = args0.getString("callEventId");
        String hostName = args0.getString("hostName");
        String socketId = args0.getString("socketId");
        String userName = args0.getString("userName");
        this.janusHandler = new JanusVideoRoomHandler(options, socketId, hostName, callEventId, userName, this);
        onInitializedJanusGatewayInstance();
      }
      else if (action.equals("connect"))
      {
        LogService.debug("ASTJanusVideoRoomHandler", "connect");
        JanusGateway gateway = janusHandler.janusSession;
        LogService.info("JanusGateway", "Try to connect to Janus server");
        gateway.closed = false;
        gateway.transport.connect();
      }
      else if (action.equals("createOrJoinRoom"))
      {
        LogService.debug("ASTJanusVideoRoomHandler", "createOrJoinRoom");
        // Failures here are logged and reported to the JS side as an error.
        try
        {
          // join the room if it already exists, otherwise create it
          if (janusHandler.videoRoomExists(janusHandler.roomId))
          {
            janusHandler.joinVideoRoom();
          }
          else
          {
            janusHandler.createVideoRoom();
          }
        }
        catch (Exception e)
        {
          LogService.error("ASTJanusVideoRoomHandler", "createOrJoinRoom exception: ", e);
          callbackContext.error("");
        }
      }
      else if (action.equals("joinVideoRoom"))
      {
        janusHandler.joinVideoRoom();
      }
      else if (action.equals("configure"))
      {
        // getBoolean throws when a key is missing, so both flags and jsep are required.
        Boolean audioReceived = args0.getBoolean("audio");
        Boolean videoReceived = args0.getBoolean("video");
        JSONObject jsep = args0.getJSONObject("jsep");
        janusHandler.configure(audioReceived, videoReceived, jsep);
      }
      else if (action.equals("sendTrickleCandidate"))
      {
        Boolean completed = args0.optBoolean("completed");
        // remoteHandleId may arrive as text or as a number and is parsed into a BigInteger. A
        // missing key or JSON null gives null, and text that is not an integer throws
        // NumberFormatException into the outer catch.
        BigInteger remoteHandleId = args0.isNull("remoteHandleId") ? null : new BigInteger(args0.optString("remoteHandleId"));
        // optBoolean yields false when completed is absent, so a candidate is expected unless the
        // flag is set.
        if (completed)
        {
          janusHandler.sendTrickleCandidate(null, remoteHandleId);
        }
        else
        {
          JSONObject candidateObject = args0.optJSONObject("candidate");
          assert candidateObject != null;
          // Missing fields default to "" for sdpMid and candidate, and to 0 for sdpMLineIndex.
          IceCandidate candidate = new IceCandidate(
            candidateObject.optString("sdpMid"),
            candidateObject.optInt("sdpMLineIndex"),
            candidateObject.optString("candidate")
          );
          janusHandler.sendTrickleCandidate(candidate, remoteHandleId);
        }
      }
      else if (action.equals("leaveVideoRoom"))
      {
        LogService.debug("ASTJanusVideoRoomHandler", "leaveVideoRoom");
        try
        {
          JSONObject message = new JSONObject();
          message.put("request", "leave");
          // The leave request goes through the handle with no jsep and no callback, so no reply is
          // forwarded to JavaScript.
          janusHandler.pluginHandle.sendMessage(message, null, null);
        }
        catch (JSONException e)
        {
          // A failure here is only logged; JavaScript gets no error for this action.
          LogService.error("ASTJanusVideoRoomHandler", "joinVideoRoom exception in creating message: ", e);
        }
      }
      else if (action.equals("destroyVideoRoom"))
      {
        // optLong gives 0 when roomId is absent.
        Long roomId = args0.optLong("roomId");

        janusHandler.destroyVideoRoom(roomId);
      }
      else if (action.equals("destroySession"))
      {
        // Each flag is null when absent; a value that is not a Boolean throws ClassCastException
        // into the outer catch.
        Boolean unload = (Boolean) args0.opt("unload");
        Boolean notifyDestroyed = (Boolean) args0.opt("notifyDestroyed");
        Boolean destroySessionOnServerSide = (Boolean) args0.opt("destroySessionOnServerSide");
        Boolean cleanupHandles = (Boolean) args0.opt("cleanupHandles");
        LogService.debug("ASTJanusVideoRoomHandler", "destroy");
        janusHandler.janusSession.destroy(unload, notifyDestroyed, destroySessionOnServerSide, cleanupHandles);
      }
      else
      {
        // Unknown actions are only logged; the callback for this call receives no result.
        LogService.error("ASTJanusCordovaCommunicator", "invalid action: " + action);
      }
    }
    catch (Exception e)
    {
      LogService.error("ASTJanusCordovaCommunicator", "handleJanusActions", e);
      callbackContext.error("");
    }
  }

  /**
   * Each event method below builds a JSON object keyed by type, sends it through sendToJs and only
   * logs failures.
   */
  private void onInitializedJanusGatewayInstance()
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onInitializedJanusGatewayInstance");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onInitializedJanusGatewayInstance");
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  public final void onJanusVideoRoomCreateSuccess(Long roomId)
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onJanusVideoRoomCreateSuccess");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onJanusVideoRoomCreateSuccess");
      // A null roomId is left out of the response, since org.json removes keys put with null.
      response.put("roomId", roomId);
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  public final void onJanusVideoRoomCreateError(String error)
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onJanusVideoRoomCreateError");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onJanusVideoRoomCreateError");
      response.put("error", error);
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  public final void onNoSuchRoomError()
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onNoSuchRoomError");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onNoSuchRoomError");
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  public final void onRemotePublisherLeft(String unpublished)
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onRemotePublisherLeft");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onRemotePublisherLeft");
      response.put("unpublished", unpublished);
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  public final void onPublisherLeft()
  {
    LogService.debug("ASTJanusCordovaCommunicator", "onPublisherLeft");
    try
    {
      JSONObject response = new JSONObject();
      response.put("type", "onPublisherLeft");
      sendToJs(response);
    }
    catch (Exception exc)
    {
      LogService.error("ASTJanusCordovaCommunicator", exc.getMessage(), exc);
    }
  }

  /**
   * keepCallback leaves the JavaScript callback registered, so the same context can carry many
   * events. Before createJanusGateway, callbackContext is null, so this call throws and the on*
   * wrappers log it.
   */
  public final void sendToJs(JSONObject response)
  {
    PluginResult result = new PluginResult(PluginResult.Status.OK, response);
    result.setKeepCallback(true);
    callbackContext.sendPluginResult(result);
  }
}
