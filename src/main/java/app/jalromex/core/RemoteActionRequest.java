/*
 * Holds one remote action request: an int action code from RemoteActionTypes plus the
 * SignallingUser who asked for it. fromJsonObject builds it from a message that carries requester
 * and remoteActionRequest objects, and toString prints the code's name.
 */
package app.jalromex.core;

import java.io.Serializable;

import org.json.JSONObject;

public final class RemoteActionRequest implements Serializable
{
  public int actionType;
  public final SignallingUser requester;

  public RemoteActionRequest(int actionType, SignallingUser requester)
  {
    this.actionType = actionType;
    this.requester = requester;
  }

  @Override
  public String toString()
  {
    String typeName;
    // Codes outside 1 to 8, including the 0 that fromJsonObject uses for unknown names, print as
    // type=null.
    switch (actionType)
    {
      case RemoteActionTypes.TRIGGER_CAPTURE_PHOTO: typeName = "triggerCapturePhoto"; break;
      case RemoteActionTypes.CHANGE_CAMERA_DIRECTION: typeName = "changeCameraDirection"; break;
      case RemoteActionTypes.TRIGGER_OPEN_CLIENT_MICROPHONE: typeName = "triggerOpenClientMicrophone"; break;
      case RemoteActionTypes.TRIGGER_CLOSE_CLIENT_MICROPHONE: typeName = "triggerCloseClientMicrophone"; break;
      case RemoteActionTypes.TRIGGER_CAPTURE_FRAME: typeName = "triggerCaptureFrame"; break;
      case RemoteActionTypes.LOCATION: typeName = "location"; break;
      case RemoteActionTypes.CAMERA_FLASH_ON: typeName = "cameraFlashOn"; break;
      case RemoteActionTypes.CAMERA_FLASH_OFF: typeName = "cameraFlashOff"; break;
      default: typeName = "null"; break;
    }
    return "RemoteActionRequest{" +
      "type=" + typeName +
      ", requester=[]" + requester +
      '}';
  }

  /**
   * A missing object or key, or an error while parsing the requester, makes this return null
   * instead of throwing.
   */
  public static RemoteActionRequest fromJsonObject(JSONObject jsonObject)
  {
    try
    {
      JSONObject requesterObject = jsonObject.getJSONObject("requester");
      SignallingUserParser parser = new SignallingUserParser();
      SignallingUser requester = new SignallingUser(parser.parse(requesterObject));

      JSONObject remoteActionRequestObject = jsonObject.getJSONObject("remoteActionRequest");
      String type = remoteActionRequestObject.getString("type");

      // The type name is matched through typeToName against each code from
      // AudioDeviceMapper.values(8), and the first match wins. An unknown type leaves 0, which
      // matches no constant.
      int actionType = 0;
      for (int action : AudioDeviceMapper.values(8))
      {
        if (RemoteActionTypes.typeToName(action).equals(type))
        {
          actionType = action;
          break;
        }
      }

      return new RemoteActionRequest(actionType, requester);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
