/*
 * Callback contract for call events: a plugin handle event, socket replacement, messages, release
 * from hold, kick, hang-up, start and reconnect.
 */
package app.jalromex.core;

import org.json.JSONObject;

public interface CallEventHandler {

    void onEvent(JanusPluginHandle handle);
    void onReplaceSocket();
    void onMessage(String message);
    void onTakeOffHold(JSONObject participantData, JSONObject remoteStreamSettings);
    void onKick();
    void onHangUp();
    void onStart();
    void onReconnect();
}
