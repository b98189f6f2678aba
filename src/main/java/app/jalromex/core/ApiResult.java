/*
 * Plain mutable holder for a request outcome: success flag, HTTP status, record id and body.
 */
package app.jalromex.core;

public final class ApiResult {
   public boolean success;
   public int statusCode;
   public String recordId;
   public String body;
}
