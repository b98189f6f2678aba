/*
 * Chat message model shared by the REST list and the socket send path. fromJson and toJson map it
 * to and from JSON. Dates are normalized to "dd.MM.yyyy HH:mm" where the input can be parsed. The
 * download handle and listener hold runtime state only and never appear in JSON.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class ChatMessage {

    public BinaryFileDto binaryFile;

    public String message;

    public Long id;

    public Long appointmentId;

    public Long binaryFileId;

    public String messageType;

    public String fromUserSocketId;

    public String fromUserFirstName;

    public String fromUserLastName;

    public String fromUserFullName;

    public String senderType;

    public Long messageTime;

    /**
     * Set through setMessageDate so that parseable input is reformatted.
     */
    public String messageDateString;

    public Long participantId;

    public SignallingUser fromUser;

    public String toUser;

    /**
     * Runtime only; ChatManager clears it on send or download errors.
     */
    public CompletionCallback downloadListener;

    /**
     * Runtime only; ChatManager clears it on send or download errors.
     */
    public DownloadProgress downloadHandle;

    /**
     * Tries the short "M/d/yy, h:mm a" form first and rewrites it as "dd.MM.yyyy HH:mm". For
     * example, "3/7/24, 2:05 PM" becomes "07.03.2024 14:05" when the default locale uses AM/PM.
     * Any other input is stored unchanged.
     */
    public void setMessageDate(String dateString) {
        // Both formats use the default locale, so the AM/PM markers accepted depend on the device
        // language.
        DateFormat inputFormatTwo = new SimpleDateFormat("M/d/yy, h:mm a", Locale.getDefault());
        DateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        try
        {
            Date date = inputFormatTwo.parse(dateString);
            messageDateString = inputFormat.format(date);
        } catch (Exception e) {
            try
            {
                inputFormat.parse(dateString);
                messageDateString = dateString;
            } catch (ParseException e1) {
                messageDateString = dateString;
            }
        }
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "message='" + message + '\'' +
                ", id=" + id +
                ", appointmentId=" + appointmentId +
                ", binaryFileId=" + binaryFileId +
                ", messageType='" + messageType + '\'' +
                ", messageDateString='" + messageDateString + '\'' +
                ", participantId=" + participantId +
                '}';
    }

    /**
     * Returns null instead of throwing on any failure, and callers skip null results. Keys that
     * are absent or JSON null leave string fields null.
     */
    public static ChatMessage fromJson(JSONObject jsonObject) {
        try {
            ChatMessage chatMessage = new ChatMessage();

            // An absent or null binaryFileDto gets an empty BinaryFileDto instance.
            if (!jsonObject.isNull("binaryFileDto")) {
                JSONObject fileObj = jsonObject.getJSONObject("binaryFileDto");
                BinaryFileDto binaryFileDto = BinaryFileDto.fromJsonObject(fileObj);
                chatMessage.binaryFile = binaryFileDto;
            } else
                chatMessage.binaryFile = new BinaryFileDto();

            if (!jsonObject.isNull("message"))
                chatMessage.message = jsonObject.optString("message");

            if (!jsonObject.isNull("messageType"))
                chatMessage.messageType = jsonObject.optString("messageType");

            if (!jsonObject.isNull("fromUserSocketId"))
                chatMessage.fromUserSocketId = jsonObject.optString("fromUserSocketId");

            if (!jsonObject.isNull("fromUserFirstName"))
                chatMessage.fromUserFirstName = jsonObject.optString("fromUserFirstName");

            if (!jsonObject.isNull("fromUserLastName"))
                chatMessage.fromUserLastName = jsonObject.optString("fromUserLastName");

            if (!jsonObject.isNull("fromUserFullname"))
                chatMessage.fromUserFullName = jsonObject.optString("fromUserFullname");

            if (!jsonObject.isNull("senderType"))
                chatMessage.senderType = jsonObject.optString("senderType");

            if (!jsonObject.isNull("messageDateString"))
                chatMessage.setMessageDate(jsonObject.optString("messageDateString"));

            // optLong yields 0 for missing or non-numeric values, so these fields are never null
            // after parsing. Here 0 stands for absent.
            chatMessage.id = jsonObject.optLong("id");
            chatMessage.appointmentId = jsonObject.optLong("appointmentId");
            chatMessage.binaryFileId = jsonObject.optLong("binaryFileId");
            chatMessage.messageTime = jsonObject.optLong("messageTime");
            chatMessage.participantId = jsonObject.optLong("participantId");

            return chatMessage;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null when conversion throws. A null binaryFile or fromUser causes exactly that.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Null fields are left out of the output, because JSONObject.put with a null value
            // removes the key. For the same reason, messageUrls never appears.
            jsonObject.put("appointmentId", appointmentId);
            jsonObject.put("binaryFileId", binaryFileId);
            jsonObject.put("binaryFileDto", binaryFile.toJsonObject());
            jsonObject.put("message", message);
            jsonObject.put("messageType", messageType);
            jsonObject.put("fromUserSocketId", fromUserSocketId);
            jsonObject.put("fromUserFirstName", fromUserFirstName);
            jsonObject.put("fromUserLastName", fromUserLastName);
            jsonObject.put("fromUserFullName", fromUserFullName);
            jsonObject.put("senderType", senderType);
            jsonObject.put("messageTime", messageTime);
            jsonObject.put("messageDateString", messageDateString);
            jsonObject.put("participantId", participantId);
            jsonObject.put("fromUser", fromUser.toJsonObject());
            jsonObject.put("toUser", toUser);
            jsonObject.put("messageUrls", null);

            return jsonObject;
        } catch (Exception ex) {
            LogService.error("ChatMessage", "Error in converting chat message to JSON", ex);
            return null;
        }
    }
}
