/*
 * Maps one binary-file record between a JSONObject and public fields, in both directions.
 * fromJsonObject reads every key with the lenient opt getters and turns the contentType and
 * fileType strings into int codes by searching the code lists. toJsonObject writes every field
 * back and turns the codes back into strings. Both methods catch any exception, log it and return
 * null, so callers must check for null.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONObject;

public final class BinaryFileDto
{
  /**
   * Untyped fields take whatever JSONObject.opt returns: null when the key is absent, otherwise
   * the raw JSON value, which may be a string, number, nested object or JSONObject.NULL. They are
   * written back as they are.
   */
  public Object base64AppointmentBinary;
  public Object binaryFile;
  public Object optimizedContainerReference;
  public Object thumbnailContainerReference;
  public Long appointmentId;

  public String fileName;
  public String blobName;
  public String containerReference;
  /**
   * Int codes, not strings: contentType goes through FileTypeNames.getMimeType and fileType
   * through FileTypes.nameOf, in both directions.
   */
  public int contentType;
  public boolean encrypted;
  public String createdDateAsString;
  public String updateDateAsString;
  public int version;
  public Long id;
  public int fileType;
  public String fileTypeConverted;
  public boolean realTime;
  public String processStatus;
  public Long createdDate;
  public Long createdBy;
  public Long updatedDate;
  public Long updatedBy;
  public boolean binaryRecording;
  public String transferStatus;

  /**
   * Missing keys do not fail parsing; they produce defaults.
   */
  public static BinaryFileDto fromJsonObject(JSONObject json)
  {
    try
    {
      BinaryFileDto item = new BinaryFileDto();

      // optLong returns 0 for a missing or non-numeric key, so after parsing these Long fields,
      // like id and appointmentId, hold 0 rather than null.
      item.createdDate = json.optLong("createdDate");
      item.createdBy = json.optLong("createdBy");
      item.updatedDate = json.optLong("updatedDate");
      item.updatedBy = json.optLong("updatedBy");
      // optString gives "" for a missing key, so String fields are empty, not null, after parsing.
      item.createdDateAsString = json.optString("createdDateAsString");
      item.updateDateAsString = json.optString("updateDateAsString");
      item.version = json.optInt("version");
      item.id = json.optLong("id");
      item.fileTypeConverted = json.optString("fileTypeConverted");
      item.fileName = json.optString("fileName");
      item.blobName = json.optString("blobName");
      item.containerReference = json.optString("containerReference");
      item.optimizedContainerReference = json.opt("optimizedContainerReference");
      item.thumbnailContainerReference = json.opt("thumbnailContainerReference");
      // The MIME string is matched against FileTypeNames.getMimeType for each value of
      // AudioDeviceMapper.values(65), and the first match wins. A missing key gives "", and any unmatched
      // string leaves 65.
      String contentType = json.optString("contentType");
      int type = 65;
      for (int fileType : AudioDeviceMapper.values(65))
      {
        if (FileTypeNames.getMimeType(fileType).equals(contentType))
        {
          type = fileType;
          break;
        }
      }
      item.contentType = type;
      item.base64AppointmentBinary = json.opt("base64AppointmentBinary");
      // Same search as for contentType, but against FileTypes.nameOf over
      // AudioDeviceMapper.values(4); a missing or unknown name leaves 4.
      String fileType = json.optString("fileType");
      int type2 = 4;
      for (int fileType2 : AudioDeviceMapper.values(4))
      {
        if (FileTypes.nameOf(fileType2).equals(fileType))
        {
          type2 = fileType2;
          break;
        }
      }
      item.fileType = type2;
      item.binaryFile = json.opt("binaryFile");
      item.realTime = json.optBoolean("realTime");
      item.processStatus = json.optString("processStatus");
      item.encrypted = json.optBoolean("encrypted");
      item.appointmentId = json.optLong("appointmentId");
      item.binaryRecording = json.optBoolean("binaryRecording");
      item.transferStatus = json.optString("transferStatus");
      return item;
    }
    catch (Exception e)
    {
      LogService.error("BinaryFileDto", "fromJSONObject error: ", e);
      return null;
    }
  }

  public final JSONObject toJsonObject()
  {
    try
    {
      JSONObject json = new JSONObject();

      // With org.json, putting a null value removes the key, so null Long, String or Object fields
      // are left out of the output rather than written as JSON null.
      json.put("createdDate", createdDate);
      json.put("createdBy", createdBy);
      json.put("updatedDate", updatedDate);
      json.put("updatedBy", updatedBy);
      json.put("createdDateAsString", createdDateAsString);
      json.put("updateDateAsString", updateDateAsString);
      json.put("version", version);
      json.put("id", id);
      json.put("fileTypeConverted", fileTypeConverted);
      json.put("fileName", fileName);
      json.put("blobName", blobName);
      json.put("containerReference", containerReference);
      json.put("optimizedContainerReference", optimizedContainerReference);
      json.put("thumbnailContainerReference", thumbnailContainerReference);
      // Code 0, the int default of a field never set, falls back to "application/octet-stream".
      // Any other code, such as the 65 that fromJsonObject leaves for an unknown MIME type, goes
      // through FileTypeNames.getMimeType.
      json.put("contentType", contentType != 0 ? FileTypeNames.getMimeType(contentType) : "application/octet-stream");
      json.put("base64AppointmentBinary", base64AppointmentBinary);
      // Likewise fileType 0 is written as "CHAT" without calling FileTypes.nameOf.
      json.put("fileType", fileType != 0 ? FileTypes.nameOf(fileType) : "CHAT");
      json.put("binaryFile", binaryFile);
      json.put("realTime", realTime);
      json.put("processStatus", processStatus);
      json.put("encrypted", encrypted);
      json.put("appointmentId", appointmentId);
      json.put("binaryRecording", binaryRecording);
      json.put("transferStatus", transferStatus);

      return json;
    }
    catch (Exception e)
    {
      LogService.error("BinaryFileDto", "toJSONObject error: ", e);
      return null;
    }
  }
}
