/*
 * Builds a Queue from a JSON object, leaving each field null when its key is missing or JSON null.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class Queue {
   public Long queueId;
   public String queueName;
   public Integer clientLength;
   
   public static Queue fromJson(JSONObject json) {
      Queue queue = new Queue();
      
      try {
         // getLong and getInt accept numeric strings such as "7". A non-numeric value throws, and
         // then the whole parse returns null.
         if (!json.isNull("id")) {
            queue.queueId = json.getLong("id");
         }
         if (!json.isNull("queueName")) {
            queue.queueName = json.getString("queueName");
         }
         if (!json.isNull("clientLength")) {
            queue.clientLength = json.getInt("clientLength");
         }
         
         return queue;
      } catch (JSONException e) {
         LogService.error("Queue", "Error parsing queue from JSON object");
         return null;
      }
   }
}
