/*
 * Holds the settings for a gateway connection, which fromJson fills from a JSON object. A field is
 * copied only when its key is present, so absent keys leave fields null or at their defaults:
 * maxPollEvents 10, keepAlivePeriod 25000 and longPollTimeout 60000. A present value that the
 * matching getter cannot convert makes that getter throw JSONException out of fromJson.
 */
package app.jalromex.core;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConnectionOptions {
    public String serverName;
    /**
     * This is a raw list that fromJson fills with the strings of the serverList array. It stays
     * null when the key is absent.
     */
    public ArrayList serverList;
    public String server;
    public Long appointmentId;
    public Long participantId;
    public String opaqueId;
    public String authToken;
    public Integer maxPollEvents = 10;
    public String token;
    public String apiSecret;

    public long keepAlivePeriod = 25000L;
    public long longPollTimeout = 60000L;

    public static ConnectionOptions fromJson(JSONObject json) throws JSONException {
        ConnectionOptions options = new ConnectionOptions();
        if (json.has("appointmentId")) {
            options.appointmentId = json.getLong("appointmentId");
        }
        if (json.has("participantId")) {
            options.participantId = json.getLong("participantId");
        }
        if (json.has("opaqueId")) {
            options.opaqueId = json.getString("opaqueId");
        }
        if (json.has("authToken")) {
            options.authToken = json.getString("authToken");
        }
        if (json.has("serverName")) {
            options.serverName = json.getString("serverName");
        }
        if (json.has("serverList")) {
            options.serverList = new ArrayList();

            // An empty serverList array gives an empty list, not null.
            for (int i = 0; i < json.getJSONArray("serverList").length(); i++) {
                options.serverList.add(json.getJSONArray("serverList").getString(i));
            }
        }
        if (json.has("server")) {
            options.server = json.getString("server");
        }
        // The values of ipv6, withCredentials and destroyOnUnload are only checked for conversion
        // to boolean. No field stores them.
        if (json.has("ipv6")) {
            json.getBoolean("ipv6");
        }
        if (json.has("withCredentials")) {
            json.getBoolean("withCredentials");
        }
        if (json.has("maxPollEvents")) {
            options.maxPollEvents = json.getInt("maxPollEvents");
        }
        if (json.has("token")) {
            options.token = json.getString("token");
        }
        // The JSON key is lowercase "apisecret", while the field is apiSecret.
        if (json.has("apisecret")) {
            options.apiSecret = json.getString("apisecret");
        }
        if (json.has("destroyOnUnload")) {
            json.getBoolean("destroyOnUnload");
        }
        if (json.has("keepAlivePeriod")) {
            options.keepAlivePeriod = json.getLong("keepAlivePeriod");
        }
        if (json.has("longPollTimeout")) {
            options.longPollTimeout = json.getLong("longPollTimeout");
        }
        return options;
    }
}
