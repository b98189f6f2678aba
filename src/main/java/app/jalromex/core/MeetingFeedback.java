/*
 * Serializes meeting feedback ratings, the comment and the related ids into a JSONObject.
 */
package app.jalromex.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeetingFeedback {
   public String ownerName;
   public String userRole;
   public int audioVideoQualityRating;
   public int meetingSatisfactionRating;
   public int agentSatisfactionRating;
   public String comment;
   public Long hostId;
   public Long userRoleId;
   public Long meetingResultId;
   
   public final JSONObject toJson() {
      JSONObject feedbackJson = new JSONObject();
      try {
         // org.json drops a key whose value is null, so unset strings and ids are absent from the
         // result. The int ratings always appear, with 0 when unset.
         feedbackJson.put("ownerName", this.ownerName);
         feedbackJson.put("userRole", this.userRole);
         feedbackJson.put("audioVideoQualityRating", this.audioVideoQualityRating);
         feedbackJson.put("meetingSatisfactionRating", this.meetingSatisfactionRating);
         feedbackJson.put("agentSatisfactionRating", this.agentSatisfactionRating);
         feedbackJson.put("comment", this.comment);
         feedbackJson.put("hostId", this.hostId);
         feedbackJson.put("userRoleId", this.userRoleId);
         feedbackJson.put("meetingResultId", this.meetingResultId);
         return feedbackJson;
      } catch (JSONException e) {
         // A failing put yields null rather than a partial object, so callers must handle null.
         return null;
      }
   }
}
