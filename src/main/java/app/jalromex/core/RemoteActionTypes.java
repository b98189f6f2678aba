package app.jalromex.core;

/**
 * Codes 1 to 8 and their wire names. RemoteActionRequest matches incoming names against
 * typeToName.
 */
public abstract class RemoteActionTypes
{
  public static final int TRIGGER_CAPTURE_PHOTO = 1;
  public static final int CHANGE_CAMERA_DIRECTION = 2;
  static final int TRIGGER_OPEN_CLIENT_MICROPHONE = 3;
  static final int TRIGGER_CLOSE_CLIENT_MICROPHONE = 4;
  public static final int TRIGGER_CAPTURE_FRAME = 5;
  static final int LOCATION = 6;
  public static final int CAMERA_FLASH_ON = 7;
  public static final int CAMERA_FLASH_OFF = 8;

  /**
   * The position of a code among the actions the call screen carries out: capture photo 0,
   * camera direction 1, open and close microphone 2 and 3, capture frame 4, location 5. The
   * flashlight codes and unknown codes give -1.
   */
  public static int indexOf(int type)
  {
    return type >= TRIGGER_CAPTURE_PHOTO && type <= LOCATION ? type - TRIGGER_CAPTURE_PHOTO : -1;
  }

  public static String typeToName(int type)
  {
    switch (type)
    {
      case RemoteActionTypes.TRIGGER_CAPTURE_PHOTO: return "triggerCapturePhoto";
      case RemoteActionTypes.CHANGE_CAMERA_DIRECTION: return "changeCameraDirection";
      case RemoteActionTypes.CAMERA_FLASH_ON: return "cameraFlashOn";
      case RemoteActionTypes.CAMERA_FLASH_OFF: return "cameraFlashOff";
      case RemoteActionTypes.TRIGGER_OPEN_CLIENT_MICROPHONE: return "triggerOpenClientMicrophone";
      case RemoteActionTypes.TRIGGER_CLOSE_CLIENT_MICROPHONE: return "triggerCloseClientMicrophone";
      case RemoteActionTypes.TRIGGER_CAPTURE_FRAME: return "triggerCaptureFrame";
      case RemoteActionTypes.LOCATION: return "location";
      // throw null raises NullPointerException for any code outside 1 to 8, including 0.
      default: throw null;
    }
  }
}
