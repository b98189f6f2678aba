/*
 * Forwards location results for one signalling user. A position is sent over the shared socket as
 * a sendMessage event, and a failure is passed to SessionManager.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationBridge implements LocationCallback {
    public final SignallingUser session;

    public LocationBridge(SignallingUser session) {
        this.session = session;
    }

    @Override
    public final void onLocation(Double latitude, Double longitude) {
        SessionManager.getInstance();
        Object[] args = new Object[2];
        SocketMessenger messenger = SocketMessenger.getInstance();
        try {
            JSONObject position = new JSONObject();
            JSONObject message = new JSONObject();
            position.put("lat", latitude);
            position.put("lng", longitude);
            // The event carries two arguments, the user's JSON and then {type: positionCallBack,
            // currentPos: {lat, lng}}. If building the JSON throws JSONException, the error is
            // logged and nothing is emitted.
            message.put("type", "positionCallBack").put("currentPos", position);
            args[0] = session.toJsonObject();
            args[1] = message;
            messenger.socket.emit("sendMessage", args);
        } catch (JSONException e) {
            LogService.error("SocketMessenger", "sendLocation", e);
        }
    }

    @Override
    public final void onLocationError(Integer code, String message) {
        SessionManager.getInstance();
        SessionManager.onLocationError(session, code, message);
    }
}
