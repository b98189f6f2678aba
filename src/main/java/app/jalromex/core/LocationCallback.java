/*
 * Receives either a latitude and longitude pair or an error code with a description from a
 * location request.
 */
package app.jalromex.core;

public interface LocationCallback {
  
  void onLocation(Double latitude, Double longitude);
  
  void onLocationError(Integer errorCode, String errorDescription);
}
