/*
 * Answers a Cordova plugin call with a device location: a fix is sent as an OK result holding
 * latitude and longitude, an error as an ERROR result carrying code and message in the result
 * object given at construction.
 */
package app.jalromex.core;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneRtcLocationCallback implements LocationCallback {
    public final CallbackContext callbackContext;
    public final JSONObject result;

    public PhoneRtcLocationCallback(CallbackContext callbackContext, JSONObject result) {
        this.callbackContext = callbackContext;
        this.result = result;
    }

    @Override
    public void onLocation(Double latitude, Double longitude) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (JSONException e) {
            LogService.error("PhoneRTCPlugin", "Error: " + e.getMessage(), e);
        }
        // A PluginResult without keepCallback set ends the JavaScript call, so only the first
        // result per call reaches it.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, json));
    }

    @Override
    public void onLocationError(Integer code, String message) {
        try {
            // Writes into the shared result object, so keys already in it are kept and code and
            // message are overwritten if present.
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException e) {
            LogService.error("PhoneRTCPlugin", "Error: " + e.getMessage(), e);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result));
    }
}
